package screen;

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

    private static DisplayMetrics metrics() {
        return TaxophoneApplication.instance().getResources().getDisplayMetrics();
    }
}
