package search;

import address.Address;

/**
 * Which found addresses the order form accepts.
 */
public class AddressFilter {

    /**
     * Any address may be the destination; the pickup needs a street, house or point, not free
     * text from another provider.
     */
    public static boolean isAllowed(Address address, boolean departure) {
        return address != null && (!departure || address.getTitle().isEmpty() || address.getKind() != null
                || address.getLatitude() != null);
    }

    /**
     * A pickup must be a place a car can come to: a house or a point, not a whole street; when
     * strict, the destination too.
     */
    public static boolean isFullyAllowed(Address address, boolean departure, boolean strict) {
        if (!isAllowed(address, departure)) {
            return false;
        }
        return !(departure || strict) || address.getKind() != Address.Kind.STREET;
    }
}
