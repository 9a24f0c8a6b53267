package ru.zenrenix.taxophone.provider.payment_provider.models;

import com.google.gson.annotations.SerializedName;

/**
 * A payment beside the order's, such as tips: its state, and the bank's confirmation it waits for.
 */
public class BaseTransaction {
    public enum Status {
        @SerializedName("pending") PENDING,
        @SerializedName("waiting_confirm") WAITING_CONFIRM,
        @SerializedName("success") SUCCESS,
        @SerializedName("failed") FAILED,
        @SerializedName("cancelled") CANCELLED
    }

    @SerializedName("payment_id")
    private String m_paymentId;
    @SerializedName("status")
    private Status m_status;
    @SerializedName("confirmation")
    private String m_confirmation;
    @SerializedName("confirmation_path")
    private String m_confirmationPath;

    public String getPaymentId() {
        return m_paymentId;
    }

    public Status getStatus() {
        return m_status;
    }

    public String getConfirmation() {
        return m_confirmation;
    }

    /**
     * The address of the bank's page that confirms the payment.
     */
    public String getConfirmationPath() {
        return m_confirmationPath;
    }
}
