package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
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

import java.util.List;

import address.Address;
import address.AddressInfo;
import crewtypes.CrewTypeManager;
import orders.OrderManager;
import ru.zenrenix.taxophone.ui.auth.AuthActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import ru.zenrenix.taxophone.view.adapters.SuggestedAddressAdapter;
import ru.zenrenix.taxophone.view.view.main_menu.MainPagerView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuAddressView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectRequirementsListView;
import standin.map.PlainMapView;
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
        m_world = TaxiServer.start().getWorld();
        m_world.config.addProperty("payment_enabled", true);
    }

    /**
     * The main screen in Lakeside, its tariffs loaded.
     */
    static MainActivity mainScreen() {
        Screens.chooseCity();
        MainActivity main = Screens.follow(Robolectric.buildActivity(InitialActivity.class).setup().get(), MainActivity.class);
        Screens.idleUntil(() -> !CrewTypeManager.getInstance().getCrewTypes().isEmpty());
        return main;
    }

    /**
     * Places the draft's order as the user does: by the form's footer button.
     */
    static void order(MainActivity main) {
        main.findViewById(R.id.footer_button).performClick();
    }

    /**
     * Types the text into the form's open address field and picks the suggestion of the title.
     */
    static void pick(MainActivity main, String text, String title) {
        ((EditText) main.findViewById(R.id.address_input_edit)).setText(text);
        RecyclerView list = main.findViewById(R.id.address_recycler);
        Screens.idleUntil(() -> position(list, title) >= 0);
        Screens.clickItem(list, position(list, title));
    }

    /**
     * Orders by the footer where the city wants the pickup's entrance: the dialog that asks for it
     * opens the form's panel, which takes the entrance and the comment, and the footer orders again.
     */
    static void orderGivingEntrance(MainActivity main, String entrance, String comment) {
        order(main);
        Screens.idleUntil(() -> main.getSupportFragmentManager().findFragmentByTag("EMPTY_ENTRANCE_ERROR_DIALOG_TAG") != null);
        DialogFragment asked = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("EMPTY_ENTRANCE_ERROR_DIALOG_TAG");
        ((AlertDialog) asked.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.idleUntil(() -> main.findViewById(R.id.order_comment) != null && main.findViewById(R.id.order_comment).isShown());
        ((EditText) main.findViewById(R.id.entrance_view).findViewById(R.id.entrance_content)).setText(entrance);
        EditText commentView = main.findViewById(R.id.order_comment);
        commentView.setText(comment);
        commentView.onEditorAction(EditorInfo.IME_ACTION_DONE);
        Screens.idleUntil(() -> main.findViewById(R.id.footer_button).isShown());
        order(main);
    }

    private static int position(RecyclerView list, String title) {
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
        return text(main.getWindow().getDecorView(), id);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void formShowsAddressesTariffTabsAndFooter() {
        Screens.signIn(m_world.accounts, "+1 555 0100 200");
        MainActivity main = mainScreen();
        OrderManager.getInstance().getOrderForm().setArrival(new AddressInfo("Pier", 50.55, 31.02));
        OrderManager.getInstance().setCurrentAddress(new AddressInfo("Lake st 1", 50.5, 31.0));
        Screens.idleUntil(() -> "Lake st 1".equals(text(main, R.id.menu_address_pickup)));

        assertEquals("Pier", text(main.findViewById(R.id.menu_address_destination), R.id.title_holder));
        View tariffsAndTabs = main.findViewById(R.id.crew_types_view_container);
        assertEquals("Economy", text(tariffsAndTabs, R.id.type_name));
        assertEquals("from $100", text(tariffsAndTabs, R.id.min_price));
        assertTrue(tariffsAndTabs.findViewById(R.id.payment_type_tab_view).isShown());
        assertEquals("Cash", text(tariffsAndTabs, R.id.payment_type_name));
        assertEquals("Options", text(tariffsAndTabs, R.id.requirements_label));
        assertEquals("Pick-up time", text(tariffsAndTabs, R.id.pre_order_lable));
        Screens.idleUntil(() -> text(main, R.id.footer_button).contains("~$"));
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
        Screens.idleUntil(() -> panel.getChildAt(0) instanceof MainPagerView);
        MainPagerView pager = (MainPagerView) panel.getChildAt(0);
        int page = ((ViewPager) pager.getChildAt(0)).getCurrentItem();
        assertTrue(pager.getPagerAdapter().getPages().get(page) instanceof MenuSelectRequirementsListView);

        main.onBackPressed();
        Screens.idleUntil(() -> panel.getChildAt(0) instanceof MenuAddressView);
        assertTrue(main.findViewById(R.id.footer_button).isShown());
    }

    @Test
    public void signedOutFooterOpensSignIn() {
        MainActivity main = mainScreen();
        assertEquals(main.getString(R.string.fragment_menu_select_addresses_estimating_cost_auth_needed), text(main, R.id.footer_button));
        Screens.idleUntil(main.findViewById(R.id.footer_button)::hasOnClickListeners);
        main.findViewById(R.id.footer_button).performClick();
        assertEquals(AuthActivity.class.getName(), Screens.nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void pickedRouteShowsOnTheMapAndTheOrderTakesTheEntranceAndCommentAsked() {
        Screens.signIn(m_world.accounts, "+1 555 0100 200");
        MainActivity main = mainScreen();
        main.findViewById(R.id.menu_address_pickup).performClick();
        pick(main, "Pine Avenue 1", "Pine Avenue 12");
        main.findViewById(R.id.menu_address_destination).findViewById(R.id.address_clickable_area).performClick();
        pick(main, "Mill Road 5", "Mill Road 5");
        PlainMapView map = (PlainMapView) ((ViewGroup) main.findViewById(R.id.map_view)).getChildAt(0);
        Screens.idleUntil(() -> map.getMarkers().size() == 2);
        assertEquals(50.526, map.getMarkers().get(0).latitude, 1e-9);
        assertEquals(50.5325, map.getMarkers().get(1).latitude, 1e-9);
        assertEquals((50.526 + 50.5325) / 2, map.getLatitude(), 1e-9);
        assertEquals(30.975, map.getLongitude(), 1e-9);

        main.findViewById(R.id.menu_address_pickup).performClick();
        View onTheMap = main.findViewById(R.id.open_map_button_container);
        Rect shown = new Rect();
        Screens.idleUntil(() -> onTheMap.getGlobalVisibleRect(shown) && shown.height() == onTheMap.getHeight());
        onTheMap.performClick();
        main.onBackPressed();

        // Lakeside wants the pickup's entrance: the footer asks for it, and its dialog opens the form's panel
        Screens.idleUntil(() -> text(main, R.id.footer_button).contains("~$"));
        orderGivingEntrance(main, "3", "Gate code 12");
        Screens.idleUntil(() -> !m_world.rides.rides.isEmpty());
        Rides.Ride ride = m_world.rides.rides.get(0);
        assertEquals("Pine Avenue 12", ride.route.get(0).title);
        assertEquals("Mill Road 5", ride.route.get(1).title);
        assertEquals("3", ride.entrance);
        assertEquals("Gate code 12", ride.pickupComment);
    }
}
