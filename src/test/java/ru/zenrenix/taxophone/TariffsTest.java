package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import address.AddressInfo;
import crewtypes.CrewTypeManager;
import orders.OrderManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import ru.zenrenix.taxophone.view.view.main_menu.CrewTypeSelectView;
import ru.zenrenix.taxophone.view.view.main_menu.CrewTypeSelectorView;
import standin.server.TaxiServer;

/**
 * The tariffs of the order form: the selector with its prices, the choice on the draft order,
 * a group's list, and the price estimate from the route.
 */
@RunWith(RobolectricTestRunner.class)
public class TariffsTest {
    /**
     * 0.0899321 degrees of latitude: 10 km along the server's route.
     */
    static final double KM10 = 0.0899321;

    private MainActivity m_main;

    @Before
    public void openMainScreen() throws Exception {
        TaxiServer.start();
        m_main = mainScreen();
    }

    /**
     * The main screen of a signed-in user in Lakeside, its tariffs loaded.
     */
    static MainActivity mainScreen() {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putInt("city_id", 2).putInt("company_id", 12).apply();
        app.getSharedPreferences("auth", Context.MODE_PRIVATE).edit().putString("session_id", "s1").apply();
        MainActivity main = Screens.follow(Robolectric.buildActivity(InitialActivity.class).setup().get(), MainActivity.class);
        Screens.idleUntil(() -> !CrewTypeManager.getInstance().getCrewTypes().isEmpty());
        return main;
    }

    static <T extends View> T show(MainActivity main, T view) {
        ((ViewGroup) main.findViewById(R.id.main_menu_container)).addView(view);
        Screens.idleUntil(() -> view.getHeight() > 0);
        return view;
    }

    static void setRoute(double km) {
        OrderManager.getInstance().getOrderForm().setArrival(new AddressInfo("Pier", 50.5 + km * KM10 / 10, 31.0));
        OrderManager.getInstance().setCurrentAddress(new AddressInfo("Lake st 1", 50.5, 31.0));
    }

    static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = row.findViewById(R.id.type_name) != null ? row.findViewById(R.id.type_name) : row.findViewById(R.id.crew_group_name);
            if (name.contentEquals(title.getText())) {
                return row;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    /**
     * Taps the row, and waits for the list to show the change.
     */
    static void click(RecyclerView list, String name) {
        row(list, name).performClick();
        Screens.idleUntil(() -> !list.hasPendingAdapterUpdates() && !list.isLayoutRequested());
    }

    private static String price(RecyclerView list, String name) {
        return ((TextView) row(list, name).findViewById(R.id.min_price)).getText().toString();
    }

    private static String selected() {
        CrewType crewType = OrderManager.getInstance().getOrderForm().getCrewType();
        return crewType != null ? crewType.getName() : null;
    }

    @Test
    public void tariffsShowTheirPricesAndTheChoiceGoesOnTheDraft() {
        CrewTypeSelectorView selector = new CrewTypeSelectorView(m_main);
        selector.setSelectable(true);
        CrewType[] opened = new CrewType[1];
        selector.setListener(new CrewTypeSelectorView.CrewTypeSelectorListener() {
            public void onInitialized() { }
            public void onSelectionUpdated() { }
            public void onCrewTypeDoubleClick(CrewType crewType) {
                opened[0] = crewType;
            }
            public void setSelectionEnabled(boolean isEnabled) { }
        });
        RecyclerView list = show(m_main, selector).findViewById(R.id.recycler);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("from $100", price(list, "Economy"));
        assertEquals("from $250", price(list, "Business"));
        assertEquals("Economy", selected());

        setRoute(10);
        Screens.idleUntil(() -> price(list, "Economy").equals("~$240"));
        assertEquals("~$396", price(list, "Comfort"));
        assertEquals(View.VISIBLE, row(list, "Comfort").findViewById(R.id.inc_image_view).getVisibility());

        click(list, "Comfort");
        assertEquals("Comfort", selected());
        click(list, "Business");
        assertEquals("Business Standard", selected());
        click(list, "Business");
        assertEquals("Business", opened[0].getName());

        CrewTypeSelectView group = new CrewTypeSelectView(m_main);
        group.setSuperGroup(opened[0]);
        RecyclerView members = show(m_main, group).findViewById(R.id.recycler);
        assertEquals(2, members.getAdapter().getItemCount());
        assertEquals("~$675", ((TextView) row(members, "Premium").findViewById(R.id.crew_group_final_cost)).getText().toString());
        click(members, "Premium");
        Screens.idleUntil(() -> "Premium".equals(selected()));
    }
}
