package ru.zenrenix.taxophone.utils.animation_utils;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.PorterDuff;
import android.transition.TransitionManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.function.IntConsumer;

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

    /**
     * Animates the layout changes that follow within the view group.
     */
    public static void transition(ViewGroup root) {
        TransitionManager.beginDelayedTransition(root);
    }

    /**
     * Shakes the view sideways by the offset and back.
     */
    public static void shake(View view, int offset) {
        view.animate().cancel();
        view.setTranslationX(offset);
        view.animate().translationX(0).setDuration(250);
    }

    /**
     * A skeleton's image: its shape filled with the colour it is given; null for no view.
     */
    public static IntConsumer toImagePlaceholder(ImageView view) {
        return view == null ? null : color -> view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * A skeleton's line of text: a bar of the colour it is given; null for no view.
     */
    public static IntConsumer toTextPlaceholder(TextView view) {
        return view == null ? null : color -> {
            view.setBackgroundColor(color);
            view.setTextColor(color);
        };
    }

    /**
     * Colours a skeleton's part with the colour resource; a null part is skipped.
     */
    public static void setPlaceholderColor(Context context, IntConsumer placeholder, int colorId) {
        if (placeholder != null) {
            placeholder.accept(ContextCompat.getColor(context, colorId));
        }
    }

    /** Sets the view's height at once. */
    public static void animateHeight(View view, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.height = height;
        view.setLayoutParams(params);
    }

    /** The height of the view that shows. */
    public static int getVisibleHeight(View view) {
        return view.getVisibility() == View.VISIBLE ? view.getHeight() : 0;
    }

    /** Slides the view down by the offset from its place (0 puts it back). */
    public static void slide(View view, int offset) {
        view.setTranslationY(offset);
    }

    public static void animateAlpha(View view, float alpha) {
        view.animate().alpha(alpha);
    }

    public static void animateBackgroundColor(View view, int from, int to) {
        ValueAnimator animator = ValueAnimator.ofArgb(from, to);
        animator.addUpdateListener(a -> view.setBackgroundColor((int) a.getAnimatedValue()));
        animator.start();
    }

    public static void animateTextColor(TextView view, int from, int to) {
        ValueAnimator animator = ValueAnimator.ofArgb(from, to);
        animator.addUpdateListener(a -> view.setTextColor((int) a.getAnimatedValue()));
        animator.start();
    }
}
