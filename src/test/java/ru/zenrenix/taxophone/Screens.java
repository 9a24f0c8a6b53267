package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import auth.AuthManager;
import settings.SettingsHolder;
import standin.server.Accounts;

/**
 * Drives the app's screens in tests: waits for the stand-in server's answers and follows the
 * activities that a screen starts.
 */
public class Screens {

    /**
     * Runs the main thread's tasks, its clock going on with real time, until the condition holds,
     * or else until ten seconds have passed on both clocks: the screens' polls run on the main
     * thread's, the server's answers on the machine's, which a loaded machine slows.
     */
    public static void idleUntil(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 10_000, step = 0; System.currentTimeMillis() < end || step < 1000; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    /**
     * The next activity that the screen starts; null when it starts none within ten seconds.
     */
    public static Intent nextStarted(Activity from) {
        try {
            idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        } catch (AssertionError timedOut) {
            return null;
        }
        Intent next = shadowOf(from).getNextStartedActivity();
        // The system's dialog that asks for a permission is no screen of the app.
        return PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction()) ? nextStarted(from) : next;
    }

    /**
     * Opens the activity that the screen starts next, which must be of the given type.
     */
    public static <T extends Activity> T follow(Activity from, Class<T> type) {
        Intent next = nextStarted(from);
        assertNotNull("no activity started", next);
        assertEquals(type.getName(), next.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    public static void clickItem(RecyclerView list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Chooses the default city, which one company serves, so that the start reaches the main
     * screen.
     */
    public static void chooseCity() {
        SettingsHolder settings = SettingsHolder.getInstance();
        settings.loadSettings().blockingAwait();
        settings.applyCity(settings.getDefaultCity());
        settings.persist();
    }

    /**
     * Signs in as Ann with the code that the server made for the phone.
     */
    public static void signIn(Accounts accounts, String phone) {
        AuthManager auth = AuthManager.getInstance();
        auth.requestCode(phone).blockingAwait();
        auth.signIn(accounts.smsCode(phone), "Ann", "").blockingAwait();
    }

    /**
     * Grants the location permissions and puts the device at the point.
     */
    public static void placeDevice(double latitude, double longitude) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }
}
