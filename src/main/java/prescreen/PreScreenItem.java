package prescreen;

/**
 * An item of the pre-screen: the two main choices, or one that puts its value on the order.
 */
public enum PreScreenItem {
    PRIMARY(null),
    SECONDARY(null);

    private final String m_value;

    PreScreenItem(String value) {
        m_value = value;
    }

    public String getValue() {
        return m_value;
    }
}
