/*
 * Tests, under Robolectric, the ride's control bar and its detail view against a ride that the
 * server's world moves forward in time. Each test starts a server, opens the signed-in main screen
 * and orders a ride with one option set. followFor advances the server's clock and blocks until
 * OrderManager publishes an order update. show attaches a view to the main activity and drains the
 * main looper. The control-bar test calls the state methods in sequence and compares the visible
 * buttons and the listener calls. The detail test checks the labels against the current order's
 * own cost.
 */
package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import orders.OrderManager;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.view.select_crew.OrderControlView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderDetailView;
import standin.server.Rides;
import standin.server.TaxiServer;
import standin.server.World;

import static org.robolectric.Shadows.shadowOf;

/**
 * The ride's control bar and detail view over a live order that the server moves on.
 */
@RunWith(RobolectricTestRunner.class)
public class RideViewsTest {
    /**
     * The same number that TariffsTest.mainScreen signs in with, so the ordered ride belongs to
     * the signed-in user.
     */
    private static final String PHONE = "+1 555 0100 200";

    /**
     * The server's state: its rides, whose clock followFor moves on, and its accounts.
     */
    private World m_world;
    private MainActivity m_main;
    /**
     * The ordered ride; its id later serves as the order token.
     */
    private Rides.Ride m_ride;

    @Before
    public void orderARide() throws Exception {
        m_world = TaxiServer.start().getWorld();
        m_main = TariffsTest.mainScreen(m_world.accounts);
        // The arguments go to the server's order call as they stand; the pickup and arrival points
        // are the same ones RideTest uses.
        m_ride = m_world.rides.order(PHONE, 1, "tm12", RideTest.PICKUP, RideTest.ARRIVAL);
        // The option is added after the ride is created; the detail test expects it as the first
        // entry in the requirements.
        m_ride.options.addProperty("101", true);
        // Blocks until the order list emits, so OrderManager knows the ride before any test reads
        // the current order.
        OrderManager.getInstance().getOrderListObservable().blockingFirst();
    }

    /**
     * The current order as the server has it after that many seconds.
     */
    private void followFor(int seconds) {
        m_world.rides.advance(Duration.ofSeconds(seconds));
        // Without this wait, the bar's state methods would run against the order as it stood
        // before the clock moved.
        OrderManager.getInstance().getOrderUpdates().blockingFirst();
    }

    private <T extends View> T show(T view) {
        // MATCH_PARENT width and WRAP_CONTENT height; the idle call then runs the posted layout
        // work, so visibilities and children are settled when the view is returned.
        m_main.addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    private static List<String> shown(OrderControlView bar) {
        List<String> buttons = new ArrayList<>();
        // The views and names share their index order, so the result always lists buttons in the
        // order cancel, call, accelerate, chat, coming; if only cancel and chat are visible, the
        // result is ["cancel", "chat"].
        View[] views = {bar.cancelButton, bar.driverCallButton, bar.accelerationButton, bar.chatButton, bar.clientComingButton};
        String[] names = {"cancel", "call", "accelerate", "chat", "coming"};
        for (int i = 0; i < views.length; i++) {
            if (views[i].getVisibility() == View.VISIBLE) {
                buttons.add(names[i]);
            }
        }
        return buttons;
    }

    @Test
    public void theControlBarShowsTheButtonsOfEachState() {
        // Collects the listener calls in the order the clicks happen.
        List<String> told = new ArrayList<>();
        OrderControlView bar = show(new OrderControlView(m_main));
        // Only five callbacks record anything, so confirm, cancel-confirmed and client-inside
        // calls leave told unchanged.
        bar.setListener(new OrderControlView.Listener() {
            public void onConfirmShown() { }
            public void onAccelerate() { told.add("accelerate"); }
            public void onCancel() { told.add("cancel"); }
            public void onCancelConfirmed() { }
            public void onDriverCall() { told.add("call"); }
            public void onChatClick() { told.add("chat"); }
            public void onClientComing() { told.add("coming"); }
            public void onClientInside() { }
        });

        // In queue a free crew of the tariff is near: the order may be hurried; the company's dispatcher takes calls
        followFor(0);
        bar.showAwaitingState(false);
        assertEquals(List.of("cancel", "call", "accelerate"), shown(bar));

        // 70 seconds on, the server has moved the ride to a crew-assigned state: accelerate gives
        // way to chat.
        followFor(70);
        bar.showCrewAssignedState(false);
        assertEquals(List.of("cancel", "call", "chat"), shown(bar));
        // The chat's button holds the count of unread messages
        assertSame(bar.chatButton, bar.getMsgCount().getParent());

        // Another 160 seconds, 230 seconds in total since the order.
        followFor(160);
        bar.showClientComingState(false);
        assertEquals(List.of("cancel", "call", "chat", "coming"), shown(bar));
        // The clicks go to the inner clickable views found by id, not to the button containers.
        bar.clientComingButton.findViewById(R.id.order_button_clickable_back).performClick();
        bar.chatButton.findViewById(R.id.chat_button_clickable).performClick();
        // Exactly two entries in click order shows that neither cancel nor call fired.
        assertEquals(List.of("coming", "chat"), told);

        // Once the driver knows, the button goes
        OrderManager.getInstance().setOrderToken(String.valueOf(m_ride.id));
        // The same state call is repeated with only the token changed, so the dropped button comes
        // from the token alone.
        bar.showClientComingState(false);
        assertEquals(List.of("cancel", "call", "chat"), shown(bar));
    }

    @Test
    public void theDetailViewShowsTheLiveOrdersRouteTariffOptionsPaymentAndCost() {
        // The clock moves 70 seconds before the view is built, so the view starts from that
        // update.
        followFor(70);
        View detail = show(new OrderDetailView(m_main, null));
        // The cost comes from the live order, not a fixed figure; a cost of 240.0 would need
        // "$240.00" on the payment line and "~$240.00" as the total.
        double cost = OrderManager.getInstance().getCurrentOrder().getCost();

        assertEquals("Lake Street 5", RideTest.text(detail, R.id.history_address_departure));
        assertEquals("Harbour 2", RideTest.text(detail, R.id.history_address_arrival));
        assertEquals("Economy", RideTest.text(detail, R.id.tariff_name));
        LinearLayout options = detail.findViewById(R.id.order_requirements);
        assertEquals("Child seat", ((TextView) options.getChildAt(0)).getText().toString());
        assertEquals("Cash", RideTest.text(detail, R.id.payment_0_line_title));
        assertEquals(String.format("$%.2f", cost), RideTest.text(detail, R.id.payment_0_line_value));
        // Economy's prices are estimates
        assertEquals(String.format("~$%.2f", cost), RideTest.text(detail, R.id.order_cost));
        // Keeps the formatted-cost checks from passing on a zero cost.
        assertTrue(cost > 0);
    }
}
