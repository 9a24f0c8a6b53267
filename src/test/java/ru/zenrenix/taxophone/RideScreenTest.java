package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import orders.OrderManager;
import ru.zenrenix.taxophone.view.activities.FinishOrderActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.OrdersActivity;
import ru.zenrenix.taxophone.view.activities.SelectCrewActivity;
import ru.zenrenix.taxophone.view.view.select_crew.ChatPanelView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import standin.map.PlainMapView;
import standin.server.History;
import standin.server.Payments;
import standin.server.Rides;
import standin.server.TaxiServer;
import standin.server.World;

/**
 * The ride screen with a live order of the stand-in server: the title and crew card as the crew
 * of the order placed from the form comes, the crew chosen from its list, a pre-order's time,
 * other passenger's phone and flight number, its state as the crew sets out, the new price of
 * Hurry up and of changed options answered (again from "My orders"), the cancel penalty's price
 * and the cancel reasons; and the current orders, listing the live ones and opening a ride.
 */
@RunWith(RobolectricTestRunner.class)
public class RideScreenTest {
    private World m_world;

    @Before
    public void signIn() throws Exception {
        m_world = TaxiServer.start().getWorld();
        Screens.signIn(m_world.accounts, RideTest.PHONE);
        Screens.chooseCity();
    }

