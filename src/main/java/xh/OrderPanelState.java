package xh;

/**
 * How far the ride screen's content panel is open: the info line only (collapsed), the crew
 * lists (expanded), the chosen crew (selection), the order's crew and state (status), or full.
 */
public enum OrderPanelState {
    COLLAPSED,
    EXPANDED,
    SELECTION,
    STATUS,
    MAXIMIZED
}
