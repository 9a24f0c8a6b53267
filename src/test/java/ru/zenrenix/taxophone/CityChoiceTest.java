/*
 * Tests city and taxi-company choice from the first start onwards, against the cities and
 * companies in a fresh TaxiServer World. The server lists three cities. Lakeside leads to one
 * company, Northville to two, and Hillford to none. Tests pick rows by their shown text through
 * position and Screens.clickItem, then follow the activities each step starts. Clearing
 * SessionCache and building InitialActivity again stands in for an app restart. Tests also change
 * the World, to check how the app reacts when the server changes.
 */
package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import com.google.gson.Gson;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import address.AddressInfo;
import addresses.SavedAddress;
import ru.zenrenix.taxophone.ui.settings.SettingsActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.SelectCityActivity;
import ru.zenrenix.taxophone.view.activities.SelectVtmActivity;
import ru.zenrenix.taxophone.view.activities.TaxiCompanyActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import session.SessionCache;
import settings.SettingsHolder;
import standin.server.TaxiServer;
import standin.server.World;

@RunWith(RobolectricTestRunner.class)
public class CityChoiceTest {
    private World m_world;

    @Before
    public void startServer() throws Exception {
        // The World is kept so that tests can remove cities and reach the accounts for sign-in.
        m_world = TaxiServer.start().getWorld();
    }

    private SelectCityActivity firstStart() {
        // With no city chosen yet, the launcher leads to the city list.
        InitialActivity initial = Robolectric.buildActivity(InitialActivity.class).setup().get();
        return Screens.follow(initial, SelectCityActivity.class);
    }

    private SelectCityActivity chooseCity(String name) {
        SelectCityActivity select = firstStart();
        RecyclerView cities = list(select, R.id.select_city_recycler);
        Screens.clickItem(cities, position(cities, name));
        return select;
    }

    private static RecyclerView list(android.app.Activity activity, int id) {
        return activity.findViewById(id);
    }

