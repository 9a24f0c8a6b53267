/*
 * Routes touches on the map to one of two listeners. When interaction is enabled and a
 * TouchListener is set, that listener gets every event, and also a tap for a quick release and a
 * long press. In every other enabled case the plain Listener gets only down, move and up. With
 * interaction disabled, every touch returns false and passes on to the views below.
 */
package ru.zenrenix.taxophone.view.view.map.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * A layer over the map that takes the user's touches and tells them to its listener.
 */
public class MapViewTouchableLayer extends FrameLayout {
    private Listener m_listener;
    private TouchListener m_touchListener;
    /**
     * A copy of the latest event, because the long-click callback receives no event of its own.
     */
    private MotionEvent m_lastEvent;
    private static final long TAP_MILLIS = 200;
    /**
     * Starts false, so no touch is taken until setMapUserInteractionEnabled(true) is called.
     */
    private boolean m_interactionEnabled;

    public interface Listener {
        void onTouchMove(MotionEvent event);

        void onTouchUp(MotionEvent event);

        void onTouchDown(MotionEvent event);
    }

    /**
     * The ride screen's map: it is handed each touch, a long press and a tap.
     */
    public interface TouchListener {
        void onMapTouch(MotionEvent event);

        void onLongPressOnMap(MotionEvent event);

        void sendTapGesture(MotionEvent event);
    }

    public MapViewTouchableLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(Listener listener) {
        m_listener = listener;
    }

    public void setListener(TouchListener listener) {
        m_touchListener = listener;
        // Passing null also removes the long-click handler, so no long press can reach a missing
        // listener.
        setOnLongClickListener(listener == null ? null : v -> {
            if (m_lastEvent != null) {
                m_touchListener.onLongPressOnMap(m_lastEvent);
            }
            return true;
        });
    }

    /**
     * Whether the layer takes touches at all.
     */
    public void setMapUserInteractionEnabled(boolean enabled) {
        m_interactionEnabled = enabled;
    }

    public void setLongPressable(boolean longPressable) {
        setLongClickable(longPressable);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (m_interactionEnabled && m_touchListener != null) {
            // The copy is needed because the system reuses the event object after dispatch.
            m_lastEvent = MotionEvent.obtain(event);
            m_touchListener.onMapTouch(event);
            // A tap is an up within 200 ms of its down. For example, down at 1000 ms and up at
            // 1150 ms gives 150 < 200, so a tap is sent.
            if (event.getActionMasked() == MotionEvent.ACTION_UP && event.getEventTime() - event.getDownTime() < TAP_MILLIS) {
                m_touchListener.sendTapGesture(MotionEvent.obtain(event));
            }
            // Lets the view's own click handling run, which is what fires the long-click handler
            // set in setListener.
            super.onTouchEvent(event);
            return true;
        }
        if (!m_interactionEnabled || m_listener == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                m_listener.onTouchDown(event);
                break;
            case MotionEvent.ACTION_MOVE:
                m_listener.onTouchMove(event);
                break;
            case MotionEvent.ACTION_UP:
                m_listener.onTouchUp(event);
                break;
            default:
                break;
        }
        // Returns true for every action, including those not forwarded, so the layer keeps
        // receiving the rest of the gesture.
        return true;
    }
}
