package screen;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * The device's screen: its size in pixels.
 */
public class ScreenUtils {

    public static int getScreenWidth() {
        return metrics().widthPixels;
    }

    public static int getScreenHeight() {
        return metrics().heightPixels;
    }

    /**
     * The screen's shorter side in pixels.
     */
    public static int getSize() {
        return Math.min(metrics().widthPixels, metrics().heightPixels);
    }

    /**
     * True below 640dp of height, where the order form's views tighten.
     */
    public static boolean isSmallScreen() {
        return metrics().heightPixels / metrics().density < 640;
    }

    public static int dpToPx(int dp) {
        return Math.round(dp * metrics().density);
    }

    /**
     * The height of the system's status bar, as the platform sizes it.
     */
    public static int getStatusBarHeight() {
        Resources resources = TaxophoneApplication.instance().getResources();
        int id = resources.getIdentifier("status_bar_height", "dimen", "android");
        return id != 0 ? resources.getDimensionPixelSize(id) : 0;
    }

    private static DisplayMetrics metrics() {
        return TaxophoneApplication.instance().getResources().getDisplayMetrics();
    }
}
