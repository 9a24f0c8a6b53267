package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.orderfeedback.CrewInfoFragment;
import config.AppConfig;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportOrder;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.adapters.OrderBundlesAdapter;
import ru.zenrenix.taxophone.view.view.select_crew.CrewInfoView;
import standin.server.Rides;
import standin.server.TaxiServer;
import standin.server.World;

/**
 * The user's works of special transport: their orders' states and the list of works.
 */
@RunWith(RobolectricTestRunner.class)
public class SpecialTransportTest {
    private static final String PHONE = "+1 555 0100 200";

    private World m_world;
    private MainActivity m_main;
    private Rides.Bundle m_towing;
    private Rides.Bundle m_lifting;

    @Before
    public void orderWorks() throws Exception {
        m_world = TaxiServer.start().getWorld();
        m_main = TariffsTest.mainScreen(m_world.accounts);
        m_towing = m_world.rides.bundle(PHONE, 1, 90, "tm12", RideTest.PICKUP, RideTest.ARRIVAL);
        m_lifting = m_world.rides.bundle(PHONE, 2, 45, "tm12", RideTest.ARRIVAL, RideTest.PICKUP);
    }

    /**
     * The status texts of the works' orders, as loaded after that many seconds.
     */
    private static List<String> statuses(World world, int seconds) {
        world.rides.advance(Duration.ofSeconds(seconds));
        AppConfig.getInstance().getBundles().blockingFirst();
        List<String> texts = new ArrayList<>();
        for (SpecialTransportOrder order : AppConfig.getInstance().getAllOrders()) {
            texts.add(SpecialTransportOrder.getStatusText(order.getState()));
        }
        return texts;
    }

    @Test
    public void anOrdersStatusTextFollowsItsState() {
        assertEquals(List.of("Waiting for a vehicle", "Waiting for a vehicle"), statuses(m_world, 0));
        CrewInfoFragment crew = CrewInfoFragment.create(m_towing.ride.id);
        m_main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, crew).commitNow();
        // No vehicle yet: its card keeps its place empty
        assertEquals(View.INVISIBLE, crew.getView().findViewById(R.id.crew_info).getVisibility());

        m_world.rides.cancel(m_lifting.ride);
        assertEquals(List.of("Vehicle assigned", "Work cancelled"), statuses(m_world, 70));
        crew.refresh();
        CrewInfoView card = crew.getView().findViewById(R.id.crew_info);
        assertEquals(View.VISIBLE, card.getVisibility());
        boolean[] photosLoaded = {false};
        card.getCrewInfoLoadSubject().subscribe(() -> photosLoaded[0] = true);
        Screens.idleUntil(() -> photosLoaded[0]);
        assertEquals(List.of("Vehicle on site", "Work cancelled"), statuses(m_world, 160));
        assertEquals(List.of("Work in progress", "Work cancelled"), statuses(m_world, 150));
        assertEquals(List.of("Work finished", "Work cancelled"), statuses(m_world, 900));
        assertEquals(0, AppConfig.getInstance().getActiveOrders().size());
    }

    @Test
    public void theWorksListShowsEachWithItsNumberVehicleAddressAndMinutes() {
        OrderBundlesAdapter adapter = new OrderBundlesAdapter();
        adapter.setBundles(AppConfig.getInstance().getBundles().blockingFirst());
        RecyclerView list = new RecyclerView(m_main);
        list.setLayoutManager(new LinearLayoutManager(m_main));
        list.setAdapter(adapter);
        m_main.addContentView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, AppConfig.getInstance().getBundleCount());
        View towing = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("№1 Waiting for a vehicle", RideTest.text(towing, R.id.state));
        assertEquals("Tow truck", RideTest.text(towing, R.id.work_name));
        assertEquals("Lake Street 5", RideTest.text(towing, R.id.work_address_title));
        assertEquals("90 min", RideTest.text(towing, R.id.work_duration));
        View lifting = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("№2 Waiting for a vehicle", RideTest.text(lifting, R.id.state));
        assertEquals("Harbour 2", RideTest.text(lifting, R.id.work_address_title));
        // A new work of a vehicle that the user has not chosen tells no minutes
        assertEquals(View.GONE, lifting.findViewById(R.id.work_duration).getVisibility());
    }
}
