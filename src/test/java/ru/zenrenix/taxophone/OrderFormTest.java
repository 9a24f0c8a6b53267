/*
 * Exercises MainActivity's order form against TaxiServer. It covers reading the tariff, payment
 * and option tabs, opening sign-in from the footer, choosing a route by address search, and
 * placing rides that the server records. The static helpers find views by id and shown text
 * through find, a depth-first walk of the view tree, and poll with Screens.idleUntil until the
 * screen catches up; OrderFormPanelsTest reuses order and paymentRow. The longest test signs in
 * partway through, then goes through tariffs, options, pre-order time, payment, bonuses and
 * accounts before checking the fields of the ride the server receives.
 */
package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.time.ZoneOffset;
import java.util.Calendar;

import java.util.List;

import address.Address;
import address.AddressInfo;
import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;

import clients.ClientManager;
import crewtypes.CrewTypeManager;
import orders.OrderManager;
import ru.zenrenix.taxophone.ui.auth.AuthActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import ru.zenrenix.taxophone.view.adapters.SuggestedAddressAdapter;
import ru.zenrenix.taxophone.view.view.main_menu.MainPagerView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuAddressView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectRequirementsListView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectPreOrderView.DateLimits;
import search.AddressSearchManager;
import standin.map.PlainMapView;
import standin.server.Accounts;
import standin.server.Payments;
import standin.server.Rides;
import standin.server.TaxiServer;
import standin.server.World;

