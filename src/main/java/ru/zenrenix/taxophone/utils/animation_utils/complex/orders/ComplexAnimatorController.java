package ru.zenrenix.taxophone.utils.animation_utils.complex.orders;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayDeque;
import java.util.Queue;

import animation.PanelAnimation;
import touch.ZoneTouchInfo;

/**
 * Builds the steps of the ride screen's panel transitions, which CrewPanelMarkers plays: a
 * prepare queue that clears the screen for the transition, and the transition's own queue that
 * shows or hides the panel it moves, between the actions given.
 */
public class ComplexAnimatorController {

    /** The transitions of the ride screen's panels. */
    public enum Animation {
        SELECT, EXPAND, STATUS, COLLAPSE, COLLAPSE_BOTTOM_BLOCK, EXPAND_BOTTOM_BLOCK, CHAT_EXPAND, CANCEL_EXPAND,
        ACCELERATE_EXPAND, ACCELERATE_SEMI_EXPAND, ACCELERATE_COLLAPSE;

        boolean hides() {
            return this == COLLAPSE || this == COLLAPSE_BOTTOM_BLOCK || this == ACCELERATE_COLLAPSE;
        }
    }

    private ViewGroup m_rootView;

    public void setRootView(ViewGroup rootView) {
        m_rootView = rootView;
    }

    public Queue<PanelAnimation> emptyQueue() {
        return new ArrayDeque<>();
    }

    /**
     * Hides the overlay when asked, then runs the action given (null for none).
     */
    public Queue<PanelAnimation> buildPrepareQueue(ZoneTouchInfo zone, boolean hideOverlay, Runnable action) {
        Queue<PanelAnimation> queue = emptyQueue();
        if (hideOverlay && zone.overlayView != null) {
            queue.add(new PanelAnimation(() -> zone.overlayView.setVisibility(View.GONE)));
        }
        if (action != null) {
            queue.add(new PanelAnimation(action));
        }
        return queue;
    }

    /**
     * The transition: the first action, the panel that it moves shown or hidden, then the rest.
     */
    public Queue<PanelAnimation> buildAnimationQueue(ZoneTouchInfo zone, Animation animation, Runnable... actions) {
        Queue<PanelAnimation> queue = emptyQueue();
        if (actions.length > 0 && actions[0] != null) {
            queue.add(new PanelAnimation(actions[0]));
        }
        View panel = zone.alphaAnimationView;
        if (panel != null) {
            queue.add(new PanelAnimation(() -> {
                panel.setAlpha(1f);
                panel.setVisibility(animation.hides() ? View.GONE : View.VISIBLE);
            }));
        }
        for (int i = 1; i < actions.length; i++) {
            if (actions[i] != null) {
                queue.add(new PanelAnimation(actions[i]));
            }
        }
        if (m_rootView != null) {
            queue.add(new PanelAnimation(m_rootView::requestLayout));
        }
        return queue;
    }
}
