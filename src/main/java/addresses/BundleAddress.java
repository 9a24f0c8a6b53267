package addresses;

import address.AddressInfo;

/**
 * The pickup of one order of a work of special transport.
 */
public class BundleAddress {
    private final long m_orderId;
    private final AddressInfo m_address;

    public BundleAddress(long orderId, AddressInfo address) {
        m_orderId = orderId;
        m_address = address;
    }

    public long getOrderId() {
        return m_orderId;
    }

    public AddressInfo getAddress() {
        return m_address;
    }
}
