package ru.zenrenix.taxophone.utils.animation_utils;

import android.view.View;

/**
 * Helpers for the views' animations.
 */
public class AnimationUtils {

    /**
     * Stops the view's running animations where they are.
     */
    public static void cancelAnimations(View view) {
        view.animate().cancel();
        view.clearAnimation();
    }
}
