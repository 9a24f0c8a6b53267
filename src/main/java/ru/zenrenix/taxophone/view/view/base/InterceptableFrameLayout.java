package ru.zenrenix.taxophone.view.view.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * A container that, while interceptable, takes the moves of a vertical drag from its children once
 * they pass the touch slop (taps and sideways swipes still reach them) and hands them to its own
 * touch listener.
 */
public class InterceptableFrameLayout extends FrameLayout {
    private final int m_slop;
    private boolean m_interceptable;
    private float m_downY;

    public InterceptableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_slop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setInterceptable(boolean interceptable) {
        m_interceptable = interceptable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            m_downY = event.getY();
        }
        return m_interceptable && event.getAction() == MotionEvent.ACTION_MOVE && Math.abs(event.getY() - m_downY) > m_slop
                || super.onInterceptTouchEvent(event);
    }
}
