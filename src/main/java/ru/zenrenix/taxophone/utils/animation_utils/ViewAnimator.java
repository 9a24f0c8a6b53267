package ru.zenrenix.taxophone.utils.animation_utils;

import android.view.View;

/**
 * The address fields' swap: each slides to the other's place and back, and the action runs
 * in between, when the contents change places.
 */
public class ViewAnimator {
    private static final int DURATION = 150;

    public void animateSwap(View first, View second, Runnable onSwapped) {
        float distance = second.getY() - first.getY();
        first.animate().translationY(distance).setDuration(DURATION);
        second.animate().translationY(-distance).setDuration(DURATION).withEndAction(() -> {
            first.setTranslationY(0);
            second.setTranslationY(0);
            onSwapped.run();
        });
    }
}
