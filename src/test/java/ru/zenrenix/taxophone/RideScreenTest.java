package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import orders.OrderManager;
import ru.zenrenix.taxophone.view.activities.FinishOrderActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.OrdersActivity;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;
import ru.zenrenix.taxophone.view.view.select_crew.ChatPanelView;
import standin.server.Rides;
import standin.server.TaxiServer;
import standin.server.World;

/**
 * The ride screen with a live order of the stand-in server: its states, the actions during the
 * ride, cancelling, and the current orders.
 */
@RunWith(RobolectricTestRunner.class)
public class RideScreenTest {
    private World m_world;

    @Before
    public void signIn() {
        m_world = TaxiServer.start().getWorld();
        Screens.signIn(m_world.accounts, RideTest.PHONE);
        Screens.chooseCity();
    }

    /**
     * The server's order, polled once so that the app has it, and its ride screen opened.
     */
    private SelectCrewActivity openRide(Rides.Ride ride) {
        OrderManager.getInstance().getOrderListObservable().blockingFirst();
        SelectCrewActivity.startSelectCrew(RuntimeEnvironment.getApplication());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        SelectCrewActivity activity = Robolectric.buildActivity(SelectCrewActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The server's clock and the screen's polling go on. */
    private void advance(Duration duration) {
        m_world.rides.advance(duration);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    private static void click(View control, int id) {
        control.findViewById(id).findViewById(R.id.order_button_clickable_back).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theStatusFollowsTheServerUntilTheFinishingScreen() {
        Rides.Ride ride = m_world.rides.order(RideTest.PHONE, 1, "tm12", RideTest.PICKUP, RideTest.ARRIVAL);
        SelectCrewActivity activity = openRide(ride);
        View control = activity.findViewById(R.id.order_cancel_button).getRootView();

        advance(Duration.ofSeconds(Rides.QUEUE_SECONDS + Rides.ASSIGNED_SECONDS + 10));
        Screens.idleUntil(() -> "moving_to_source_address".equals(OrderManager.getInstance().getCurrentOrder().getStatus()));
        assertEquals(View.VISIBLE, control.findViewById(R.id.driver_call_button).getVisibility());

        advance(Duration.ofMinutes(30));
        assertNotNull(Screens.follow(activity, FinishOrderActivity.class));
    }

    @Test
    public void cancellingWithAPenaltyShowsItsPriceAndReturnsToTheMainScreen() {
        Rides.Ride ride = m_world.rides.order(RideTest.PHONE, 1, "tm12", RideTest.PICKUP, RideTest.ARRIVAL);
        m_world.rides.advance(Duration.ofSeconds(Rides.QUEUE_SECONDS + 5));
        SelectCrewActivity activity = openRide(ride);

        click(activity.findViewById(R.id.order_cancel_button).getRootView(), R.id.order_cancel_button);
        Screens.idleUntil(() -> activity.getSupportFragmentManager().getFragments().stream()
                .anyMatch(fragment -> fragment instanceof DialogFragment));
        DialogFragment penalty = (DialogFragment) activity.getSupportFragmentManager().getFragments().get(0);
        TextView message = penalty.getDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains(String.valueOf((int) ride.tariff.boarding)));

        ((androidx.appcompat.app.AlertDialog) penalty.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idleUntil(() -> ride.cancelled != null);
        assertTrue(activity.isFinishing() || Screens.nextStarted(activity) != null);
    }

    @Test
    public void cancellingWithoutAPenaltyOpensTheReasons() {
        m_world.config.addProperty("cancel_reasons", true);
        Rides.Ride ride = m_world.rides.order(RideTest.PHONE, 1, "tm12", RideTest.PICKUP, RideTest.ARRIVAL);
        SelectCrewActivity activity = openRide(ride);

        click(activity.findViewById(R.id.order_cancel_button).getRootView(), R.id.order_cancel_button);

        Screens.idleUntil(() -> activity.findViewById(R.id.cancel_reasons) != null
                && activity.findViewById(R.id.cancel_reasons).isShown());
        ChatPanelView reasons = (ChatPanelView) activity.findViewById(R.id.cancel_reasons).getParent();
        ((android.widget.RadioButton) ((android.widget.RadioGroup) activity.findViewById(R.id.cancel_reasons)).getChildAt(0)).setChecked(true);
        reasons.findViewById(R.id.cancel_reasons_confirm).performClick();
        Screens.idleUntil(() -> ride.cancelled != null);
        assertEquals("Plans changed", ride.cancelReason);
    }

    @Test
    public void theCurrentOrdersOpenTheRideScreenOfTheOneChosen() {
        m_world.rides.order(RideTest.PHONE, 1, "tm12", RideTest.PICKUP, RideTest.ARRIVAL);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        OrdersActivity.start(main);
        OrdersActivity orders = Screens.follow(main, OrdersActivity.class);

        Screens.idleUntil(() -> ((androidx.recyclerview.widget.RecyclerView) orders.findViewById(R.id.orders_recycler))
                .getAdapter() != null && ((androidx.recyclerview.widget.RecyclerView) orders.findViewById(R.id.orders_recycler))
                .getAdapter().getItemCount() > 0);
        Screens.clickItem(orders.findViewById(R.id.orders_recycler), 0);

        assertNotNull(Screens.follow(orders, SelectCrewActivity.class));
    }
}
