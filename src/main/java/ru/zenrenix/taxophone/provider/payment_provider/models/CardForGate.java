package ru.zenrenix.taxophone.provider.payment_provider.models;

/**
 * A card as the bank's gate takes it: a saved card's id, or a new card's number, expiry and
 * holder; an empty one stands for a card not added yet.
 */
public class CardForGate implements PaymentSource {
    private final String m_cardId;
    private final String m_number;
    private final String m_expiry;
    private final String m_holder;

    public CardForGate(String cardId, String number, String expiry, String holder) {
        m_cardId = cardId;
        m_number = number;
        m_expiry = expiry;
        m_holder = holder;
    }

    public String getCardId() {
        return m_cardId;
    }

    public String getNumber() {
        return m_number;
    }

    public String getExpiry() {
        return m_expiry;
    }

    public String getHolder() {
        return m_holder;
    }
}