    /**
     * The server's order, polled once so that the app has it, and its ride screen opened.
     */
    private SelectCrewActivity openRide(Rides.Ride ride) {
        OrderManager.getInstance().getOrderListObservable().blockingFirst();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SelectCrewActivity.class);
        SelectCrewActivity activity = Robolectric.buildActivity(SelectCrewActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The server's clock and the screen's polling go on. */
    private void advance(Duration duration) {
        m_world.rides.advance(duration);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    /** The server's clock put at the time after the order was made, and the screen's polling on. */
    private void at(Rides.Ride ride, int seconds) {
        advance(Duration.ofSeconds(seconds).minus(Duration.between(ride.created, m_world.rides.now())));
    }

    private static void click(View control, int id) {
        control.findViewById(id).findViewById(R.id.order_button_clickable_back).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static PlainMapView shownMap(SelectCrewActivity activity) {
        ViewGroup container = activity.findViewById(R.id.select_crew_activity_map_container);
        return (PlainMapView) ((ViewGroup) container.getChildAt(0)).getChildAt(0);
    }

    private static String text(View view) {
        if (!view.isShown()) {
            return "";
        }
        StringBuilder texts = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "|" : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }

    private static double crewLatitude(PlainMapView map) {
        return map.getMarkers().get(2).latitude;
    }

    /**
     * The order placed from the main screen's form: its addresses picked, the entrance given.
     */
    private static void placeFromTheForm(MainActivity main) {
        route(main);
        OrderFormTest.orderGivingEntrance(main, "2", "Blue door");
    }

    private static void route(MainActivity main) {
        main.findViewById(R.id.menu_address_pickup).performClick();
        OrderFormTest.pick(main, "Pine Avenue 1", "Pine Avenue 12");
        main.findViewById(R.id.menu_address_destination).findViewById(R.id.address_clickable_area).performClick();
        OrderFormTest.pick(main, "Mill Road 5", "Mill Road 5");
    }

    /**
     * The order placed from the form on the default config, as its crew comes: the title tells the
     * taxi's state, the crew card the crew and its time to arrive (drawn to target/screens), and no
     * referral notice nor empty notice covers the screen.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theOrderPlacedFromTheFormShowsItsCrewAsItComes() throws Exception {
        MainActivity main = OrderFormTest.mainScreen();
        placeFromTheForm(main);
        SelectCrewActivity activity = Screens.follow(main, SelectCrewActivity.class);
        assertFalse(text(activity.getWindow().getDecorView()).contains(activity.getString(R.string.activity_referral_link_warning_current_order)));
        TextView title = activity.findViewById(R.id.select_crew_activity_title);
        Screens.idleUntil(() -> title.getText().toString().equals(activity.getString(R.string.order_list_state_auto_search)));
        Rides.Ride ride = m_world.rides.rides.get(0);
        String[] states = {"crew_assigned", "moving_to_source_address", "crew_at_place"};
        String[] titles = {"Arrives in \\d+ min", activity.getString(R.string.on_order_status_moving_to_source_address),
                activity.getString(R.string.available_crews_status_crew_arrived_to_departure_address)};
        int[] seconds = {70, 100, 240};
        for (int i = 0; i < states.length; i++) {
            at(ride, seconds[i]);
            String state = titles[i];
            View card = activity.findViewById(R.id.available_crews_info_view);
            Screens.idleUntil(() -> title.getText().toString().matches(state) && text(card).contains(ride.crew.driver));
            String shown = text(card);
            assertTrue(shown, shown.startsWith(title.getText() + "|") && shown.contains(ride.crew.car) && shown.contains(ride.crew.mark));
            assertFalse(text(activity.getWindow().getDecorView()).contains(activity.getString(R.string.dialog_alert_title)));
            AppStart.show(activity, new java.io.File("target/screens", "ride-" + states[i] + ".png"));
        }
    }

    /**
     * A pre-order placed from the form, for tomorrow at 10:15, with another passenger's phone given
     * on the Options page and a flight number typed under the time: the server's order holds them,
     * the ride screen tells the time that the server holds and its details the phone, and the
     * order's flight number reads back. The day changed in the details reaches the server's order,
     * and the details show it.
     */
    @Test
    public void aPreOrderPlacedFromTheFormShowsItsTimePhoneAndFlightNumber() {
        MainActivity main = OrderFormTest.mainScreen();
        route(main);
        main.findViewById(R.id.requirements_tab_view).performClick();
        ((View) OrderFormTest.row(main, R.id.link_view, "Another passenger's phone").getParent().getParent()).performClick();
        Screens.idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog phone = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) ((ViewGroup) ((ViewGroup) phone.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).getChildAt(0)).setText("+1 555 0100 900");
        phone.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        main.onBackPressed();
        main.findViewById(R.id.pre_order_time_tab_view).performClick();
        OrderFormTest.row(main, R.id.requirements_switch, "Pre-order").performClick();
        SingleDateAndTimePicker picker = main.findViewById(R.id.requirements_datetime);
        OrderFormTest.turn((NumberPicker) picker.getChildAt(0), 1);
        OrderFormTest.turn((NumberPicker) picker.getChildAt(1), 10);
        OrderFormTest.turn((NumberPicker) picker.getChildAt(2), 3);
        Screens.idleUntil(() -> main.findViewById(R.id.flight_number).isShown());
        ((TextView) main.findViewById(R.id.flight_number)).setText("su 100");
        main.onBackPressed();
        OrderFormTest.orderGivingEntrance(main, "2", "");
        // Where the phone's clock is not Lakeside's, the pre-order's time is confirmed first
        Screens.idleUntil(() -> !m_world.rides.rides.isEmpty() || main.getSupportFragmentManager().findFragmentByTag("TIMEZONE_WARNING_DIALOG_TAG") != null);
        DialogFragment warned = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("TIMEZONE_WARNING_DIALOG_TAG");
        if (warned != null) {
            ((AlertDialog) warned.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        SelectCrewActivity activity = Screens.follow(main, SelectCrewActivity.class);
        Rides.Ride ride = m_world.rides.rides.get(0);
        String time = ride.preOrderTime.format(java.time.format.DateTimeFormatter.ofPattern("dd.MM HH:mm"));
        TextView title = activity.findViewById(R.id.select_crew_activity_title);
        Screens.idleUntil(() -> title.getText().toString().equals(activity.getString(R.string.pre_order_accepted_message, time)));
        assertEquals("+1 555 0100 900", ride.otherPhone);
        assertEquals("SU 100", ride.flightNumber);
        TextView shown = activity.findViewById(R.id.phone_content);
        Screens.idleUntil(() -> shown.isShown() && shown.getText().toString().startsWith("+1 555 0100 900"));
        assertEquals("SU 100", OrderManager.getInstance().getCurrentOrder().getFlightNumber());

        // The day after, chosen in the details: the server's order holds it, and the details show its date
        java.time.LocalDateTime later = ride.preOrderTime.plusDays(1);
        View send = openEditor(activity, R.id.pre_order_date_time_clickable, R.id.pre_order_view);
        OrderFormTest.turn((NumberPicker) ((SingleDateAndTimePicker) activity.findViewById(R.id.requirements_datetime)).getChildAt(0), 2);
        send.performClick();
        Screens.idleUntil(() -> later.equals(ride.preOrderTime));
        TextView date = activity.findViewById(R.id.pre_order_date_time);
        String shownDate = new java.text.SimpleDateFormat("dd.MM.yyyy", java.util.Locale.getDefault())
                .format(java.util.Date.from(later.toInstant(java.time.ZoneOffset.UTC)));
        Screens.idleUntil(() -> date.isShown() && date.getText().toString().equals(shownDate));
    }

    /**
     * The user's path: the order placed from the form with crew lists allowed, its crew chosen from
     * the ride screen's list, which takes it on the server, and its card filled.
     */
    @Test
    public void theOrderPlacedFromTheFormTakesTheCrewChosenFromTheList() {
        m_world.config.addProperty("crew_list_allowed", true);
        MainActivity main = OrderFormTest.mainScreen();
        placeFromTheForm(main);
        SelectCrewActivity ride = Screens.follow(main, SelectCrewActivity.class);

        Screens.idleUntil(() -> ride.findViewById(R.id.available_crews_recycler_view) != null
                && ((RecyclerView) ride.findViewById(R.id.available_crews_recycler_view)).getChildCount() == 2);
        Screens.clickItem(ride.findViewById(R.id.available_crews_recycler_view), 1);
        Screens.idleUntil(() -> !m_world.rides.rides.isEmpty());
        Rides.Ride order = m_world.rides.rides.get(0);
        assertEquals("23", order.crew.id);
        Screens.idleUntil(() -> text(ride.findViewById(R.id.select_crew_activity_root_view)).contains(order.crew.driver));
        String card = text(ride.findViewById(R.id.select_crew_activity_root_view));
        assertTrue(card, card.contains(order.crew.mark) && card.contains(order.crew.car));
    }

    @Test
    public void theStatusFollowsTheServerAsTheCrewSetsOut() {
        Rides.Ride ride = m_world.rides.order(RideTest.PHONE, 1, "tm12", RideTest.PICKUP, RideTest.ARRIVAL);
        SelectCrewActivity activity = openRide(ride);
        View control = activity.findViewById(R.id.order_cancel_button).getRootView();

        advance(Duration.ofSeconds(100));
        Screens.idleUntil(() -> "moving_to_source_address".equals(OrderManager.getInstance().getCurrentOrder().getStatus()));
        assertEquals(View.VISIBLE, control.findViewById(R.id.driver_call_button).getVisibility());
        assertEquals("1", ((TextView) activity.findViewById(R.id.orders_count)).getText().toString());
        PlainMapView map = shownMap(activity);
        Screens.idleUntil(() -> map.getMarkers().size() >= 3);
        advance(Duration.ofSeconds(30));
        // The crew's mark stands where its track ends until the next poll brings the next points...
        double standing = Double.NaN;
        while (crewLatitude(map) != standing) {
            standing = crewLatitude(map);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        double end = standing;
        // ...which it moves through, frame by frame, taking several places before the poll after
        ShadowChoreographer.setPaused(true);
        Screens.idleUntil(() -> crewLatitude(map) < end);
        java.util.Set<Double> places = new java.util.HashSet<>();
        for (int second = 0; second < 10; second++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            places.add(crewLatitude(map));
        }
        ShadowChoreographer.setPaused(false);
        assertTrue(places.size() >= 5);

        advance(Duration.ofSeconds(150));
        Screens.idleUntil(() -> "crew_at_place".equals(OrderManager.getInstance().getCurrentOrder().getStatus()));
        advance(Duration.ofSeconds(120));
        Screens.idleUntil(() -> "client_inside".equals(OrderManager.getInstance().getCurrentOrder().getStatus()));
        advance(Duration.ofHours(1));
        // The finishing screen is only asked for: opened, its payment would end after this test, in the next one's app
        assertEquals(FinishOrderActivity.class.getName(), Screens.nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void cancellingWithAPenaltyShowsItsPrice() {
        Rides.Ride ride = m_world.rides.order(RideTest.PHONE, 1, "tm12", RideTest.PICKUP, RideTest.ARRIVAL);
        m_world.rides.advance(Duration.ofSeconds(65));
        SelectCrewActivity activity = openRide(ride);

        click(activity.findViewById(R.id.order_cancel_button).getRootView(), R.id.order_cancel_button);
        Screens.idleUntil(() -> activity.getSupportFragmentManager().getFragments().stream()
                .anyMatch(fragment -> fragment instanceof DialogFragment));
        DialogFragment penalty = (DialogFragment) activity.getSupportFragmentManager().getFragments().get(0);
        TextView message = penalty.getDialog().findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains(String.valueOf((int) ride.tariff.boarding)));

        ((AlertDialog) penalty.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idleUntil(() -> ride.cancelled != null);
        assertEquals(MainActivity.class.getName(), Screens.nextStarted(activity).getComponent().getClassName());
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
        assertEquals(3, ((android.widget.RadioGroup) reasons.findViewById(R.id.cancel_reasons)).getChildCount());

        ((android.widget.RadioGroup) reasons.findViewById(R.id.cancel_reasons)).check(2);
        reasons.findViewById(R.id.cancel_reasons_confirm).performClick();
        Screens.idleUntil(() -> ride.cancelled != null);
        assertEquals(activity.getResources().getStringArray(R.array.cancel_reasons)[1], ride.cancelReason);
        assertEquals(MainActivity.class.getName(), Screens.nextStarted(activity).getComponent().getClassName());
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

    @Test
    public void theCurrentOrdersListTheLiveOrdersWithTheirStatesAndFiltersAndANewOrder() {
        m_world.config.addProperty("family_enabled", true);
        m_world.config.addProperty("remote_orders", true);
        MainActivity main = OrderFormTest.mainScreen();
        placeFromTheForm(main);
        SelectCrewActivity ride = Screens.follow(main, SelectCrewActivity.class);
        Screens.idleUntil(() -> !m_world.rides.rides.isEmpty() && OrderManager.getInstance().getCurrentOrder() != null);
        ride.onBackPressed();
        assertTrue(ride.isFinishing());
        m_world.rides.order(RideTest.PHONE, 1, "tm12", RideTest.PICKUP, RideTest.ARRIVAL).remote = true;
        Rides.Ride shared = m_world.rides.order("+1 555 0100 701", 1, "tm12", RideTest.PICKUP, RideTest.ARRIVAL);
        shared.sharedWith = "+15550100700";

        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.nav_item_orders, 0);
        ActivityController<OrdersActivity> screen = Robolectric.buildActivity(OrdersActivity.class, Screens.nextStarted(main)).setup();
        OrdersActivity orders = screen.get();
        RecyclerView list = orders.findViewById(R.id.orders_recycler);
        Screens.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3 && list.getChildCount() == 3);
        // Two wait for the two free crews, the third in queue, as the taxi's texts tell it where the order's details show
        java.util.List<String> states = new java.util.ArrayList<>();
        for (int i = 0; i < 3; i++) {
            states.add(RideTest.text(list.getChildAt(i), R.id.order_state));
        }
        java.util.Collections.sort(states);
        assertEquals(java.util.List.of("A car is offered to you", "A car is offered to you", "Arrives shortly"), states);
        assertEquals(View.VISIBLE, orders.findViewById(R.id.new_order_button).getVisibility());
        ViewGroup chips = orders.findViewById(R.id.filter_chips);
        chips.getChildAt(1).performClick();
        Screens.idleUntil(() -> list.getAdapter().getItemCount() == 2);
        chips.getChildAt(2).performClick();
        Screens.idleUntil(() -> list.getAdapter().getItemCount() == 1);
        chips.getChildAt(0).performClick();

        // Cancelled, the shared one leaves the list as it loads again
        m_world.rides.cancel(shared);
        screen.pause().resume();
        Screens.idleUntil(() -> list.getAdapter().getItemCount() == 2);

        orders.findViewById(R.id.new_order_button).performClick();
        assertNotNull(Screens.follow(orders, MainActivity.class));
    }

    /**
     * The child seat's row tapped in the live order's options, laid out in the panel grown to the
     * sheet's height, and the new price asked.
     */
    private static AlertDialog tapChildSeat(SelectCrewActivity activity) {
        RecyclerView options = (RecyclerView) ((ViewGroup) activity.findViewById(R.id.requirements_view)).getChildAt(0);
        // The tariff's first option, on the screen: the form's comment and phone rows are not the live order's
        Screens.idleUntil(() -> !activity.findViewById(R.id.order_detail_view).isShown()
                && options.findViewHolderForAdapterPosition(0) != null
                && options.findViewHolderForAdapterPosition(0).itemView.getGlobalVisibleRect(new android.graphics.Rect()));
        assertEquals("Child seat", RideTest.text(options.findViewHolderForAdapterPosition(0).itemView, R.id.attr_name));
        options.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.image_view).performClick();
        return newPrice(activity);
    }

    /** The new price that a change of the order asks the user's yes for, once it shows. */
    private static AlertDialog newPrice(SelectCrewActivity activity) {
        Screens.idleUntil(() -> activity.getSupportFragmentManager().findFragmentByTag("ORDER_CHANGES_DIALOG_TAG") != null
                && ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ORDER_CHANGES_DIALOG_TAG")).getDialog() != null
                && ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ORDER_CHANGES_DIALOG_TAG")).getDialog().isShowing());
        return (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("ORDER_CHANGES_DIALOG_TAG")).getDialog();
    }

    /** The order's update, such as a new price asked, is under way. */
    private static boolean updating(SelectCrewActivity activity) {
        return ((OrderContentView) activity.findViewById(R.id.root_view).getParent()).isUpdateProgressVisible();
    }

    /** The Options row tapped: the order's options open in the panel. */
    private static void openOptions(SelectCrewActivity activity) {
        View row = activity.findViewById(R.id.requirements_clickable);
        Screens.idleUntil(() -> row.isShown() && row.isEnabled());
        row.performClick();
    }

    /**
     * On a phone of common height, whose sheet has room for the crew's card and the options, which
     * the order's details hold. The order placed from the form takes the new price, back leaves the
     * options and the screen, and opened again from "My orders" the new price is declined, the
     * options showing the order's values again, and declined by leaving the price with back.
     */
    @Test
    @Config(qualifiers = "h800dp")
    public void theOrderIsAcceleratedAndItsOptionsNewPriceAcceptedThenDeclinedFromMyOrders() {
        MainActivity main = OrderFormTest.mainScreen();
        placeFromTheForm(main);
        SelectCrewActivity activity = Screens.follow(main, SelectCrewActivity.class);
        Rides.Ride ride = m_world.rides.rides.get(0);

        TextView cost = activity.findViewById(R.id.order_cost);
        Screens.idleUntil(() -> cost.getText().toString().startsWith("~$"));
        double price = Double.parseDouble(cost.getText().toString().substring(2));
        // Tapped again while the screen doesn't open the panel yet, as a user does
        Screens.idleUntil(() -> {
            if (activity.findViewById(R.id.acceleration_message) == null) {
                click(activity.findViewById(R.id.order_cancel_button).getRootView(), R.id.acceleration_button);
            }
            return activity.findViewById(R.id.acceleration_message) != null;
        });
        ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.acceleration_message).getParent()).getChildAt(1)).getChildAt(0).performClick();
        Screens.idleUntil(() -> ride.acceleration > 0 && !updating(activity));
        // The map and the order's details come back with the new price, read on screen once the details are scrolled to it
        Screens.idleUntil(() -> shownMap(activity).isShown() && cost.isShown()
                && cost.getText().toString().equals(String.format(java.util.Locale.US, "~$%.2f", price + ride.acceleration)));
        cost.requestRectangleOnScreen(new android.graphics.Rect(0, 0, cost.getWidth(), cost.getHeight()), true);
        android.graphics.Rect shown = new android.graphics.Rect();
        Screens.idleUntil(() -> cost.getGlobalVisibleRect(shown) && shown.height() == cost.getHeight());

        openOptions(activity);
        tapChildSeat(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idleUntil(() -> ride.options.has("101") && ride.options.get("101").getAsBoolean() && !updating(activity));

        // Back leaves the options, then the ride screen, while the order still waits for its crew; "My orders" from the main screen's menu
        at(ride, 0);
        activity.onBackPressed();
        Screens.idleUntil(() -> activity.findViewById(R.id.order_detail_view).isShown());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.nav_item_orders, 0);
        OrdersActivity orders = Screens.follow(main, OrdersActivity.class);
        RecyclerView list = orders.findViewById(R.id.orders_recycler);
        Screens.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1 && list.getChildCount() == 1);
        Screens.clickItem(list, 0);
        SelectCrewActivity again = Screens.follow(orders, SelectCrewActivity.class);
        openOptions(again);
        tapChildSeat(again).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Screens.idleUntil(() -> ride.pendingChanges == null && !updating(again)
                && again.getSupportFragmentManager().findFragmentByTag("ORDER_CHANGES_DIALOG_TAG") == null);
        assertTrue(ride.options.get("101").getAsBoolean());
        // The options show the order's child seat again: tapped, it asks the new price anew, which back declines
        tapChildSeat(again).onBackPressed();
        Screens.idleUntil(() -> ride.pendingChanges == null && !updating(again));
        again.onBackPressed();
        again.onBackPressed();
        assertTrue(again.isFinishing());
    }

    /** The ride screen of the order placed from the main screen's form. */
    private static SelectCrewActivity rideOfTheForm() {
        MainActivity main = OrderFormTest.mainScreen();
        placeFromTheForm(main);
        return Screens.follow(main, SelectCrewActivity.class);
    }

    /**
     * The row of the details tapped opens its editor in the panel, right below the top bar (and the
     * tariffs' tabs where it has them), and its button lies whole on the screen.
     */
    private static View openEditor(SelectCrewActivity activity, int row, int editor) {
        View details = activity.findViewById(row);
        Screens.idleUntil(() -> details.isShown() && details.isEnabled());
        details.performClick();
        View shown = activity.findViewById(editor);
        View button = activity.findViewById(R.id.universal_action_button);
        Screens.idleUntil(() -> shown.isShown() && shown.getAlpha() == 1 && button.isShown());
        int[] bar = new int[2];
        int[] top = new int[2];
        activity.findViewById(R.id.top_bar_view).getLocationOnScreen(bar);
        shown.getLocationOnScreen(top);
        int below = top[1] - bar[1] - activity.findViewById(R.id.top_bar_view).getHeight();
        View hint = activity.findViewById(R.id.select_crew_activity_hint);
        assertTrue(below >= 0 && below <= activity.findViewById(R.id.indicator).getHeight() + (hint.isShown() ? hint.getHeight() : 0));
        android.graphics.Rect whole = new android.graphics.Rect();
        assertTrue(button.getGlobalVisibleRect(whole) && button.getHeight() > 0 && whole.height() == button.getHeight()
                && whole.bottom <= activity.getWindow().getDecorView().getHeight());
        return button;
    }

    /**
     * A ride ordered by the user's saved card: the details tell the card, paid from the user's own
     * account.
     */
    @Test
    public void theDetailsOfARideByTheUsersCardTellTheCard() {
        m_world.accounts.users.get("+15550100700").cards.add(new Payments.Card("card-1", OrderedRideTest.CARD));
        MainActivity main = OrderFormTest.mainScreen();
        route(main);
        main.findViewById(R.id.payment_type_tab_view).performClick();
        OrderFormTest.paymentRow(main, OrderedRideTest.CARD).performClick();
        main.onBackPressed();
        OrderFormTest.orderGivingEntrance(main, "2", "");
        SelectCrewActivity activity = Screens.follow(main, SelectCrewActivity.class);
        View payment = (View) activity.findViewById(R.id.payment_0_line_title).getParent().getParent();
        Screens.idleUntil(() -> text(payment).contains("Personal account|$") && text(payment).contains("|Card|"));
    }

    /**
     * The comment changed in the details of the order placed from the form, on the default screen:
     * Send gives it to the server's order, and the details show it.
     */
    @Test
    public void theCommentChangedInTheDetailsIsSentToTheServer() {
        SelectCrewActivity activity = rideOfTheForm();
        Rides.Ride ride = m_world.rides.rides.get(0);

        View send = openEditor(activity, R.id.comment_clickable, R.id.comment_view);
        ((TextView) ((ViewGroup) activity.findViewById(R.id.comment_view)).getChildAt(0)).setText("Ring twice");
        send.performClick();
        Screens.idleUntil(() -> "Ring twice".equals(ride.comment));
        TextView comment = activity.findViewById(R.id.comment_content);
        Screens.idleUntil(() -> comment.isShown() && comment.getText().toString().equals("Ring twice"));
    }

    /**
     * On a common phone, another tariff chosen in the details with a swipe to the left across the
     * page asks its new price, which taken gives the server's order that tariff, and the details
     * show it.
     */
    @Test
    @Config(qualifiers = "w360dp-h740dp")
    public void anotherTariffSwipedToInTheDetailsAsksItsPriceAndIsSent() {
        SelectCrewActivity activity = rideOfTheForm();
        Rides.Ride ride = m_world.rides.rides.get(0);

        View choose = openEditor(activity, R.id.tariff_clickable, R.id.crew_groups_pager_view);
        View pager = activity.findViewById(R.id.crew_groups_pager_view);
        int[] page = new int[2];
        pager.getLocationOnScreen(page);
        long at = android.os.SystemClock.uptimeMillis();
        float x = page[0] + pager.getWidth() * 0.9f;
        float y = page[1] + 40;
        View window = activity.getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 10; step++) {
            window.dispatchTouchEvent(MotionEvent.obtain(at, at + step * 20, MotionEvent.ACTION_MOVE, x - step * pager.getWidth() * 0.08f, y + step, 0));
        }
        window.dispatchTouchEvent(MotionEvent.obtain(at, at + 220, MotionEvent.ACTION_UP, x - pager.getWidth() * 0.8f, y + 10, 0));
        shadowOf(Looper.getMainLooper()).idle();
        choose.performClick();
        AlertDialog price = newPrice(activity);
        assertEquals("Economy", ride.tariff.name);
        price.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idleUntil(() -> "Comfort".equals(ride.tariff.name));
        TextView tariff = activity.findViewById(R.id.tariff_name);
        Screens.idleUntil(() -> tariff.isShown() && tariff.getText().toString().equals("Comfort"));
    }

    /**
     * The destination changed in the route of the details, on the default screen: the arrival row's
     * button opens the search, the address picked shows in the route, and Send gives it to the
     * server's order (at the same price, so no yes is asked) and the details.
     */
    @Test
    public void theDestinationChangedInTheRouteIsSentToTheServer() {
        SelectCrewActivity activity = rideOfTheForm();
        Rides.Ride ride = m_world.rides.rides.get(0);

        View send = openEditor(activity, R.id.track_clickable, R.id.menu_track_list_view);
        RecyclerView track = activity.findViewById(R.id.track_list);
        track.getChildAt(track.getChildCount() - 1).findViewById(R.id.action_button).performClick();
        View search = activity.findViewById(R.id.suggested_addresses_view);
        Screens.idleUntil(() -> search.isShown() && search.getAlpha() == 1);
        OrderFormTest.pick(activity, "Mill Road 1", "Mill Road 12");
        Screens.idleUntil(() -> send.isShown() && text(track).contains("Mill Road 12|"));
        send.performClick();
        Screens.idleUntil(() -> "Mill Road 12".equals(ride.route.get(ride.route.size() - 1).title));
        View details = activity.findViewById(R.id.order_detail_view);
        Screens.idleUntil(() -> text(details).contains("|Mill Road 12|"));
    }

    @Test
    public void atThePickupTheDriverIsCalledChattedWithAndToldTheClientIsComing() {
        Rides.Ride ride = m_world.rides.order(RideTest.PHONE, 1, "tm12", RideTest.PICKUP, RideTest.ARRIVAL);
        ride.chat.add(new History.Message("driver", "At the gate", m_world.rides.now()));
        m_world.rides.advance(Duration.ofSeconds(240));
        SelectCrewActivity activity = openRide(ride);
        View control = activity.findViewById(R.id.order_cancel_button).getRootView();

        Screens.idleUntil(() -> "crew_at_place".equals(OrderManager.getInstance().getCurrentOrder().getStatus()));
        click(control, R.id.driver_call_button);
        Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("tel:" + ride.crew.phone, dial.getData().toString());

        control.findViewById(R.id.chat_button_clickable).performClick();
        Screens.idleUntil(() -> activity.findViewById(R.id.chat_messages) != null && activity.findViewById(R.id.chat_messages).isShown()
                && ((ViewGroup) activity.findViewById(R.id.chat_messages)).getChildCount() == 1);
        // The driver's message stands below the top bar
        int[] bar = new int[2];
        int[] message = new int[2];
        activity.findViewById(R.id.top_bar_view).getLocationOnScreen(bar);
        activity.findViewById(R.id.chat_messages).getLocationOnScreen(message);
        assertTrue(message[1] >= bar[1] + activity.findViewById(R.id.top_bar_view).getHeight());
        activity.onBackPressed();
        Screens.idleUntil(() -> control.findViewById(R.id.client_coming_button).isShown() && shownMap(activity).isShown()
                && text(activity.findViewById(R.id.select_crew_activity_main_container)).contains(ride.crew.driver));

        click(control, R.id.client_coming_button);
        Screens.idleUntil(() -> "client_coming".equals(ride.clientNote));
    }
}
