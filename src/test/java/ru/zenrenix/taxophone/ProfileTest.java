package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import api.ApiClient;
import auth.AuthManager;
import ru.zenrenix.taxophone.ui.account_delete.AccountDeleteActivity;
import ru.zenrenix.taxophone.ui.user_info.UserInfoActivity;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.activities.load.InitialActivity;
import standin.server.Accounts;
import standin.server.Info;
import standin.server.TaxiServer;
import standin.server.World;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * The phone is typed with spaces, as a user would. The server's user map is looked up below by
     * the form with the plus and digits only.
     */
    private static final String PHONE = "+1 555 0100 300";

    private World m_world;
    private Accounts.User m_user;

    @Before
    public void startServer() throws Exception {
        m_world = TaxiServer.start().getWorld();
        Screens.signIn(m_world.accounts, PHONE);
        m_user = m_world.accounts.users.get("+15550100300");
    }

    /**
     * Reads the text of the view found by id under the given view. The cast fails if that id
     * belongs to something other than a TextView.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    @Test
    public void profileShowsTheServersFiguresAndLogOutReturnsToTheSignedOutMenu() throws Exception {
        // These values are set on the server's record before the app opens the profile, so each
        // assert below checks what the app loaded.
        m_user.rating = 4.8;
        m_user.balance = 12.5;
        m_user.bonuses = 3;
        m_user.trips = 7;
        Info.Referral referral = new Info.Referral();
        referral.friends = 2;
        referral.rides = 4;
        m_world.info.referrals.put(m_user.phone, referral);
        Screens.chooseCity();
        Intent toMain = Screens.nextStarted(Robolectric.buildActivity(InitialActivity.class).setup().get());
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, toMain).setup();
        NavigationView menu = main.get().findViewById(R.id.navigation_view);
        DrawerLayout drawer = main.get().findViewById(R.id.drawer_layout);
        // The drawer slides as frames are drawn, which the test's window does not draw.
        BooleanSupplier menuOpen = () -> {
            drawer.computeScroll();
            return drawer.isDrawerOpen(GravityCompat.START);
        };
        main.get().findViewById(R.id.menu_button).performClick();
        Screens.idleUntil(menuOpen);
        // With the drawer open, back closes it and leaves the activity running, as the isFinishing
        // assert shows.
        main.get().onBackPressed();
        Screens.idleUntil(() -> !menuOpen.getAsBoolean());
        assertFalse(main.get().isFinishing());
        assertEquals("Profile", menu.getMenu().findItem(R.id.nav_item_profile).getTitle().toString());
        menu.getMenu().performIdentifierAction(R.id.nav_item_profile, 0);

        UserInfoActivity profile = Screens.follow(main.get(), UserInfoActivity.class);
        Screens.idleUntil(() -> profile.findViewById(R.id.white_flap).getVisibility() == View.GONE);
        assertEquals("Ann", text(profile, R.id.menu_header_icon_need_auth));
        assertEquals("Rating 4.8", text(profile, R.id.menu_header_user_rating));
        assertEquals("Balance: $12.5", text(profile.findViewById(R.id.detail_link), R.id.link_view));
        assertEquals("3", text(profile.findViewById(R.id.bonuses), R.id.profile_button_content));
        assertEquals("7", text(profile.findViewById(R.id.trips), R.id.profile_button_content));
        assertEquals("2", text(profile.findViewById(R.id.invites), R.id.profile_button_content));
        // The invites row shows the referral's 2 friends. This row is expected to read 6, with 2
        // friends and 4 rides set above.
        assertEquals("6", text(profile.findViewById(R.id.friends_bonuses), R.id.profile_button_content));

        // The token is kept from before the log-out so the server can be asked with the old
        // session afterwards.
        String token = AuthManager.getInstance().getToken();
        profile.findViewById(R.id.action).performClick();
        assertEquals(View.VISIBLE, profile.findViewById(R.id.top_menu_layout).getVisibility());
        profile.findViewById(R.id.top_menu_layout_account_exit).performClick();
        Screens.idleUntil(profile::isFinishing);
        assertFalse(AuthManager.getInstance().isAuthorized());
        try {
            // If the server still accepted the token, the call would return and reach fail. The
            // refusal instead arrives as an IOException, whose message is checked.
            ApiClient.data(ApiClient.getInstance().getProfile(token));
            fail("the server kept the session");
        } catch (IOException e) {
            assertEquals("Not signed in", e.getMessage());
        }
        // Pausing and resuming sends the main screen through onResume, after which its profile
        // item must read Sign in.
        main.pause().resume();
        assertEquals("Sign in", menu.getMenu().findItem(R.id.nav_item_profile).getTitle().toString());
    }

    @Test
    public void accountIsDeletedOnlyWithItsOwnPhone() {
        // No intent is passed, because the sign-in done in startServer is all the profile needs.
        ActivityController<UserInfoActivity> profile = Robolectric.buildActivity(UserInfoActivity.class).setup();
        Screens.idleUntil(() -> profile.get().findViewById(R.id.white_flap).getVisibility() == View.GONE);
        profile.get().findViewById(R.id.top_menu_layout_account_delete).performClick();
        AccountDeleteActivity delete = Screens.follow(profile.get(), AccountDeleteActivity.class);
        TextView phone = delete.findViewById(R.id.account_delete_phone_value);
        TextInputLayout phoneLayout = delete.findViewById(R.id.account_delete_phone_info);

        // The last digit differs from PHONE, so deletion must be refused: the field shows an
        // error, the account stays on the server, and the user stays signed in.
        phone.setText("+1 555 0100 301");
        delete.findViewById(R.id.account_delete_button).performClick();
        Screens.idleUntil(() -> phoneLayout.getError() != null);
        assertEquals("This is not the phone number of the account", phoneLayout.getError().toString());
        assertNotNull(m_world.accounts.users.get(m_user.phone));
        assertTrue(AuthManager.getInstance().isAuthorized());

        // These are the same digits as PHONE, laid out with parentheses and a dash, so they must
        // match and delete the account.
        phone.setText("+1 (555) 010-0300");
        delete.findViewById(R.id.account_delete_button).performClick();
        Screens.idleUntil(delete::isFinishing);
        assertFalse(m_world.accounts.users.containsKey(m_user.phone));
        assertFalse(AuthManager.getInstance().isAuthorized());
        // Resumed after its account is gone, the profile screen must finish.
        profile.pause().resume();
        assertTrue(profile.get().isFinishing());
    }
}
