/*
 * Tests the tariffs on the main screen against the server. It covers the selector's rows with
 * minimum and route prices, the chosen tariff landing on the order form, a group's member list,
 * new estimates when the tariff or route changes, and the pager's tariff cards including a
 * re-created one. It also checks that a refused estimate leaves the form's estimate in place.
 * mainScreen and show also serve other tests. setRoute writes the addresses into OrderManager, and
 * settledEstimate waits until the estimate requests this sets off have stopped.
 */
package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

import address.AddressInfo;
import app.orderfeedback.CrewGroupDetailFragment;
import crewtypes.CrewTypeManager;
import io.reactivex.Completable;
import io.reactivex.schedulers.Schedulers;
import orders.OrderManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.internal.PreliminaryCostCalculator;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryCostRequest;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;
import ru.zenrenix.taxophone.ui.tariffs.TariffsActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import ru.zenrenix.taxophone.view.adapters.CrewTypeFragmentPagerAdapter;
import ru.zenrenix.taxophone.view.view.main_menu.CrewTypeSelectView;
import ru.zenrenix.taxophone.view.view.main_menu.CrewTypeSelectorView;
import standin.server.Accounts;
import standin.server.TaxiServer;

/**
 * Lakeside's tariffs on the main screen: the selector with the prices, the choice on the draft
 * order, a group's list, the price estimate from the route, and the tariff cards.
 */
@RunWith(RobolectricTestRunner.class)
public class TariffsTest {
    /**
     * Rebuilt before each test on a freshly started server.
     */
    private MainActivity m_main;

    @Before
    public void openMainScreen() throws Exception {
        m_main = mainScreen(TaxiServer.start().getWorld().accounts);
    }

    /**
     * The main screen in Lakeside, its user signed in by the server's code, its tariffs loaded.
     */
    static MainActivity mainScreen(Accounts accounts) {
        // The city is chosen first so that the initial activity goes on to the main screen, which
        // follow then builds.
        Screens.chooseCity();
        MainActivity main = Screens.follow(Robolectric.buildActivity(InitialActivity.class).setup().get(), MainActivity.class);
        Screens.signIn(accounts, "+1 555 0100 200");
        // Waits for the tariffs, which load only after signing in.
        Screens.idleUntil(() -> !CrewTypeManager.getInstance().getCrewTypes().isEmpty());
        return main;
    }

    /**
     * Shows the view in the main screen's order form.
     */
    static <T extends View> T show(MainActivity main, T view) {
        ((ViewGroup) main.findViewById(R.id.main_menu_container)).addView(view);
        // A height above zero shows that the view has been measured and laid out.
        Screens.idleUntil(() -> view.getHeight() > 0);
        return view;
    }

    /**
     * A route due north from Lake st 1, of the length in km: 0.0899321 degrees of latitude make
     * 10 km on the server's earth.
     */
    private static void setRoute(int km) {
        // The arrival is set before the current address; 10 km gives a latitude of 50.5 + 10 ×
        // 0.00899321 = 50.5899321.
        OrderManager.getInstance().getOrderForm().setArrival(new AddressInfo("Pier", 50.5 + km * 0.00899321, 31.0));
        OrderManager.getInstance().setCurrentAddress(new AddressInfo("Lake st 1", 50.5, 31.0));
    }

    /**
     * The form's estimate once its requests have settled (the tariff's selection, bound after the
     * screen's own, asks anew): none is left on the estimates' thread, and the last one stays
     * over a main-thread step.
     */
    private static OrderPreliminaryInfo settledEstimate() {
        OrderPreliminaryInfo[] last = new OrderPreliminaryInfo[1];
        Screens.idleUntil(() -> {
            // Schedulers.single runs its tasks one after another on one thread, so this await
            // returns only after the tasks queued before it have finished.
            Completable.complete().subscribeOn(Schedulers.single()).blockingAwait();
            OrderPreliminaryInfo estimate = OrderManager.getInstance().getPreliminaryInfo();
            // Settled only when the same non-null estimate is seen on two polls in a row; the
            // first poll never settles, because last starts as null.
            boolean settled = estimate != null && estimate == last[0];
            last[0] = estimate;
            return settled;
        });
        return last[0];
    }

