package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import address.AddressInfo;
import crewtypes.CrewTypeManager;
import orders.OrderManager;
import ru.zenrenix.taxophone.ui.auth.AuthActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import ru.zenrenix.taxophone.view.view.main_menu.MainPagerView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuAddressView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectRequirementsListView;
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
}
