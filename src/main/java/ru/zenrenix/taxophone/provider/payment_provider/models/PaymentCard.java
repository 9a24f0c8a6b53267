/*
 * Holds a saved card's id and display title, either read by Gson or built directly; the card
 * network is told only from the title's prefix.
 */
package ru.zenrenix.taxophone.provider.payment_provider.models;

import com.google.gson.annotations.SerializedName;

/**
 * A card that the user saved for payments.
 */
public class PaymentCard implements PaymentSource {
    @SerializedName("id")
    private final String m_id;
    @SerializedName("title")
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

    /**
     * The prefix match is case-sensitive, so a title starting "VISA" is not a Visa here.
     */
    public boolean isVisa() {
        return m_title.startsWith("Visa");
    }

    public boolean isMasterCard() {
        return m_title.startsWith("Mastercard");
    }
}
