package eh;

import screen.ScreenUtils;

/**
 * Sizes of the app's views.
 */
public class ViewUtils {

    /** The map's part of the ride screen: the screen's upper half. */
    public static int getMapContainerHeight() {
        return ScreenUtils.getScreenHeight() / 2;
    }
}
