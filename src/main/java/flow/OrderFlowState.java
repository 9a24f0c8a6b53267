package flow;

/**
 * How the ride screen was opened: for a new order, an auto-search order or an order that exists.
 */
public enum OrderFlowState {
    CREATING_NEW_ORDER, CREATING_AUTO_SEARCH_ORDER, RESTORING_EXISTING_ORDER
}
