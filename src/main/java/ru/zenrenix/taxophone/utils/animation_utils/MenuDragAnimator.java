package ru.zenrenix.taxophone.utils.animation_utils;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.view.view.main_menu.MainMenuView;
import touch_events.TouchEventData;

/**
 * Moves the order form's main container between its positions: the height that each position
 * gives it, the drag by the user's finger and the states that the form animates to.
 */
public class MenuDragAnimator extends BaseDragAnimator {
    private final MainMenuView m_menu;
    private View m_draggedView;
    private int m_mainScreenHeight;
    private int m_expandedHeight;
    private float m_lastY = -1;

    public MenuDragAnimator(MainMenuView menu) {
        m_menu = menu;
    }

    /**
     * Moves to the state; what runs after it is given to thenRun.
     */
    public MenuDragAnimator animateToState(State state) {
        setState(state);
        if (m_draggedView != null) {
            applyTo(m_draggedView);
        }
        return this;
    }

    public void thenRun(AnimationCallbacks.Callback callback) {
        m_menu.post(callback::onAnimationEnd);
    }

    /**
     * Gives the container the height of the current position; one not measured yet wraps it.
     */
    public void applyTo(View container) {
        m_draggedView = container;
        ViewGroup.LayoutParams params = container.getLayoutParams();
        if (params == null) {
            return;
        }
        // Lowered to the map, the combo's panel keeps only its addresses' row over it
        View addresses = container.findViewById(R.id.addresses_row);
        if (getPosition() == Position.TOP_POSITION && m_expandedHeight > 0) {
            params.height = m_expandedHeight;
        } else if (getPosition() == Position.BOTTOM_POSITION && addresses != null && addresses.getHeight() > 0) {
            params.height = addresses.getHeight();
        } else {
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        container.setLayoutParams(params);
    }

    public void moveTo(Position position) {
        setPosition(position);
        if (m_draggedView != null) {
            applyTo(m_draggedView);
        }
    }

    public void cancel() {
        if (m_draggedView != null) {
            m_draggedView.animate().cancel();
        }
    }

    public View getDraggedView() {
        return m_draggedView;
    }

    public int getMinHeight() {
        return m_mainScreenHeight;
    }

    public void setMainScreenHeight(int height) {
        m_mainScreenHeight = height;
    }

    public void setExpandedHeight(int height) {
        m_expandedHeight = height;
    }

    /**
     * Follows the finger: the container grows as it moves up and shrinks as it moves down.
     */
    public void handleTouch(TouchEventData data, MainMenuView menu) {
        MotionEvent event = data.motionEvent;
        if (m_draggedView == null || event.getAction() != MotionEvent.ACTION_MOVE) {
            m_lastY = event.getRawY();
            return;
        }
        ViewGroup.LayoutParams params = m_draggedView.getLayoutParams();
        int height = params.height > 0 ? params.height : m_draggedView.getHeight();
        params.height = Math.max(getMinHeight(), height + (int) (m_lastY - event.getRawY()));
        m_lastY = event.getRawY();
        m_draggedView.setLayoutParams(params);
    }

    /**
     * Ends a drag at the nearer of the main and the top positions.
     */
    public void stopDrag(View container) {
        m_lastY = -1;
        int height = container.getLayoutParams() != null ? container.getLayoutParams().height : 0;
        if (height > 0 && m_expandedHeight > 0) {
            setPosition(height > m_expandedHeight / 2 ? Position.TOP_POSITION : Position.MAIN_POSITION);
            applyTo(container);
        }
    }

    /**
     * Brings the two views in, then runs the callback.
     */
    public void slideIn(View bottomView, View mainView, AnimationCallbacks.Callback callback) {
        bottomView.setAlpha(1f);
        if (mainView != null) {
            mainView.setAlpha(1f);
        }
        callback.onAnimationEnd();
    }
}