    private static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Selector rows name their tariff in type_name and group rows in crew_group_name, so
            // one lookup serves both lists.
            View title = row.findViewById(R.id.type_name) != null ? row.findViewById(R.id.type_name) : row.findViewById(R.id.crew_group_name);
            if (name.contentEquals(((TextView) title).getText())) {
                return row;
            }
        }
        // Only rows currently laid out as children are searched.
        throw new AssertionError(name + " not listed");
    }

    /**
     * Taps the row, and waits for the list to show the change.
     */
    private static void click(RecyclerView list, String name) {
        row(list, name).performClick();
        // Waits until the adapter's updates and the layout after the tap are done, so the rows
        // show the change.
        Screens.idleUntil(() -> !list.hasPendingAdapterUpdates() && !list.isLayoutRequested());
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String price(RecyclerView list, String name) {
        return text(row(list, name), R.id.min_price);
    }

    private static String selected() {
        CrewType crewType = OrderManager.getInstance().getOrderForm().getCrewType();
        // Null while the form has no tariff.
        return crewType != null ? crewType.getName() : null;
    }

    private RecyclerView selector(CrewTypeSelectorView.CrewTypeSelectorListener listener) {
        CrewTypeSelectorView selector = new CrewTypeSelectorView(m_main);
        selector.setSelectable(true);
        selector.setListener(listener);
        // The listener may be null, as in the estimate test.
        return show(m_main, selector).findViewById(R.id.recycler);
    }

    @Test
    public void tariffsShowTheirPricesAndTheChoiceGoesOnTheDraft() {
        CrewType[] opened = new CrewType[1];
        RecyclerView list = selector(new CrewTypeSelectorView.CrewTypeSelectorListener() {
            public void onInitialized() { }
            public void onSelectionUpdated() { }
            public void onCrewTypeDoubleClick(CrewType crewType) {
                opened[0] = crewType;
            }
            public void setSelectionEnabled(boolean isEnabled) { }
        });
        // Three rows; Business is a group with two members, as the list further down shows.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("from $100", price(list, "Economy"));
        assertEquals("from $250", price(list, "Business"));
        assertEquals("Economy", selected());

        setRoute(10);
        // With a 10 km route the prices become estimates marked with "~".
        Screens.idleUntil(() -> price(list, "Economy").equals("~$240"));
        assertEquals("~$396", price(list, "Comfort"));
        assertEquals(View.VISIBLE, row(list, "Comfort").findViewById(R.id.inc_image_view).getVisibility());

        click(list, "Comfort");
        assertEquals("Comfort", selected());
        // The first tap on the Business group selects its member "Business Standard"; a second tap
        // on the selected group calls onCrewTypeDoubleClick with the group itself.
        click(list, "Business");
        assertEquals("Business Standard", selected());
        click(list, "Business");
        assertEquals("Business", opened[0].getName());

        CrewTypeSelectView group = new CrewTypeSelectView(m_main);
        group.setSuperGroup(opened[0]);
        RecyclerView members = show(m_main, group).findViewById(R.id.recycler);
        assertEquals(2, members.getAdapter().getItemCount());
        assertEquals("~$675", text(row(members, "Premium"), R.id.crew_group_final_cost));
        click(members, "Premium");
        // Selecting a member from the group's list reaches the form asynchronously.
        Screens.idleUntil(() -> "Premium".equals(selected()));
    }

    @Test
    public void estimateIsAskedAgainWhenTheTariffOrTheRouteChanges() {
        RecyclerView list = selector(null);
        setRoute(10);
        Screens.idleUntil(() -> price(list, "Economy").equals("~$240"));

        // Kept by reference; the next wait tests identity, so any new estimate object counts.
        OrderPreliminaryInfo economyEstimate = OrderManager.getInstance().getPreliminaryInfo();
        click(list, "Comfort");
        Screens.idleUntil(() -> OrderManager.getInstance().getPreliminaryInfo() != economyEstimate);

        setRoute(20);
        // At 20 km the prices are ~$420 and ~$684, up from ~$240 and ~$396 at 10 km.
        Screens.idleUntil(() -> price(list, "Economy").equals("~$420"));
        assertEquals("~$684", price(list, "Comfort"));
    }

    @Test
    public void tariffCardsShowPriceAndDescriptionAndOpenTheTariffs() {
        // Waiting for the form's own estimate first means the next change can come only from the
        // route.
        OrderPreliminaryInfo formEstimate = settledEstimate();
        setRoute(10);
        Screens.idleUntil(() -> OrderManager.getInstance().getPreliminaryInfo() != formEstimate);
        ViewPager pager = new ViewPager(m_main);
        // A fragment pager adds its pages into the container by the container's id, so the pager
        // needs one.
        pager.setId(View.generateViewId());
        CrewTypeFragmentPagerAdapter adapter = new CrewTypeFragmentPagerAdapter(m_main.getSupportFragmentManager());
        adapter.setCrewTypes(CrewTypeManager.getInstance().getFilteredCrewTypes(true, true));
        pager.setAdapter(adapter);
        show(m_main, pager);

        // Item 1 is the Comfort card; the wait lets its fragment's view be laid out.
        pager.setCurrentItem(1);
        Screens.idleUntil(() -> !pager.isLayoutRequested());
        View card = adapter.getItem(1).getView();
        assertEquals("Comfort", text(card, R.id.crew_group_name));
        assertEquals("~$396", text(card, R.id.current_price));
        assertEquals("Roomier cars, air conditioning.", text(card, R.id.tariff_desc));
        assertEquals(View.VISIBLE, card.findViewById(R.id.tariff_inc_group).getVisibility());

        // The card as the system re-creates it, from its class and arguments, shows the same tariff
        Fragment restored = m_main.getSupportFragmentManager().getFragmentFactory()
                .instantiate(m_main.getClassLoader(), CrewGroupDetailFragment.class.getName());
        // The restored card gets the same arguments as the adapter's card, so it can show only
        // what they carry.
        restored.setArguments(adapter.getItem(1).getArguments());
        // commitNow adds the fragment at once, so its view exists on the next line.
        m_main.getSupportFragmentManager().beginTransaction().add(restored, null).commitNow();
        assertEquals("Comfort", text(restored.getView(), R.id.crew_group_name));

        card.findViewById(R.id.info_image_view).performClick();
        assertEquals(TariffsActivity.class.getName(), Screens.nextStarted(m_main).getComponent().getClassName());
    }

    @Test
    public void refusedEstimateLeavesTheDraftWithoutOne() {
        OrderPreliminaryInfo formEstimate = settledEstimate();
        // The server refuses this request, as the expected IOException shows.
        OrderPreliminaryCostRequest request = new OrderPreliminaryCostRequest(99, new AddressInfo("Nowhere", 0, 0),
                OrderManager.getInstance().getOrderForm());
        assertThrows(IOException.class, () -> PreliminaryCostCalculator.calculatePreliminaryCost(request, null));
        // The same object as before: the failed request does not replace the stored estimate.
        assertSame(formEstimate, OrderManager.getInstance().getPreliminaryInfo());
    }
}
