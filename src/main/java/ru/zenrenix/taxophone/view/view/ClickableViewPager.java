/*
 * Reports single taps on a pager to a listener while leaving swipes to the pager. Each touch that
 * reaches the pager's interception passes through a gesture detector first, and the detector calls
 * the listener once it has confirmed a single tap.
 */
package ru.zenrenix.taxophone.view.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A pager that tells a tap on its page apart from a swipe.
 */
public class ClickableViewPager extends ViewPager {
    private OnViewPagerClickListener m_listener;
    private final GestureDetector m_tapDetector;

    public interface OnViewPagerClickListener {
        void onViewPagerClick(ViewPager pager);
    }

    public ClickableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        // onSingleTapConfirmed fires only after the double-tap wait passes with no second tap, so
        // a double tap is not reported.
        m_tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (m_listener != null) {
                    m_listener.onViewPagerClick(ClickableViewPager.this);
                }
                return true;
            }
        });
    }

    public void setOnViewPagerClickListener(OnViewPagerClickListener listener) {
        m_listener = listener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        m_tapDetector.onTouchEvent(event);
        // The detector only watches; the pager's own interception decides, so swiping and the
        // pages' touch handling work as before.
        return super.onInterceptTouchEvent(event);
    }
}
