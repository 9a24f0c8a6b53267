package errors;

/**
 * An error of the order that its screen tells the user of.
 */
public class OrderError {
    private final String m_message;

    public OrderError(String message) {
        m_message = message;
    }

    public String getMessage() {
        return m_message;
    }
}
