/*
 * Drives the sign-in screen and the start-up flow against a TaxiServer that is started fresh
 * before each test. Each test reads SMS codes from that server's Accounts and changes its settings
 * there. Tests fill the form and type codes through the on-screen keypad, using the helpers below.
 * Because work in the app is asynchronous, they wait through Screens.idleUntil rather than
 * asserting straight after a click. Some tests clear SessionCache and build a new activity, to
 * check that state outlives the in-memory cache.
 */
package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import auth.AuthManager;
import ru.zenrenix.taxophone.ui.auth.AuthActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.PrivacyVersionUpdatedActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import session.SessionCache;
import standin.server.Accounts;
import standin.server.TaxiServer;

@RunWith(RobolectricTestRunner.class)
public class AuthTest {
    /**
     * The server stores this number with the spaces removed, which is why the account checks below
     * look up "+15550100200".
     */
    private static final String PHONE = "+1 555 0100 200";
    /**
     * The array is indexed by digit value, so KEYS[d] is the keypad button for digit d. typeCode
     * depends on this order.
     */
    private static final int[] KEYS = {R.id.auth_view_button_0, R.id.auth_view_button_1, R.id.auth_view_button_2,
            R.id.auth_view_button_3, R.id.auth_view_button_4, R.id.auth_view_button_5, R.id.auth_view_button_6,
            R.id.auth_view_button_7, R.id.auth_view_button_8, R.id.auth_view_button_9};

    private Accounts m_accounts;

    @Before
    public void startServer() throws Exception {
        // Keeps the new server's Accounts so that each test can read codes, change resend delays
        // and policy versions, and inspect the stored users.
        m_accounts = TaxiServer.start().getWorld().accounts;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void typeCode(Activity activity, String code) {
        for (char digit : code.toCharArray()) {
            // digit - '0' maps '0'..'9' to 0..9. Any other character would index outside KEYS, so
            // codes must be all digits.
            activity.findViewById(KEYS[digit - '0']).performClick();
        }
        activity.findViewById(R.id.auth_view_button_enter).performClick();
    }

    /**
     * Fills the sign-in form and asks for a code; the code form shows.
     */
    private AuthActivity requestCode(Intent intent) {
        // Requires the name, the phone and an accepted privacy box before start is pressed.
        // Waiting for the code form means the code request has reached the server before a test
        // reads smsCode.
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, intent).setup().get();
        ((TextView) auth.findViewById(R.id.auth_view_name_value)).setText("Ann");
        ((TextView) auth.findViewById(R.id.auth_view_phone_value)).setText(PHONE);
        auth.findViewById(R.id.auth_view_privacy_accept).performClick();
        auth.findViewById(R.id.auth_view_start_auth).performClick();
        Screens.idleUntil(() -> shown(auth, R.id.auth_view_code_form));
        return auth;
    }

    private void signIn() {
        Screens.signIn(m_accounts, PHONE);
    }

    @Test
    public void signInByCodeSurvivesRestart() {
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        View start = auth.findViewById(R.id.auth_view_start_auth);
        ((TextView) auth.findViewById(R.id.auth_view_name_value)).setText("Ann");
        ((TextView) auth.findViewById(R.id.auth_view_phone_value)).setText("555 01");
        // Even with the privacy box accepted, the short number "555 01" keeps start disabled. Once
        // the full number is entered, start enables, and a second click on the box clears it and
        // disables start again.
        auth.findViewById(R.id.auth_view_privacy_accept).performClick();
        assertFalse(start.isEnabled());
        ((TextView) auth.findViewById(R.id.auth_view_phone_value)).setText(PHONE);
        assertTrue(start.isEnabled());
        auth.findViewById(R.id.auth_view_privacy_accept).performClick();
        assertFalse(start.isEnabled());

        // Set before the code is requested, so that the first resend timer runs for only about a
        // second.
        m_accounts.resendDelaySeconds = 1;
        auth = requestCode(new Intent());
        // The server counts the second in real time; the app's clock, which Robolectric moves on a
        // frame at each redraw, may end it a few milliseconds sooner.
        long resendAt = System.currentTimeMillis() + 1000;
        AuthActivity screen = auth;
        View next = auth.findViewById(R.id.auth_view_end_auth);
        assertFalse(next.isEnabled());
        String code = m_accounts.smsCode(PHONE);
        // Makes a wrong code by raising the first digit modulo 10, so it always differs from the
        // real code. For example, "4821" becomes "5821", and "9310" becomes "0310".
        typeCode(auth, (char) ('0' + (code.charAt(0) - '0' + 1) % 10) + code.substring(1));
        Screens.idleUntil(() -> shown(screen, R.id.auth_view_code_input_error));
        assertEquals("Wrong code", text(auth, R.id.auth_view_code_input_error));
        assertFalse(AuthManager.getInstance().isAuthorized());

        // Raised again before the resend, so that the new timer is long and the button stays
        // disabled after the click checked below.
        m_accounts.resendDelaySeconds = 60;
        // Waits for the button to enable and also for the real second to pass, since the server
        // rejects a resend it counts as too early.
        Screens.idleUntil(() -> next.isEnabled() && System.currentTimeMillis() >= resendAt);
        next.performClick();
        Screens.idleUntil(() -> !next.isEnabled());
        // Reads the code again, after the resend, rather than reusing the first one.
        typeCode(auth, m_accounts.smsCode(PHONE));
        Screens.idleUntil(() -> shown(screen, R.id.auth_view_profile));
        assertEquals("Ann", m_accounts.users.get("+15550100200").name);

        // With the cache cleared, the user is still authorized and a new screen opens on the
        // profile, so the sign-in is kept outside SessionCache.
        SessionCache.getInstance().clear();
        assertTrue(AuthManager.getInstance().isAuthorized());
        AuthActivity again = Robolectric.buildActivity(AuthActivity.class).setup().get();
        assertTrue(shown(again, R.id.auth_view_profile));
        assertEquals("Ann", text(again, R.id.auth_view_user_name_info_value));
    }

