package ru.zenrenix.taxophone.provider.payment_provider.models;

import com.google.gson.annotations.SerializedName;

/**
 * What the server answered to a payment: whether it went through, waits or asks the card's
 * authorisation (a code, "amount", or the bank's page, "web_form"), why not, and the balance.
 */
public class PaymentResult {
    @SerializedName("payment_id")
    private String m_paymentId;
    /** "pending", "auth_required", "success" or "failed". */
    @SerializedName("state")
    private String m_state;
    @SerializedName("message")
    private String m_message;
    @SerializedName("auth_type")
    private String m_authType;
    @SerializedName("auth_url")
    private String m_authUrl;
    @SerializedName("balance")
    private String m_balance;

    /**
     * Whether the payment may go on: a started payment that neither failed nor went through.
     */
    public static boolean fromSource(PaymentResult result) {
        return result.isPending();
    }

    public String getPaymentId() {
        return m_paymentId;
    }

    public String getState() {
        return m_state;
    }

    public boolean isPending() {
        return "pending".equals(m_state);
    }

    public boolean isAuthRequired() {
        return "auth_required".equals(m_state);
    }

    public boolean isSuccessful() {
        return "success".equals(m_state);
    }

    public boolean isFailed() {
        return "failed".equals(m_state);
    }

    public String getMessage() {
        return m_message;
    }

    public String getAuthType() {
        return m_authType;
    }

    public String getAuthUrl() {
        return m_authUrl;
    }

    public String getBalance() {
        return m_balance;
    }
}
