package ru.zenrenix.taxophone.utils.animation_utils;

import android.view.MotionEvent;
import android.view.View;

import ru.zenrenix.taxophone.view.view.OrderSlidingPanel;
import touch.ZoneTouchInfo;

/**
 * Moves the ride screen's order panel: it follows the finger up and down, and settles at the top
 * (open) or at the bottom (its collapsed height); the panel's transitions open or close it.
 */
public class MapTouchMover {

    /** Where the panel settles. */
    public enum Position { TOP, BOTTOM }

    /** Where the panel stands. */
    public enum Side { TOP, BOTTOM }

    private View m_panel;
    private Side m_side = Side.BOTTOM;
    private float m_startY;
    private float m_startTranslation;
    private ZoneTouchInfo m_zone;

    /** The panel that moves. */
    public void attach(View panel) {
        m_panel = panel;
    }

    public Side getSide() {
        return m_side;
    }

    /** How far the view is slid down from its place. */
    public int getSlideOffset(View view) {
        return (int) view.getTranslationY();
    }

    public void cancel(View view) {
        view.animate().cancel();
    }

    /**
     * Follows the touch: the panel moves with the finger and settles on release; opening tells the
     * listener that the panel expanded.
     */
    public void move(ZoneTouchInfo zone, OrderSlidingPanel.PanelListener listener) {
        MotionEvent event = zone.touchEvent;
        View panel = zone.mainContainer;
        if (event == null || panel == null) {
            return;
        }
        m_panel = panel;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                m_startY = event.getRawY();
                m_startTranslation = panel.getTranslationY();
                break;
            case MotionEvent.ACTION_MOVE:
                panel.setTranslationY(Math.max(0, m_startTranslation + event.getRawY() - m_startY));
                break;
            default:
                moveTo(panel.getTranslationY() < collapsedOffset(zone) / 2f ? Position.TOP : Position.BOTTOM, zone);
                if (m_side == Side.TOP) {
                    listener.restorePanelsAfterTransition();
                }
                break;
        }
    }

    public void moveTo(Position position) {
        moveTo(position, m_zone);
    }

    private void moveTo(Position position, ZoneTouchInfo zone) {
        m_zone = zone != null ? zone : m_zone;
        if (m_panel != null) {
            m_panel.setTranslationY(position == Position.TOP ? 0 : zone != null ? collapsedOffset(zone) : m_panel.getTranslationY());
        }
        m_side = position == Position.TOP ? Side.TOP : Side.BOTTOM;
    }

    private static int collapsedOffset(ZoneTouchInfo zone) {
        return Math.max(0, zone.mainContainer.getHeight() - zone.collapsedHeight);
    }

    /** Opens the panel, then runs the callback. */
    public void animateOpen(ZoneTouchInfo zone, AnimationCallbacks.Callback callback) {
        attach(zone.mainContainer);
        moveTo(Position.TOP, zone);
        callback.onAnimationEnd();
    }

    /** Closes the panel to its collapsed height, then runs the callback. */
    public void animateClose(ZoneTouchInfo zone, AnimationCallbacks.Callback callback) {
        attach(zone.mainContainer);
        moveTo(Position.BOTTOM, zone);
        callback.onAnimationEnd();
    }
}
