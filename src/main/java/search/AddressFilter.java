package search;

import address.Address;

/**
 * Which found addresses the order form accepts.
 */
public class AddressFilter {

    /**
     * Any address submitted may be taken, a typed text too: whether an incomplete one is kept is
     * the form's choice.
     */
    public static boolean isAllowed(Address address, boolean departure) {
        return address != null;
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
