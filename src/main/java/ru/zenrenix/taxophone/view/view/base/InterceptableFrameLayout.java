package ru.zenrenix.taxophone.view.view.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * A container that, while interceptable, takes the moves of a drag from its children (taps still
 * reach them) and hands them to its own touch listener.
 */
public class InterceptableFrameLayout extends FrameLayout {
    private boolean m_interceptable;

    public InterceptableFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInterceptable(boolean interceptable) {
        m_interceptable = interceptable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return m_interceptable && event.getAction() == MotionEvent.ACTION_MOVE || super.onInterceptTouchEvent(event);
    }
}
