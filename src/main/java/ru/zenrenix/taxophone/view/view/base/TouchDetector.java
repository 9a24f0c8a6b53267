package ru.zenrenix.taxophone.view.view.base;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Tells the direction of a vertical drag once the finger has moved past the touch slop.
 */
public abstract class TouchDetector {

    /** The direction of the drag. */
    public enum TouchDirection { NOT_DETECTED, UP, DOWN }

    private final int m_slop;
    private float m_startY;
    private boolean m_detected;

    public TouchDetector(Context context) {
        m_slop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public abstract void onDirectionDetected(TouchDirection direction);

    public void onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            m_startY = event.getRawY();
            m_detected = false;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE && !m_detected
                && Math.abs(event.getRawY() - m_startY) > m_slop) {
            m_detected = true;
            onDirectionDetected(event.getRawY() < m_startY ? TouchDirection.UP : TouchDirection.DOWN);
        }
    }
}
