package touch;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import xh.OrderPanelAnimator;
import xh.OrderPanelState;

/**
 * The ride screen as an animation of its panels finds it: its containers, the touch (null when
 * none), the order and what the panels may do.
 */
public class ZoneTouchInfo {
    public ViewGroup rootContainer;
    public ViewGroup bottomContainer;
    public ViewGroup mainContainer;
    public ViewGroup mapContainer;
    public View overlayView;
    public View alphaAnimationView;
    /** The view under the panels whose height they keep clear of, null for none. */
    public View bottomView;
    public MotionEvent touchEvent;
    public View contentView;
    public boolean hasOrder;
    public boolean canSelectCrew;
    public boolean canEditOrder;
    public boolean isPreorder;
    public boolean infoVisible;
    public String orderStatus;
    public int bottomOffset;
    public int collapsedHeight;
    public OrderPanelAnimator displayMode;
    public OrderPanelState panelMode;
}
