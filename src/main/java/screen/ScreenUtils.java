package screen;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * The device's screen.
 */
public class ScreenUtils {

    /**
     * The screen's shorter side in pixels.
     */
    public static int getSize() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