    /**
     * Scans every adapter position and compares the row text. City rows are plain TextViews, and
     * company rows hold the name in item_vtm_name. findViewHolderForAdapterPosition needs each row
     * to be laid out, and a missing name fails the test with an AssertionError.
     */
    private static int position(RecyclerView list, String name) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            TextView text = row instanceof TextView ? (TextView) row : row.findViewById(R.id.item_vtm_name);
            if (name.contentEquals(text.getText())) {
                return i;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void chosenCityReachesMainScreenAndSurvivesRestartUntilTheServerDropsIt() {
        assertEquals(3, list(firstStart(), R.id.select_city_recycler).getAdapter().getItemCount());
        SelectCityActivity select = chooseCity("Lakeside");
        // Choosing a city goes back through InitialActivity before the main screen opens.
        InitialActivity again = Screens.follow(select, InitialActivity.class);
        MainActivity main = Screens.follow(again, MainActivity.class);
        View map = main.findViewById(R.id.map_view);
        // A width above zero shows that the map was actually laid out, not just inflated.
        assertTrue(map.isShown() && map.getWidth() > 0);

        SessionCache.getInstance().clear();
        InitialActivity restarted = Robolectric.buildActivity(InitialActivity.class).setup().get();
        Screens.follow(restarted, MainActivity.class);
        assertEquals("Lakeside", SettingsHolder.getInstance().getCurrentCity().getName());
        // Lakeside's only company is picked without asking, and it survives the restart along with
        // the city.
        assertEquals("Lake Taxi", SettingsHolder.getInstance().getSettings().getName());

        // Once the server stops listing the saved city, the next start falls back to city choice.
        m_world.cities.removeIf(city -> city.name.equals("Lakeside"));
        SessionCache.getInstance().clear();
        Screens.follow(Robolectric.buildActivity(InitialActivity.class).setup().get(), SelectCityActivity.class);
    }

    @Test
    public void savedAddressesBecomeShortcutsAndAShortcutPutsItsAddressInTheForm() {
        // blockingAwait waits until the settings are loaded, so the default city id can be read.
        SettingsHolder.getInstance().loadSettings().blockingAwait();
        int lakeside = SettingsHolder.getInstance().getDefaultCity().getId();
        List<SavedAddress> saved = List.of(new SavedAddress(11, lakeside, new AddressInfo("Work, Mill Road 5", 50.53, 31.0), true, false),
                new SavedAddress(12, lakeside, new AddressInfo("Home, Pine Avenue 2", 50.52, 31.0), true, false));
        // Writes the two addresses, as Gson JSON, into the preferences the app reads. commit is
        // synchronous, so they are in place before the app starts.
        RuntimeEnvironment.getApplication().getSharedPreferences("saved_addresses", 0).edit()
                .putString("addresses", new Gson().toJson(saved)).commit();
        SelectCityActivity select = chooseCity("Lakeside");

        ShortcutManager manager = RuntimeEnvironment.getApplication().getSystemService(ShortcutManager.class);
        // Shortcuts are published asynchronously after the city is chosen, one for each saved
        // address.
        Screens.idleUntil(() -> manager.getDynamicShortcuts().size() == 2);
        Set<String> labels = new HashSet<>();
        Intent work = null;
        for (ShortcutInfo shortcut : manager.getDynamicShortcuts()) {
            labels.add(shortcut.getShortLabel().toString());
            // Each shortcut id is its saved address id as a string, so "11" selects the intent for
            // the work address.
            work = shortcut.getId().equals("11") ? shortcut.getIntent() : work;
        }
        assertEquals(Set.of("Home, Pine Avenue 2", "Work, Mill Road 5"), labels);

        // Drops the intents still queued on the city screen; the shortcut launch below is built
        // directly with the shortcut's intent.
        shadowOf(select).clearNextStartedActivities();
        SessionCache.getInstance().clear();
        MainActivity main = Screens.follow(Robolectric.buildActivity(InitialActivity.class, work).setup().get(), MainActivity.class);
        TextView pickup = main.findViewById(R.id.menu_address_pickup);
        // Opening from the shortcut fills the pickup field with that shortcut's address.
        Screens.idleUntil(() -> "Work, Mill Road 5".contentEquals(pickup.getText()));
    }

    @Test
    public void cityWithSeveralCompaniesAsksForOne() {
        SelectVtmActivity vtm = Screens.follow(chooseCity("Northville"), SelectVtmActivity.class);
        RecyclerView companies = list(vtm, R.id.select_vtm_recycler);
        assertEquals(2, companies.getAdapter().getItemCount());
        Screens.clickItem(companies, position(companies, "Comet Cabs"));
        // The select button enables only once a company row is selected.
        Screens.idleUntil(() -> vtm.findViewById(R.id.select_vtm_button).isEnabled());
        vtm.findViewById(R.id.select_vtm_button).performClick();

        TaxiCompanyActivity company = Screens.follow(vtm, TaxiCompanyActivity.class);
        assertEquals("+15550111", ((TextView) company.findViewById(R.id.taxi_company_phone)).getText().toString());
        company.findViewById(R.id.taxi_company_continue_button).performClick();
        // Continue returns through InitialActivity, and the chosen company becomes the current
        // settings.
        MainActivity main = Screens.follow(Screens.follow(company, InitialActivity.class), MainActivity.class);
        assertEquals("Comet Cabs", SettingsHolder.getInstance().getSettings().getName());

        // a pickup in the company's city is inside the area that its taxis serve
        Screens.signIn(m_world.accounts, "+1 555 0100 200");
        main.findViewById(R.id.menu_address_pickup).performClick();
        OrderFormTest.pick(main, "Pine Avenue 1", "Pine Avenue 12");
        TextView footer = main.findViewById(R.id.footer_button);
        // The order button appears only once both addresses are accepted, which is how the test
        // shows the pickup lies in the served area.
        Screens.idleUntil(() -> footer.isShown() && footer.getText().toString().startsWith("Order"));
    }

    @Test
    public void cityWithoutCompaniesOffersRetryAndCall() {
        SelectVtmActivity vtm = Screens.follow(chooseCity("Hillford"), SelectVtmActivity.class);
        // With no companies, a dialog opens, offering retry as the positive button and a call as
        // the neutral one.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();

        // The neutral button starts a dial intent for the city's number instead of calling
        // directly.
        Intent dial = Screens.nextStarted(vtm);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+15550103", dial.getDataString());
    }

    @Test
    public void aCityWithoutCompaniesChosenInTheSettingsGoesOnWithTheCompanyHad() {
        Screens.follow(Screens.follow(chooseCity("Lakeside"), InitialActivity.class), MainActivity.class);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.layout_settings_change_city_clickable).performClick();
        SelectCityActivity select = Screens.follow(settings, SelectCityActivity.class);
        RecyclerView cities = list(select, R.id.select_city_recycler);
        Screens.clickItem(cities, position(cities, "Hillford"));
        SelectVtmActivity vtm = Screens.follow(select, SelectVtmActivity.class);
        // Cancelling the no-companies dialog leaves the select button usable. Pressing it keeps
        // the company already in use, Lake Taxi, instead of clearing it.
        ShadowDialog.getLatestDialog().cancel();
        vtm.findViewById(R.id.select_vtm_button).performClick();
        Screens.follow(vtm, TaxiCompanyActivity.class);
        assertEquals("Lake Taxi", SettingsHolder.getInstance().getSettings().getName());
    }

    @Test
    public void locationGrantedOnAFreshInstallMarksTheDevicesCity() {
        SelectCityActivity select = firstStart();
        ShadowActivity.PermissionsRequest asked = shadowOf(select).getLastRequestedPermission();
        // A fresh install asks for both location permissions on the city screen, before any city
        // is set.
        assertEquals(List.of(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                List.of(asked.requestedPermissions));
        assertNull(SettingsHolder.getInstance().getCurrentCity());

        Screens.placeDevice(50.15, 30.15);
        // Delivers the grant straight to the activity's callback, as the system would after the
        // dialog.
        select.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        Screens.idleUntil(() -> SettingsHolder.getInstance().getCurrentCity() != null);
        RecyclerView cities = list(select, R.id.select_city_recycler);
        assertEquals("Northville", SettingsHolder.getInstance().getCurrentCity().getName());
        // The city found from the device position is highlighted in the list as well as stored as
        // the current city.
        assertTrue(cities.findViewHolderForAdapterPosition(position(cities, "Northville")).itemView.isSelected());
    }
}
