package models;

/**
 * Which address of the order form the main screen goes on choosing.
 */
public enum AddressSelectionMode {
    SELECTING_DEPARTURE_ADDRESS,
    SELECTING_ARRIVAL_ADDRESS
}
