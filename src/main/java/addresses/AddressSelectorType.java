package addresses;

/**
 * Where the special transport's address is picked from.
 */
public enum AddressSelectorType { SEARCH, MAP }
