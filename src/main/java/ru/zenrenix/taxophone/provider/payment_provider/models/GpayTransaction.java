package ru.zenrenix.taxophone.provider.payment_provider.models;

/**
 * A payment through Google Pay: the token of its payment sheet pays as a card does.
 */
public class GpayTransaction {
    /** The transaction of an order not paid by Google Pay. */
    public static final GpayTransaction EMPTY_TRAN = new GpayTransaction(null);

    private final String m_cardId;

    public GpayTransaction(String cardId) {
        m_cardId = cardId;
    }

    public String getCardId() {
        return m_cardId;
    }
}
