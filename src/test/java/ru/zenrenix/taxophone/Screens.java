package ru.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Drives the app's screens in tests: waits for the stand-in server's answers and follows the
 * activities that a screen starts.
 */
public class Screens {

    /**
     * Runs the main thread's tasks, its clock going on with real time, until the condition holds,
     * for at most ten seconds.
     */
    public static void idleUntil(BooleanSupplier condition) {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; ) {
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
        return shadowOf(from).getNextStartedActivity();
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
}
