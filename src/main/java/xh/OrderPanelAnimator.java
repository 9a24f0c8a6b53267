package xh;

/**
 * What the map's markers show.
 */
public enum OrderPanelAnimator {
    /** Where the driver was when the chat sent the location. */
    DRIVER_LOCATION,
    /** The ride's track. */
    ORDERS_HISTORY,
    /** The ride's route on the order's detail screen. */
    ORDERS_HISTORY_DETAIL,
    /** The free crews near the order form's pickup. */
    MAIN_SCREEN_CREWS
}
