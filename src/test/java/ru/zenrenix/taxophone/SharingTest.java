/*
 * Tests the sharing screen. A signed-in user with referral statistics sees their code and counts,
 * can share the code through a chooser, and can close the screen, which runs the close callback. A
 * signed-out user sees a hint and a disabled share button.
 */
package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.zenrenix.taxophone.ui.sharing.SharingActivity;
import standin.server.Info;
import standin.server.TaxiServer;
import standin.server.World;

@RunWith(RobolectricTestRunner.class)
public class SharingTest {
    private World m_world;

    @Before
    public void startServer() throws Exception {
        m_world = TaxiServer.start().getWorld();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void sharingShowsTheUsersCodeAndStatisticsAndSharesIt() {
        Screens.signIn(m_world.accounts, "+1 555 0100 200");
        // The statistics are stored on the server under the phone's digits, the key of the
        // signed-in user.
        Info.Referral referral = new Info.Referral();
        referral.friends = 2;
        referral.rides = 5;
        m_world.info.referrals.put("+15550100200", referral);
        // A one-element array so the lambda can set it.
        boolean[] closed = {false};
        // A bare activity acts as the screen that starts sharing.
        Activity order = Robolectric.buildActivity(Activity.class).setup().get();
        SharingActivity.start(order, SharingActivity.Type.ORDER_FINISH, () -> closed[0] = true);
        SharingActivity sharing = Screens.follow(order, SharingActivity.class);
        // The code arrives from the server, so the checks wait until it is shown.
        Screens.idleUntil(() -> !text(sharing, R.id.code_sharing_code).isEmpty());
        assertEquals("ANN0200", text(sharing, R.id.code_sharing_code));
        assertEquals("Thank you for the ride! Invite your friends", text(sharing, R.id.code_sharing_title));
        assertEquals("2 Friends joined with your code", text(sharing, R.id.line_1_value) + " " + text(sharing, R.id.line_1_label));
        assertEquals("5", text(sharing, R.id.line_2_value));
        assertEquals("7.50 Bonus earned", text(sharing, R.id.line_4_value) + " " + text(sharing, R.id.line_4_label));

        sharing.findViewById(R.id.code_sharing_share).performClick();
        // Sharing starts a chooser; the send intent is carried inside it as EXTRA_INTENT.
        Intent chooser = Screens.nextStarted(sharing);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("ANN0200"));

        sharing.findViewById(R.id.close_screen_img).performClick();
        // Closing finishes the activity and runs the callback given to start.
        assertTrue(sharing.isFinishing() && closed[0]);
    }

    @Test
    public void signedOutUserGetsNoCodeToShare() {
        Activity menu = Robolectric.buildActivity(Activity.class).setup().get();
        // No callback is passed for the menu case.
        SharingActivity.start(menu, SharingActivity.Type.MENU, null);
        SharingActivity sharing = Screens.follow(menu, SharingActivity.class);
        // Waits for the hint that the server's refusal produces.
        Screens.idleUntil(() -> text(sharing, R.id.code_sharing_hint).equals("Not signed in"));
        assertFalse(sharing.findViewById(R.id.code_sharing_share).isEnabled());
    }
}
