package ru.zenrenix.taxophone.provider.payment_provider.models;

/**
 * A payment through Google Pay: the token of its payment sheet pays as a card does.
 */
public class GpayTransaction {
    private final String m_cardId;

    public GpayTransaction(String cardId) {
        m_cardId = cardId;
    }

    public String getCardId() {
        return m_cardId;
    }
}
