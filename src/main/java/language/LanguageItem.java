package language;

/**
 * A language that the app can show its texts in: the device's own (SYSTEM), the service's
 * default one (DEFAULT), or another that the service offers.
 */
public class LanguageItem {
    public enum Type {
        SYSTEM,
        DEFAULT,
        OTHER
    }

    private final String m_code;
    private final Type m_type;

    public LanguageItem(String code, Type type) {
        m_code = code;
        m_type = type;
    }

    /**
     * The language's ISO 639 code, such as "de".
     */
    public String getCode() {
        return m_code;
    }

    public Type getType() {
        return m_type;
    }
}
