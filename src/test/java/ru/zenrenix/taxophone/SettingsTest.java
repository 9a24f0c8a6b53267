/*
 * Tests the settings screen against the server. One test covers toggles that reach the user's
 * profile and links that open the city and language screens. Others check that the news toggles
 * are off while signed out, that a refused change turns back with a toast, and that a turned-off
 * location is not used when picking a city. Each test starts a server and chooses the default city
 * before any screen is built.
 */
package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import auth.AuthManager;
import ru.zenrenix.taxophone.ui.settings.SettingsActivity;
import ru.zenrenix.taxophone.view.activities.SelectCityActivity;
import ru.zenrenix.taxophone.view.activities.SelectLangActivity;
import session.SessionCache;
import settings.SettingsHolder;
import standin.server.Accounts;
import standin.server.TaxiServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Typed with spaces for signing in; the server's user map is read with the digits only.
     */
    private static final String PHONE = "+1 555 0100 200";

    private Accounts m_accounts;

    @Before
    public void startServer() throws Exception {
        m_accounts = TaxiServer.start().getWorld().accounts;
        Screens.chooseCity();
    }

    private static CheckBox box(Activity activity, int id) {
        return activity.findViewById(id);
    }

    @Test
    public void togglesPersistAndLinksOpenTheirScreens() {
        Screens.signIn(m_accounts, PHONE);
        // The key is PHONE without its spaces, the form under which the server stores the user.
        Accounts.User user = m_accounts.users.get("+15550100200");
        // The mail flag is cleared on the server before the screen opens, so its box going
        // unchecked shows that the profile has loaded.
        user.mailInfo = false;
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The screen loads the profile that the server keeps; the toggle is tapped once it shows
        Screens.idleUntil(() -> !box(settings, R.id.layout_settings_mail_info).isChecked());
        assertEquals("Lakeside", ((TextView) settings.findViewById(R.id.sub_title)).getText().toString());
        assertTrue(box(settings, R.id.layout_settings_geo_location).isChecked());
        assertTrue(box(settings, R.id.layout_settings_push_info).isChecked());
        // Geo location and push are each tapped once, turning both off.
        box(settings, R.id.layout_settings_geo_location).performClick();
        box(settings, R.id.layout_settings_push_info).performClick();
        // Waits for AuthManager's push flag to drop, which shows the change went through before
        // the server's user is read.
        Screens.idleUntil(() -> !AuthManager.getInstance().isPushInfo());
        assertTrue(!user.pushInfo && !user.mailInfo);

        // Clearing the session cache keeps the second screen from reusing the first screen's
        // cached state.
        SessionCache.getInstance().clear();
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertFalse(box(again, R.id.layout_settings_geo_location).isChecked());
        assertFalse(box(again, R.id.layout_settings_push_info).isChecked());
        assertFalse(box(again, R.id.layout_settings_mail_info).isChecked());

        // nextStarted takes the intent it returns off the queue, so the second call sees only the
        // language screen.
        again.findViewById(R.id.layout_settings_change_city_clickable).performClick();
        assertEquals(SelectCityActivity.class.getName(), Screens.nextStarted(again).getComponent().getClassName());
        again.findViewById(R.id.layout_settings_change_language_clickable).performClick();
        assertEquals(SelectLangActivity.class.getName(), Screens.nextStarted(again).getComponent().getClassName());
    }

    @Test
    public void newsTogglesAreOffWhileSignedOut() {
        // No sign-in here, so the screen opens signed out.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertFalse(box(settings, R.id.layout_settings_push_info).isEnabled());
        assertFalse(box(settings, R.id.layout_settings_mail_info).isChecked());
    }

    @Test
    public void refusedToggleGoesBackAndTellsWhy() throws Exception {
        Screens.signIn(m_accounts, PHONE);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Restarting the server after signing in makes the server refuse the toggle, and the test
        // expects "Not signed in".
        TaxiServer.start();
        box(settings, R.id.layout_settings_mail_info).performClick();
        Screens.idleUntil(() -> "Not signed in".equals(ShadowToast.getTextOfLatestToast()));
        // The box was checked before the tap and turns back to checked once the refusal comes.
        assertTrue(box(settings, R.id.layout_settings_mail_info).isChecked());
    }

    @Test
    public void locationTurnedOffIsNotUsedToFindTheCity() {
        // The permissions are granted and a last known location is set, so a location would be
        // available.
        Screens.placeDevice(50.0, 30.0);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        box(settings, R.id.layout_settings_geo_location).performClick();

        // Clearing the selected city leaves the city screen with nothing chosen.
        SettingsHolder.getInstance().setSelectedCity(null);
        SelectCityActivity.start(settings);
        Screens.follow(settings, SelectCityActivity.class);
        // The city stays null even though a location was available, because location was turned
        // off first.
        assertNull(SettingsHolder.getInstance().getCurrentCity());
    }
}
