package addresses;

/**
 * What an address row shows: the pickup, a stop, the destination, a favourite or a suggestion.
 */
public enum AddressDisplayType {
    DEPARTURE,
    STOP,
    ARRIVAL,
    FAVORITE,
    SUGGESTED
}
