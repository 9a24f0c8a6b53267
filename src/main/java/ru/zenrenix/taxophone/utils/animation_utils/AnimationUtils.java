package ru.zenrenix.taxophone.utils.animation_utils;

import android.transition.TransitionManager;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Helpers for the views' animations and the order form's size changes.
 */
public class AnimationUtils {

    /**
     * Stops the view's running animations where they are.
     */
    public static void cancelAnimations(View view) {
        view.animate().cancel();
        view.clearAnimation();
    }

    /**
     * The height that the view's parent offers it.
     */
    public static int getAvailableHeight(View view) {
        View parent = (View) view.getParent();
        return parent != null ? parent.getHeight() : 0;
    }

    /**
     * Sets the view's height (0 folds it, WRAP_CONTENT unfolds it), animated within the root when
     * asked.
     */
    public static void animateHeight(ViewGroup root, View view, int height, boolean animate) {
        if (animate) {
            TransitionManager.beginDelayedTransition(root);
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = height;
        view.setLayoutParams(params);
    }

    /**
     * The width that the list's items take together.
     */
    public static int getContentWidth(RecyclerView list) {
        return list.computeHorizontalScrollRange();
    }

    /**
     * Fades the view in.
     */
    public static void animateView(View view) {
        view.setAlpha(0f);
        view.animate().alpha(1f).setDuration(250);
    }

    /**
     * The view's height; 0 while it is gone.
     */
    public static int getViewHeight(View view) {
        return view.getVisibility() == View.GONE ? 0 : view.getHeight();
    }
}