/**
 * The main screen's order form: what it shows, and its footer signed out.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderFormTest {
    private World m_world;

    @Before
    public void setUp() throws Exception {
        // The world is kept so tests can add user data and read the rides and route estimates that
        // the server recorded.
        m_world = TaxiServer.start().getWorld();
    }

    /**
     * The main screen in Lakeside, its tariffs loaded.
     */
    static MainActivity mainScreen() {
        Screens.chooseCity();
        // InitialActivity starts the main screen, and follow returns that MainActivity; the wait
        // for crew types means tariff cards exist before callers read them.
        MainActivity main = Screens.follow(Robolectric.buildActivity(InitialActivity.class).setup().get(), MainActivity.class);
        Screens.idleUntil(() -> !CrewTypeManager.getInstance().getCrewTypes().isEmpty());
        return main;
    }

    /**
     * Places the draft's order as the user does: by the form's footer button.
     */
    static void order(MainActivity main) {
        // Uses the footer's own click handler instead of a manager call, so the screen's checks
        // before ordering run as they do for a user.
        main.findViewById(R.id.footer_button).performClick();
    }

    /**
     * Types the text into the screen's open address field and picks the suggestion of the title.
     */
    static void pick(Activity main, String text, String title) {
        ((EditText) main.findViewById(R.id.address_input_edit)).setText(text);
        RecyclerView list = main.findViewById(R.id.address_recycler);
        // position returns -1 while the list has no SuggestedAddressAdapter or no row with the
        // title, so the wait also covers a search that has not finished.
        Screens.idleUntil(() -> !AddressSearchManager.getInstance().isSearching() && position(list, title) >= 0);
        Screens.clickItem(list, position(list, title));
    }

    /**
     * Orders by the footer where the city wants the pickup's entrance: the dialog that asks for it
     * opens the form's panel, which takes the entrance and the comment, and the footer orders again.
     */
    static void orderGivingEntrance(MainActivity main, String entrance, String comment) {
        // The footer shows a "~$" price only once an estimate exists, so the first tap is held
        // back until then.
        Screens.idleUntil(() -> text(main, R.id.footer_button).contains("~$"));
        order(main);
        // The first tap does not order, because the pickup has no entrance; the dialog with this
        // tag appears instead.
        Screens.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("EMPTY_ENTRANCE_ERROR_DIALOG_TAG") != null);
        DialogFragment asked = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("EMPTY_ENTRANCE_ERROR_DIALOG_TAG");
        ((AlertDialog) asked.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Looks the comment field up again on each poll, because it exists only once the panel has
        // opened.
        Screens.idleUntil(() -> main.findViewById(R.id.order_comment) != null && main.findViewById(R.id.order_comment).isShown());
        ((EditText) main.findViewById(R.id.entrance_view).findViewById(R.id.entrance_content)).setText(entrance);
        EditText commentView = main.findViewById(R.id.order_comment);
        commentView.setText(comment);
        // Done on the comment field confirms the panel; the footer showing again is the sign that
        // the panel has closed and the second tap can order.
        commentView.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Screens.idleUntil(() -> main.findViewById(R.id.footer_button).isShown());
        order(main);
    }

    private static int position(RecyclerView list, String title) {
        // Any other adapter counts as having no suggestions, so the method returns -1 instead of
        // failing on a cast; a title at index 2 of the suggestions returns 2.
        List<Address> addresses = list.getAdapter() instanceof SuggestedAddressAdapter
                ? ((SuggestedAddressAdapter) list.getAdapter()).getAddresses() : List.of();
        for (int i = 0; i < addresses.size(); i++) {
            if (title.equals(addresses.get(i).getTitle())) {
                return i;
            }
        }
        return -1;
    }


    private static String text(MainActivity main, int id) {
        // Searches from the decor view, so it covers the whole window and not only the content
        // layout.
        return text(main.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void formShowsAddressesTariffTabsAndFooter() {
        Screens.signIn(m_world.accounts, "+1 555 0100 200");
        MainActivity main = mainScreen();
        // The route is set directly on OrderManager instead of through address search.
        OrderManager.getInstance().getOrderForm().setArrival(new AddressInfo("Pier", 50.55, 31.02));
        OrderManager.getInstance().setCurrentAddress(new AddressInfo("Lake st 1", 50.5, 31.0));
        Screens.idleUntil(() -> "Lake st 1".equals(text(main, R.id.menu_address_pickup)));

        assertEquals("Pier", text(main.findViewById(R.id.menu_address_destination), R.id.title_holder));
        View tariffsAndTabs = main.findViewById(R.id.crew_types_view_container);
        assertEquals("Economy", text(tariffsAndTabs, R.id.type_name));
        // The Economy card's minimum price, the Cash payment tab and the two option tab labels are
        // all read inside the tariffs container.
        assertEquals("from $100", text(tariffsAndTabs, R.id.min_price));
        assertTrue(tariffsAndTabs.findViewById(R.id.payment_type_tab_view).isShown());
        assertEquals("Cash", text(tariffsAndTabs, R.id.payment_type_name));
        assertEquals("Options", text(tariffsAndTabs, R.id.requirements_label));
        assertEquals("Pick-up time", text(tariffsAndTabs, R.id.pre_order_lable));
        Screens.idleUntil(() -> text(main, R.id.footer_button).contains("~$"));
        // 163 is the estimate for the route from Lake st 1 to Pier.
        assertEquals("Order ~$163", text(main, R.id.footer_button));
    }

    @Test
    public void tabsOpenTheirPagesAndBackReturnsToTheForm() {
        Screens.signIn(m_world.accounts, "+1 555 0100 200");
        MainActivity main = mainScreen();
        ViewGroup panel = main.findViewById(R.id.main_view_container);
        View tabs = main.findViewById(R.id.crew_types_view_container);
        Screens.idleUntil(() -> "Options".equals(text(tabs, R.id.requirements_label)));
        tabs.findViewById(R.id.requirements_tab_view).performClick();
        // The requirements tab replaces the panel's first child with a MainPagerView, whose
        // current ViewPager page must be the requirements list.
        Screens.idleUntil(() -> panel.getChildAt(0) instanceof MainPagerView);
        MainPagerView pager = (MainPagerView) panel.getChildAt(0);
        int page = ((ViewPager) pager.getChildAt(0)).getCurrentItem();
        assertTrue(pager.getPagerAdapter().getPages().get(page) instanceof MenuSelectRequirementsListView);

        main.onBackPressed();
        // Back swaps the pager for the address view again and shows the footer.
        Screens.idleUntil(() -> panel.getChildAt(0) instanceof MenuAddressView);
        assertTrue(main.findViewById(R.id.footer_button).isShown());
    }

    @Test
    public void signedOutFooterOpensSignIn() {
        MainActivity main = mainScreen();
        // When signed out, the footer shows the sign-in-needed text instead of a price.
        assertEquals(main.getString(R.string.fragment_menu_select_addresses_estimating_cost_auth_needed), text(main, R.id.footer_button));
        // The click listener is set later than the text, so a click made before it exists would do
        // nothing.
        Screens.idleUntil(main.findViewById(R.id.footer_button)::hasOnClickListeners);
        main.findViewById(R.id.footer_button).performClick();
        // nextStarted returns the intent that main started; its target must be AuthActivity.
        assertEquals(AuthActivity.class.getName(), Screens.nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void pickedRouteShowsOnTheMapAndTheOrderTakesTheEntranceAndCommentAsked() {
        Screens.signIn(m_world.accounts, "+1 555 0100 200");
        MainActivity main = mainScreen();
        main.findViewById(R.id.menu_address_pickup).performClick();
        // The search for "Pine Avenue 1" is answered with "Pine Avenue 12", so a suggestion's
        // title can differ from the text typed.
        pick(main, "Pine Avenue 1", "Pine Avenue 12");
        main.findViewById(R.id.menu_address_destination).findViewById(R.id.address_clickable_area).performClick();
        pick(main, "Mill Road 5", "Mill Road 5");
        PlainMapView map = (PlainMapView) ((ViewGroup) main.findViewById(R.id.map_view)).getChildAt(0);
        // Two markers appear once both ends are picked, with the pickup first.
        Screens.idleUntil(() -> map.getMarkers().size() == 2);
        assertEquals(50.526, map.getMarkers().get(0).latitude, 1e-9);
        assertEquals(50.5325, map.getMarkers().get(1).latitude, 1e-9);
        // The map is centred between the two markers: (50.526 + 50.5325) / 2 = 50.52925.
        assertEquals((50.526 + 50.5325) / 2, map.getLatitude(), 1e-9);
        assertEquals(30.975, map.getLongitude(), 1e-9);

        main.findViewById(R.id.menu_address_pickup).performClick();
        View onTheMap = main.findViewById(R.id.open_map_button_container);
        Rect shown = new Rect();
        // Waits until the open-on-map button's visible rect is as tall as the view, so the click
        // lands on a button that is not clipped.
        Screens.idleUntil(() -> onTheMap.getGlobalVisibleRect(shown) && shown.height() == onTheMap.getHeight());
        onTheMap.performClick();
        main.onBackPressed();

        // Lakeside wants the pickup's entrance: the footer asks for it, and its dialog opens the form's panel
        orderGivingEntrance(main, "3", "Gate code 12");
        // The server's ride list stays empty until it accepts the order.
        Screens.idleUntil(() -> !m_world.rides.rides.isEmpty());
        Rides.Ride ride = m_world.rides.rides.get(0);
        assertEquals("Pine Avenue 12", ride.route.get(0).title);
        assertEquals("Mill Road 5", ride.route.get(1).title);
        assertEquals("3", ride.entrance);
        assertEquals("Gate code 12", ride.pickupComment);
    }

    /**
     * The sign-in keypad's keys, indexed by the digit each one enters.
     */
    private static final int[] KEYS = {R.id.auth_view_button_0, R.id.auth_view_button_1, R.id.auth_view_button_2,
            R.id.auth_view_button_3, R.id.auth_view_button_4, R.id.auth_view_button_5, R.id.auth_view_button_6,
            R.id.auth_view_button_7, R.id.auth_view_button_8, R.id.auth_view_button_9};

    /**
     * Taps the footer signed out and signs in on the screen it opens, by the code that the server
     * made; the main screen shows again once the server holds the user's card and company account.
     */
    private void signInFromTheFooter(ActivityController<MainActivity> screen) {
        MainActivity main = screen.get();
        Screens.idleUntil(main.findViewById(R.id.footer_button)::hasOnClickListeners);
        main.findViewById(R.id.footer_button).performClick();
        // Builds AuthActivity from the intent the footer started, so it receives the same extras.
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, Screens.nextStarted(main)).setup().get();
        // The main screen is paused and stopped as if it were covered by the sign-in screen, so
        // restart().resume() later brings it back through its normal lifecycle.
        screen.pause().stop();
        ((TextView) auth.findViewById(R.id.auth_view_name_value)).setText("Ann");
        ((TextView) auth.findViewById(R.id.auth_view_phone_value)).setText("+1 555 0100 200");
        auth.findViewById(R.id.auth_view_privacy_accept).performClick();
        auth.findViewById(R.id.auth_view_start_auth).performClick();
        Screens.idleUntil(() -> auth.findViewById(R.id.auth_view_code_form).isShown());
        // smsCode returns the code the server made for this phone, and each character is tapped on
        // its key; for example '7' - '0' = 7 selects auth_view_button_7.
        for (char digit : m_world.accounts.smsCode("+1 555 0100 200").toCharArray()) {
            auth.findViewById(KEYS[digit - '0']).performClick();
        }
        auth.findViewById(R.id.auth_view_button_enter).performClick();
        // AuthActivity finishes once the code is accepted.
        Screens.idleUntil(auth::isFinishing);
        // The user is looked up after sign-in, and the bonuses, card and company account are added
        // before the main screen comes back, so that it loads them.
        Accounts.User ann = m_world.accounts.users.get("+15550100200");
        ann.bonuses = 130;
        ann.cards.add(new Payments.Card("card-1", "Visa •••• 4242"));
        ann.accounts.add(new Accounts.Account(7, "business", "Acme", 300));
        screen.restart().resume();
    }

    private static View card(MainActivity main, String name) {
        RecyclerView cards = main.findViewById(R.id.crew_types_view_container).findViewById(R.id.recycler);
        // Waits out pending adapter updates and layout so the children scanned match the adapter's
        // current cards.
        Screens.idleUntil(() -> !cards.hasPendingAdapterUpdates() && !cards.isLayoutRequested());
        // Only attached children are scanned, so a card that is scrolled out of view is reported
        // as not shown.
        for (int i = 0; i < cards.getChildCount(); i++) {
            if (name.equals(text(cards.getChildAt(i), R.id.type_name))) {
                return cards.getChildAt(i);
            }
        }
        throw new AssertionError(name + " not shown");
    }

    private static void footerReads(MainActivity main, String text) {
        // Checks the footer for null because it is absent while another panel replaces the form.
        Screens.idleUntil(() -> main.findViewById(R.id.footer_button) != null && text.equals(text(main, R.id.footer_button)));
    }

    /**
     * The row of the pager's page shown, by its title.
     */
    static View row(MainActivity main, int title, String text) {
        // Waits first for any view with the id, then for a shown one with the text under
        // main_view_container, since the page may still be filling in.
        Screens.idleUntil(() -> main.findViewById(title) != null);
        View[] found = new View[1];
        // The array carries the match out of the lambda so it can be returned.
        Screens.idleUntil(() -> (found[0] = find(main.findViewById(R.id.main_view_container), title, text)) != null);
        return found[0];
    }

    /**
     * The payment page's row, by its title.
     */
    static View paymentRow(MainActivity main, String title) {
        View row = row(main, R.id.payment_item_title, title);
        // Climbs from the title TextView to the row that is a direct child of
        // payment_options_list_layout, so a click goes to the whole row.
        while (((View) row.getParent()).getId() != R.id.payment_options_list_layout) {
            row = (View) row.getParent();
        }
        return row;
    }

    private static View find(View view, int title, String text) {
        // A view matches only if it has the id, is a TextView with exactly this text and is shown;
        // the walk goes depth-first and returns the first match.
        if (view.getId() == title && view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), title, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Turns the wheel to the value as the user would.
     */
    static void turn(NumberPicker wheel, int value) {
        int old = wheel.getValue();
        // NumberPicker.setValue does not call the value-change listener, so the listener is called
        // here with the old and new values, as a turn by a user would do.
        wheel.setValue(value);
        shadowOf(wheel).getOnValueChangeListener().onValueChange(wheel, old, value);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void formIsFilledByTariffOptionsTimeAndAccountAndTheOrderPlaced() {
        Screens.chooseCity();
        // Kept as an ActivityController, unlike mainScreen, so signInFromTheFooter can stop and
        // restart this very screen.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class,
                Screens.nextStarted(Robolectric.buildActivity(InitialActivity.class).setup().get())).setup();
        MainActivity main = screen.get();
        main.findViewById(R.id.menu_address_pickup).performClick();
        // The route is picked while signed out; it survives sign-in, and the footer then reads the
        // Economy estimate of 100.
        pick(main, "Pine Avenue 1", "Pine Avenue 12");
        main.findViewById(R.id.menu_address_destination).findViewById(R.id.address_clickable_area).performClick();
        pick(main, "Mill Road 5", "Mill Road 5");
        signInFromTheFooter(screen);
        footerReads(main, "Order ~$100");

        // The pre-order switch turned on, then off, stays off once the estimates that follow have come
        main.findViewById(R.id.pre_order_time_tab_view).performClick();
        View preOrder = row(main, R.id.requirements_switch, "Pre-order");
        // Counts the route estimates the server received before the two toggles; each toggle asks
        // for one more.
        int asked = m_world.estimatedRoutes.size();
        preOrder.performClick();
        preOrder.performClick();
        Screens.idleUntil(() -> m_world.estimatedRoutes.size() >= asked + 2);
        long estimated = SystemClock.uptimeMillis();
        // A further second of uptime passes, giving a late estimate time to set the form back to
        // pre-order before isImmediate is checked.
        Screens.idleUntil(() -> SystemClock.uptimeMillis() > estimated + 1000);
        assertTrue(OrderManager.getInstance().getOrderForm().isImmediate());
        main.onBackPressed();
        // Comfort reads 150; Business opens its group page with "Business Standard" at 250, back
        // shows 250 on the footer, and Economy brings it back to 100.
        card(main, "Comfort").performClick();
        footerReads(main, "Order ~$150");
        card(main, "Business").performClick();
        Screens.idleUntil(() -> main.findViewById(R.id.crew_group_name) != null && main.findViewById(R.id.crew_group_name).isShown());
        assertEquals("Business Standard", text(main, R.id.crew_group_name));
        assertEquals("~$250", text(main, R.id.current_price));
        main.onBackPressed();
        footerReads(main, "Order ~$250");
        card(main, "Economy").performClick();
        footerReads(main, "Order ~$100");

        // On the options page the child seat adds 50 (100 → 150), one luggage piece adds 20 (150 →
        // 170), and turning the seat off leaves 120.
        main.findViewById(R.id.requirements_tab_view).performClick();
        ((View) row(main, R.id.attr_name, "Child seat").getParent()).findViewById(R.id.image_view).performClick();
        footerReads(main, "Order ~$150");
        ((View) row(main, R.id.attr_name, "Luggage pieces").getParent()).findViewById(R.id.value_plus).performClick();
        footerReads(main, "Order ~$170");
        ((View) row(main, R.id.attr_name, "Child seat").getParent()).findViewById(R.id.image_view).performClick();
        footerReads(main, "Order ~$120");
        main.onBackPressed();

        main.findViewById(R.id.pre_order_time_tab_view).performClick();
        // Turning pre-order on shows the date and time picker.
        row(main, R.id.requirements_switch, "Pre-order").performClick();
        SingleDateAndTimePicker picker = main.findViewById(R.id.requirements_datetime);
        Calendar earliest = DateLimits.getMinDate();
        // The earliest time's hour, in the city's time, which may be a day ahead of the phone's
        turn((NumberPicker) picker.getChildAt(1), earliest.get(Calendar.HOUR_OF_DAY));
        // Setting the hour wheel to the earliest hour must leave the order time within five
        // minutes of DateLimits.getMinDate().
        assertTrue(Math.abs(OrderManager.getInstance().getOrderForm().getOrderTime().getTime() - earliest.getTimeInMillis()) < 5 * 60_000);
        // The wheels are set by index: day position 1, hour 10, minute position 3. The expected
        // time is one day after the earliest date at 10:15 with seconds cleared, so position 3
        // stands for 15 minutes.
        turn((NumberPicker) picker.getChildAt(0), 1);
        turn((NumberPicker) picker.getChildAt(1), 10);
        turn((NumberPicker) picker.getChildAt(2), 3);
        earliest.add(Calendar.DATE, 1);
        earliest.set(Calendar.HOUR_OF_DAY, 10);
        earliest.set(Calendar.MINUTE, 15);
        earliest.set(Calendar.SECOND, 0);
        earliest.set(Calendar.MILLISECOND, 0);
        assertEquals(earliest.getTime(), OrderManager.getInstance().getOrderForm().getOrderTime());
        main.onBackPressed();
        // Choosing the pre-order time leaves the Economy price with options at 120.
        footerReads(main, "Order ~$120");

        main.findViewById(R.id.payment_type_tab_view).performClick();
        // Only checks that the Cash row is shown before the card row is picked.
        paymentRow(main, "Cash");
        paymentRow(main, "Visa •••• 4242").performClick();
        paymentRow(main, "Bonuses").performClick();
        Screens.idleUntil(() -> main.findViewById(R.id.bonus_switch) != null && main.findViewById(R.id.bonus_switch).isShown());
        // Turns the bonus switch on, then enters a custom amount of 40 and confirms it with Done.
        main.findViewById(R.id.bonus_switch).performClick();
        main.findViewById(R.id.bonus_view_custom_usage).performClick();
        EditText bonuses = main.findViewById(R.id.bonus_selected_value);
        bonuses.setText("40");
        bonuses.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // The footer is tapped with the form filled in, and the company chip in the accounts list
        // is clicked next.
        order(main);
        ((View) row(main, R.id.client_type_name, "Acme").getParent()).performClick();
        Screens.idleUntil(() -> ClientManager.getInstance().getClientInfo().isBusiness());
        // The accounts still show, over the company's balance row; the personal account is chosen again
        paymentRow(main, "Company account");
        View personal = (View) row(main, R.id.client_type_name, "Ann").getParent();
        // Waits until the chip is laid out so that its on-screen rect is real.
        Screens.idleUntil(() -> personal.getHeight() > 0);
        // The page leaves the main screen's menu button above it, over the map (on a 320x470 screen)
        Rect chip = new Rect();
        Rect menu = new Rect();
        personal.getGlobalVisibleRect(chip);
        main.findViewById(R.id.menu_button).getGlobalVisibleRect(menu);
        // The chip's top is at or below the bottom of the menu button, so the button does not
        // cover it.
        assertTrue(chip.top >= menu.bottom);
        personal.performClick();
        Screens.idleUntil(() -> ClientManager.getInstance().getClientInfo().isPersonal());
        main.onBackPressed();
        // Back on the form, the payment tab must show the card again once the personal account is
        // restored.
        Screens.idleUntil(() -> main.findViewById(R.id.payment_type_name).isShown() && "Visa •••• 4242".equals(text(main, R.id.payment_type_subtitle)));
        orderGivingEntrance(main, "3", "");
        // Where the phone's clock is not Lakeside's, the pre-order's time is confirmed first
        Screens.idleUntil(() -> !m_world.rides.rides.isEmpty() || main.getSupportFragmentManager().findFragmentByTag("TIMEZONE_WARNING_DIALOG_TAG") != null);
        DialogFragment warned = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("TIMEZONE_WARNING_DIALOG_TAG");
        // The warning does not always appear, so it is accepted only when it is there.
        if (warned != null) {
            ((AlertDialog) warned.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        Screens.idleUntil(() -> !m_world.rides.rides.isEmpty());
        Rides.Ride ride = m_world.rides.rides.get(0);
        assertEquals("Economy", ride.tariff.name);
        assertEquals("card", ride.paymentMethod);
        // clientId 1 is the personal account chosen again, and option "102" is sent with the value
        // 1.
        assertEquals(1, ride.clientId);
        assertEquals(40, ride.bonus, 0);
        assertEquals(1, ride.options.get("102").getAsInt());
        // preOrderTime is read as UTC so its epoch seconds can be compared with the time built
        // from earliest.
        assertEquals(earliest.getTimeInMillis() / 1000, ride.preOrderTime.toEpochSecond(ZoneOffset.UTC));
    }
}
