package ru.zenrenix.taxophone.provider.payment_provider.models;

/**
 * What the server answered to a payment: whether it went through, why not, and the balance.
 */
public class PaymentResult {
    private final String m_state;
    private final String m_message;

    public PaymentResult(String state, String message) {
        m_state = state;
        m_message = message;
    }

    public boolean isSuccessful() {
        return "success".equals(m_state);
    }

    public String getMessage() {
        return m_message;
    }
}
