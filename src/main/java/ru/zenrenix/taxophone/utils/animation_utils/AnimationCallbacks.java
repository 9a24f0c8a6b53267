package ru.zenrenix.taxophone.utils.animation_utils;

/**
 * Callbacks of the order form's panel animations.
 */
public class AnimationCallbacks {

    /** Runs once an animation has ended. */
    public interface Callback {
        void onAnimationEnd();
    }
}
