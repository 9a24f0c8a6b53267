package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import ru.zenrenix.taxophone.view.activities.BundlesStatusActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.OrdersActivity;
import ru.zenrenix.taxophone.view.adapters.OrderBundlesAdapter;
import ru.zenrenix.taxophone.view.view.select_crew.CrewInfoView;
import standin.server.Rides;
import standin.server.TaxiServer;
import standin.server.World;

/**
 * The user's works of special transport, from the side menu's current orders: the list of works
 * and a work's status following the server.
 */
@RunWith(RobolectricTestRunner.class)
public class SpecialTransportTest {
    private static final String PHONE = "+1 555 0100 200";

    private World m_world;
    private MainActivity m_main;
    private Rides.Bundle m_towing;

    @Before
    public void orderWorks() throws Exception {
        m_world = TaxiServer.start().getWorld();
        m_world.config.addProperty("special_transport", true);
        // The vehicle card loads no photos, which would outlive the test
        m_world.config.addProperty("driver_photo_enabled", false);
        m_world.config.addProperty("crew_image_enabled", false);
        m_main = TariffsTest.mainScreen(m_world.accounts);
        m_towing = m_world.rides.bundle(PHONE, 1, 90, "tm12", RideTest.PICKUP, RideTest.ARRIVAL);
        m_world.rides.bundle(PHONE, 2, 45, "tm12", RideTest.ARRIVAL, RideTest.PICKUP);
    }

    /**
     * The current orders from the main screen's side menu, their works' list loaded.
     */
    private OrdersActivity openWorks() {
        ((NavigationView) m_main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.nav_item_orders, 0);
        OrdersActivity orders = Screens.follow(m_main, OrdersActivity.class);
        RecyclerView list = orders.findViewById(R.id.orders_recycler);
        Screens.idleUntil(() -> list.getAdapter() instanceof OrderBundlesAdapter && list.getChildCount() == 2);
        return orders;
    }

    /**
     * The work's status as the screen shows it once the server's clock has gone on that many
     * seconds and the user has come back to the screen.
     */
    private static void statusAfter(World world, ActivityController<BundlesStatusActivity> screen, int seconds, String expected) {
        world.rides.advance(Duration.ofSeconds(seconds));
        screen.pause().resume();
        Screens.idleUntil(() -> RideTest.text(screen.get().findViewById(android.R.id.content), R.id.bundle_status).equals(expected));
    }

    @Test
    public void aWorksStatusFollowsTheServerWithItsVehicleAndTheFinishedWorkIsListed() {
        OrdersActivity orders = openWorks();
        Screens.clickItem(orders.findViewById(R.id.orders_recycler), 1);
        ActivityController<BundlesStatusActivity> screen = Robolectric.buildActivity(BundlesStatusActivity.class, Screens.nextStarted(orders)).setup();
        BundlesStatusActivity status = screen.get();
        assertEquals("Work 1: Waiting for a vehicle", RideTest.text(status.findViewById(android.R.id.content), R.id.bundle_status));
        // No vehicle yet: its card keeps its place empty
        assertEquals(View.INVISIBLE, status.findViewById(R.id.crew_info).getVisibility());

        statusAfter(m_world, screen, 70, "Work 1: Vehicle assigned");
        CrewInfoView card = status.findViewById(R.id.crew_info);
        assertEquals(View.VISIBLE, card.getVisibility());
        statusAfter(m_world, screen, 160, "Work 1: Vehicle on site");
        statusAfter(m_world, screen, 150, "Work 1: Work in progress");
        RecyclerView history = status.findViewById(R.id.bundle_history);
        assertEquals(0, history.getAdapter().getItemCount());
        statusAfter(m_world, screen, 900, "Work 1: Work finished");
        // Both works are done by now, the first listed first
        Screens.idleUntil(() -> history.getChildCount() == 2);
        View work = history.getChildAt(0);
        assertEquals("Order " + m_towing.ride.id, RideTest.text(work, R.id.id_header));
        assertEquals("Tow truck", RideTest.text(work, R.id.work_name));
        assertEquals("Lake Street 5", RideTest.text(work, R.id.work_address_title));
        assertEquals("90 min", RideTest.text(work, R.id.work_duration));
    }

    @Test
    public void theWorksTabOpensWithItsCountAndEachWorksNumberVehicleAddressAndMinutes() {
        OrdersActivity orders = openWorks();
        TabLayout tabs = orders.findViewById(R.id.header_tab);
        assertEquals(0, tabs.getSelectedTabPosition());
        assertEquals("2", RideTest.text(tabs.getTabAt(0).getCustomView(), R.id.order_counter));
        RecyclerView list = orders.findViewById(R.id.orders_recycler);

        // The latest work comes first
        View lifting = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("№2 Waiting for a vehicle", RideTest.text(lifting, R.id.state));
        assertEquals("Harbour 2", RideTest.text(lifting, R.id.work_address_title));
        View towing = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("№1 Waiting for a vehicle", RideTest.text(towing, R.id.state));
        assertEquals("Tow truck", RideTest.text(towing, R.id.work_name));
        assertEquals("Lake Street 5", RideTest.text(towing, R.id.work_address_title));
        assertEquals("90 min", RideTest.text(towing, R.id.work_duration));
        // A new work of a vehicle that the user has not chosen tells no minutes
        assertEquals(View.GONE, lifting.findViewById(R.id.work_duration).getVisibility());
    }
}
