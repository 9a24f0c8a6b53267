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
    /** The ride screen: the search going on around the pickup. */
    RIPPLE_ANIMATION,
    /** The ride screen: the pickup and the free crews near it. */
    DEPARTURE_ADDRESS_WITH_AVAILABLE_CREWS,
    /** The ride screen: the order's crew and the pickup. */
    ORDERED_CREW_AND_DEPARTURE_ADDRESS,
    /** The ride screen: the order's crew and the destination. */
    ORDERED_CREW_AND_ARRIVAL_ADDRESS,
    /** The ride screen: the point chosen to send in the chat. */
    CHAT,
    /** The ride screen: the addresses of the order being edited. */
    ORDER_EDIT,
    /** The free crews near the order form's pickup. */
    MAIN_SCREEN_CREWS
}
