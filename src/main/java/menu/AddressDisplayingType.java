package menu;

/**
 * The address of the form being picked: the pickup or the destination.
 */
public enum AddressDisplayingType {
    SELECTING_DEPARTURE_ADDRESS,
    SELECTING_ARRIVAL_ADDRESS
}