    @Test
    public void signInForOrderReturnsToTheOrder() {
        Activity order = Robolectric.buildActivity(Activity.class).setup().get();
        // startForOrder launches AuthActivity from the plain activity; the shadow hands back that
        // intent, so the sign-in runs in order mode.
        AuthActivity.startForOrder(order, true);
        AuthActivity auth = requestCode(shadowOf(order).getNextStartedActivity());
        typeCode(auth, m_accounts.smsCode(PHONE));
        // In order mode, a correct code finishes the auth screen instead of showing the profile.
        Screens.idleUntil(auth::isFinishing);
    }

    @Test
    public void profileEditsAreSavedAndEmailConfirmed() {
        signIn();
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        // Waits for the loaded profile before typing, so the typed values go over the loaded ones.
        Screens.idleUntil(() -> !shown(auth, R.id.auth_view_user_info_load_progress));
        ((TextView) auth.findViewById(R.id.auth_view_user_name_info_value)).setText("Ann Lee");
        ((TextView) auth.findViewById(R.id.auth_view_user_mail_info_value)).setText("ann@example.org");
        ((TextView) auth.findViewById(R.id.auth_view_user_b_day_info_value)).setText("17.05.1990");
        auth.findViewById(R.id.auth_view_update_profile).performClick();
        Accounts.User user = m_accounts.users.get("+15550100200");
        // The update is asynchronous, so the test first waits for the e-mail to reach the server;
        // name and birthday arrive in the same update.
        Screens.idleUntil(() -> "ann@example.org".equals(user.email));
        assertEquals("Ann Lee", user.name);
        assertEquals("17.05.1990", user.birthday);
        Screens.idleUntil(() -> shown(auth, R.id.auth_view_mail_confirmed_button));
        assertEquals("E-mail not confirmed", text(auth, R.id.auth_view_mail_confirmed_header));

        auth.findViewById(R.id.auth_view_mail_confirmed_button).performClick();
        // The confirmation request reports, in a toast, the address it was sent to.
        Screens.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().contains("ann@example.org"));
        // Confirms on the server side. A fresh screen must then load the confirmed state and show
        // the confirmed image and header.
        assertTrue(m_accounts.openConfirmationLink(PHONE));
        AuthActivity again = Robolectric.buildActivity(AuthActivity.class).setup().get();
        Screens.idleUntil(() -> shown(again, R.id.auth_view_mail_confirmed_img));
        assertEquals("E-mail confirmed", text(again, R.id.auth_view_mail_confirmed_header));
    }

    @Test
    public void rejectedProfileShowsTheServersReasonAndKeepsTheSavedOne() {
        signIn();
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        ((TextView) auth.findViewById(R.id.auth_view_user_b_day_info_value)).setText("31.02.1990");
        auth.findViewById(R.id.auth_view_update_profile).performClick();
        Screens.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Birthday is not a date"));
        // After the rejection, both the server and AuthManager still hold the empty birthday that
        // was saved before.
        assertEquals("", m_accounts.users.get("+15550100200").birthday);
        assertEquals("", AuthManager.getInstance().getBirthday());
    }

    @Test
    public void newerPrivacyPolicyIsShownAtStartUntilAccepted() {
        // With a city chosen, the launcher goes past city selection and on to the policy check.
        Screens.chooseCity();
        signIn();
        // Raised after sign-in, so the version this user accepted is now older than the server's.
        m_accounts.privacyVersion = 2;
        m_accounts.privacyText = "Version two of the policy.";
        SessionCache.getInstance().clear();

        InitialActivity initial = Robolectric.buildActivity(InitialActivity.class).setup().get();
        PrivacyVersionUpdatedActivity policy = Screens.follow(initial, PrivacyVersionUpdatedActivity.class);
        Screens.idleUntil(() -> text(policy, R.id.privacy_policy_text).equals("Version two of the policy."));
        policy.findViewById(R.id.accept_button).performClick();
        // Accepting leads to the main screen. The second start, after clearing the cache, must go
        // straight there, which shows that the acceptance was kept.
        Screens.follow(policy, MainActivity.class);

        SessionCache.getInstance().clear();
        Screens.follow(Robolectric.buildActivity(InitialActivity.class).setup().get(), MainActivity.class);
    }

    @Test
    public void drawerSignInEntryOpensAuth() {
        Screens.chooseCity();
        MainActivity main = Screens.follow(Robolectric.buildActivity(InitialActivity.class).setup().get(),
                MainActivity.class);
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        main.findViewById(R.id.menu_button).performClick();
        // Robolectric draws no frames, so the drawer's slide is stepped here as a frame would.
        Screens.idleUntil(() -> {
            drawer.computeScroll();
            return drawer.isDrawerOpen(GravityCompat.START);
        });

        NavigationView menu = main.findViewById(R.id.navigation_view);
        // The profile entry reads "Sign in" while no user is signed in.
        assertEquals("Sign in", menu.getMenu().findItem(R.id.nav_item_profile).getTitle().toString());
        // Fires the menu item as if it were tapped, so the navigation listener opens AuthActivity.
        menu.getMenu().performIdentifierAction(R.id.nav_item_profile, 0);
        Screens.follow(main, AuthActivity.class);
    }
}
