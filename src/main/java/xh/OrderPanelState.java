package xh;

/**
 * The height the ride screen's content panel stands at.
 */
public enum OrderPanelState {
    COLLAPSED, STATUS, SELECTION, EXPANDED, MAXIMIZED
}
