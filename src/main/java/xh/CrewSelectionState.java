package xh;

/**
 * What the ride screen's content panel shows: the crews to choose from, the auto search, or the
 * created order.
 */
public enum CrewSelectionState {
    SELECTING_AVAILABLE_CREW,
    ORDER_AUTO_SEARCH,
    UPDATING_CREATED_ORDER_STATE
}
