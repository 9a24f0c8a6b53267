package panel;

/**
 * Which address of the order form the panel edits.
 */
public enum OrderPanelCallback {
    DEPARTURE,
    ARRIVAL,
    DEPARTURE_ENTRANCE_IN_FOCUS
}
