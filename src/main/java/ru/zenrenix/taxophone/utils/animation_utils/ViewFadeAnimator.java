package ru.zenrenix.taxophone.utils.animation_utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * Shows or hides a view by fading it.
 */
public class ViewFadeAnimator {
    private static final int DURATION = 200;

    /**
     * Fades the view in (made visible first) or out (gone at the end); then runs the action, if
     * any.
     */
    public static void fade(View view, boolean show, Runnable onEnd) {
        view.animate().cancel();
        if (show) {
            view.setAlpha(0f);
            view.setVisibility(View.VISIBLE);
        }
        view.animate().alpha(show ? 1f : 0f).setDuration(DURATION).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(show ? View.VISIBLE : View.GONE);
                view.setAlpha(1f);
                if (onEnd != null) {
                    onEnd.run();
                }
            }
        });
    }
}
