package ru.zenrenix.taxophone.provider.payment_provider.models;

/**
 * A card that the user saved for payments.
 */
public class PaymentCard {
    private final String m_id;
    private final String m_title;

    public PaymentCard(String id, String title) {
        m_id = id;
        m_title = title;
    }

    public String getId() {
        return m_id;
    }

    public String getTitle() {
        return m_title;
    }
}
