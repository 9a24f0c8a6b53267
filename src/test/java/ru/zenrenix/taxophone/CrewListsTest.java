/*
 * Robolectric tests that build the ride screen's crew-choosing view against the test server and
 * check its tabs, each page's crew ids and what the view reports when a crew is clicked. The
 * @Before marks crew 23 as a favourite and turns the top-rated tab on, and a test may change that
 * world before calling crewChoice, which is where the screen reads it. crewChoice fills the order
 * form, waits for crews to load and records every listener call in m_told. page switches the pager
 * and reads the crew ids from that page's list adapter, and tabs reads the tab titles.
 */
package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import address.AddressInfo;
import app.orderfeedback.CrewListFragment;
import crew.Crew;
import crewtypes.CrewTypeManager;
import orders.OrderManager;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.adapters.CrewInfoAdapter;
import ru.zenrenix.taxophone.view.adapters.CrewPagerAdapter;
import ru.zenrenix.taxophone.view.view.select_crew.OrderContentView;
import settings.AppSettings;
import standin.server.TaxiServer;
import standin.server.World;
import xh.CrewSelectionState;

/**
 * The crews near the pickup in the ride screen's lists: nearest, top rated and favourites, and
 * the crew chosen from them.
 */
@RunWith(RobolectricTestRunner.class)
public class CrewListsTest {
    private World m_world;
    /**
     * Each entry is the listener method's name, plus a space and the crew id when the first
     * argument is a Crew, e.g. "setSelectedCrew 23".
     */
    private final List<String> m_told = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        m_world = TaxiServer.start().getWorld();
        // The top-rated tab is on by default here, and withoutTheTopRatedTab... turns it off
        // before opening the screen.
        m_world.config.addProperty("most_rated_crews_enabled", true);
        // This favourites entry is why the Favourites page lists only "23";
        // aListWithoutCrewsSaysSo clears it to get an empty page.
        m_world.history.lists.put("+15550100200", Map.of("23", "favourite"));
    }

    /**
     * The content view of the ride screen choosing a crew for the draft from Lake st 1 to the
     * pier, its listener telling what it is told.
     */
    private OrderContentView crewChoice() {
        // The arrival, pickup and crew type are set, and crew loading is awaited, all before the
        // view is built, so initViews sees a complete draft.
        MainActivity main = TariffsTest.mainScreen(m_world.accounts);
        OrderManager.getInstance().getOrderForm().setArrival(new AddressInfo("Pier", 50.55, 31.02));
        OrderManager.getInstance().setCurrentAddress(new AddressInfo("Lake st 1", 50.5, 31.0));
        CrewTypeManager.getInstance().setSelectedCrewType(CrewTypeManager.getInstance().getDefaultCrewType());
        Screens.idleUntil(() -> AppSettings.getInstance().isCrewsLoaded());
        OrderContentView view = new OrderContentView(main);
        // A dynamic proxy answers every listener method with one handler, so the test records
        // calls without implementing the interface method by method.
        view.setListener((OrderContentView.OrderContentListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {OrderContentView.OrderContentListener.class}, (proxy, method, args) -> {
                    // args is null for methods without parameters, so the null check must come
                    // before args[0] is read.
                    m_told.add(method.getName() + (args != null && args[0] instanceof Crew ? " " + ((Crew) args[0]).getCrewId() : ""));
                    // A proxy that returns null for a primitive boolean return throws
                    // NullPointerException, so boolean methods get false and all others get null.
                    return method.getReturnType() == boolean.class ? false : null;
                }));
        view.initViews();
        view.setOrderState(CrewSelectionState.SELECTING_AVAILABLE_CREW);
        return TariffsTest.show(main, view);
    }

    private static ViewPager pager(OrderContentView view) {
        return view.findViewById(R.id.pager);
    }

    /**
     * The crews that the pager's page lists, by their ids.
     */
    private static List<String> page(OrderContentView view, int position) {
        // The page is made current first, and the loop then waits until its fragment has a view
        // before reading the list from it.
        pager(view).setCurrentItem(position);
        CrewListFragment fragment = (CrewListFragment) ((CrewPagerAdapter) pager(view).getAdapter()).getItem(position);
        Screens.idleUntil(() -> fragment.getView() != null);
        RecyclerView list = fragment.getView().findViewById(R.id.available_crews_recycler_view);
        List<String> ids = new ArrayList<>();
        // Ids are collected in the adapter's order, so the assertions also check how each list is
        // sorted.
        for (Crew crew : ((CrewInfoAdapter) list.getAdapter()).getCrews()) {
            ids.add(crew.getCrewId());
        }
        return ids;
    }

    private static List<String> tabs(OrderContentView view) {
        TabLayout tabs = view.findViewById(R.id.tabs);
        List<String> titles = new ArrayList<>();
        // String.valueOf turns a tab with no text into "null" rather than throwing.
        for (int i = 0; i < tabs.getTabCount(); i++) {
            titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        return titles;
    }

    @Test
    public void theCrewsNearThePickupShowInTheListsAndTheOneChosenIsReported() {
        OrderContentView view = crewChoice();
        assertEquals(List.of("Nearest", "Top rated", "Favourites"), tabs(view));
        assertEquals(List.of("17", "23"), page(view, 0));
        assertEquals(List.of("17", "23"), page(view, 1));
        assertEquals(List.of("23"), page(view, 2));

        // The Nearest page is made current again, and m_told is cleared, so only calls caused by
        // the click remain.
        page(view, 0);
        m_told.clear();
        CrewListFragment nearest = (CrewListFragment) ((CrewPagerAdapter) pager(view).getAdapter()).getItem(0);
        // Position 1 on the Nearest page is crew "23", per the earlier ["17", "23"] result.
        Screens.clickItem(nearest.getView().findViewById(R.id.available_crews_recycler_view), 1);
        List<String> crewsTold = new ArrayList<>(m_told);
        // Only setSelectedCrew entries are kept, and the last one must name 23, so earlier
        // selection calls made while the list was filling do not fail the test.
        crewsTold.removeIf(told -> !told.startsWith("setSelectedCrew"));
        assertEquals("setSelectedCrew 23", crewsTold.get(crewsTold.size() - 1));
        assertTrue(m_told.contains("onSelectedCrewChanged"));
        // The chosen crew must also reach the order manager's current source, not just the
        // listener.
        assertEquals("23", OrderManager.getInstance().getCurrentSource().getCrewId());
    }

    @Test
    public void withoutTheTopRatedTabTheSecondTabIsTheFavourites() {
        // This overrides the @Before value before crewChoice, so the screen is built with the tab
        // off.
        m_world.config.addProperty("most_rated_crews_enabled", false);
        OrderContentView view = crewChoice();
        assertEquals(List.of("Nearest", "Favourites"), tabs(view));
        // With two tabs, position 1 is the favourites page. Switching to it is expected to report
        // onTabChanged.
        assertEquals(List.of("23"), page(view, 1));
        assertTrue(m_told.contains("onTabChanged"));
    }

    @Test
    public void aListWithoutCrewsSaysSo() {
        // Emptying the history's lists removes the favourite, so page 2 has no crews and shows its
        // empty message.
        m_world.history.lists.clear();
        OrderContentView view = crewChoice();
        page(view, 2);
        CrewListFragment favourites = (CrewListFragment) ((CrewPagerAdapter) pager(view).getAdapter()).getItem(2);
        TextView message = favourites.getView().findViewById(R.id.no_available_crews_message);
        assertEquals("No free cars nearby", message.getText().toString());
    }
}
