package ru.zenrenix.taxophone.utils.animation_utils;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Outline;
import android.graphics.PorterDuff;
import android.transition.TransitionManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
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

    /** The height of the view that shows. */
    public static int getVisibleHeight(View view) {
        return view.getVisibility() == View.VISIBLE ? view.getHeight() : 0;
    }

    /** Slides the view down by the offset from its place (0 puts it back). */
    public static void slide(View view, int offset) {
        view.setTranslationY(offset);
    }

    /**
     * Animates the view's height to the one given.
     */
    public static void animateHeight(View view, int height) {
        ValueAnimator animator = ValueAnimator.ofInt(Math.max(view.getHeight(), 0), height);
        animator.addUpdateListener(update -> {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.height = (int) update.getAnimatedValue();
            view.setLayoutParams(params);
        });
        animator.start();
    }

    /**
     * Ends what an animation left on the view: it stands in place, fully shown, unfolded if
     * collapsed.
     */
    public static void clearAnimation(View view) {
        cancelAnimations(view);
        view.setAlpha(1f);
        view.setTranslationY(0f);
        if (view.getLayoutParams() != null && view.getLayoutParams().height == 0) {
            animateHeight((ViewGroup) view.getParent(), view, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        }
    }

    /**
     * Hides the view at once.
     */
    public static void hide(View view) {
        cancelAnimations(view);
        view.setVisibility(View.GONE);
    }

    /**
     * Folds the view to no height, animated.
     */
    public static void collapse(View view) {
        animateHeight(view, 0);
    }

    /**
     * The height that the view wants within its parent's width.
     */
    public static int measureHeight(View view) {
        int width = view.getParent() != null ? ((View) view.getParent()).getWidth() : 0;
        view.measure(width > 0 ? View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY) : 0, 0);
        return view.getMeasuredHeight();
    }

    /**
     * The view's height with its vertical margins.
     */
    public static int getFullHeight(View view) {
        int height = getViewHeight(view);
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            height += params.topMargin + params.bottomMargin;
        }
        return height;
    }

    /**
     * Shows the view, fading it in.
     */
    public static void animateIn(View view) {
        view.setVisibility(View.VISIBLE);
        fadeIn(view);
    }

    /**
     * Fades the view out, then hides it.
     */
    public static void animateOut(View view) {
        view.animate().alpha(0f).setDuration(150).withEndAction(() -> view.setVisibility(View.GONE));
    }

    /**
     * Fades the view in from where its alpha stands.
     */
    public static void fadeIn(View view) {
        view.animate().alpha(1f).setDuration(150);
    }

    /**
     * Rounds the view's top corners by the radius.
     */
    public static void roundCorners(View view, int radius) {
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View target, Outline outline) {
                outline.setRoundRect(0, 0, target.getWidth(), target.getHeight() + radius, radius);
            }
        });
        view.setClipToOutline(true);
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
