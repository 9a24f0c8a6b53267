package le;

import address.AddressInfo;

/**
 * An address of the order with its place in the route (0: the pickup).
 */
public class AddressEntry {
    private final int m_index;
    private final AddressInfo m_address;

    public AddressEntry(int index, AddressInfo address) {
        m_index = index;
        m_address = address;
    }

    public int getIndex() {
        return m_index;
    }

    public AddressInfo getAddress() {
        return m_address;
    }
}
