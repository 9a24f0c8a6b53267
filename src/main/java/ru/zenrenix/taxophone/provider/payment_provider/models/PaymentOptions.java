package ru.zenrenix.taxophone.provider.payment_provider.models;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;

/**
 * How the user pays: the card that Google Pay last paid with; for a live order, how its cost is
 * split between bonuses, cash, card and a client's account (cashless), with the card's fee.
 */
public class PaymentOptions {
    private transient GpayCardInfo m_gpayCardInfo;

    @SerializedName("bonus")
    private double bonusAmount;

    @SerializedName("cash")
    private double cashAmount;

    @SerializedName("cashless")
    private double cashlessAmount;

    @SerializedName("card")
    private double cardAmount;

    @SerializedName("commission")
    private double commissionAmount;

    /** Paid by a QR code that the driver shows. */
    @SerializedName("qr")
    private boolean qrPayment;

    /**
     * The card that Google Pay paid with, as its payment data tells it.
     */
    public static class GpayCardInfo {
        private final String m_network;
        private final String m_details;

        public GpayCardInfo(String network, String details) {
            m_network = network;
            m_details = details;
        }

        /**
         * The card of Google Pay's payment data (its JSON).
         */
        public static GpayCardInfo fromJson(String paymentData) {
            JsonObject info = JsonParser.parseString(paymentData).getAsJsonObject()
                    .getAsJsonObject("paymentMethodData").getAsJsonObject("info");
            return new GpayCardInfo(info.get("cardNetwork").getAsString(), info.get("cardDetails").getAsString());
        }

        /**
         * The network and the card number's last digits, such as VISA •••• 1234.
         */
        public String getTitle() {
            return m_network + " •••• " + m_details;
        }
    }

    public GpayCardInfo getGpayCardInfo() {
        return m_gpayCardInfo;
    }

    public void setGpayCardInfo(GpayCardInfo gpayCardInfo) {
        m_gpayCardInfo = gpayCardInfo;
    }

    public double getBonusAmount() {
        return bonusAmount;
    }

    public double getCashAmount() {
        return cashAmount;
    }

    public double getCashlessAmount() {
        return cashlessAmount;
    }

    public double getCardAmount() {
        return cardAmount;
    }

    public double getCommissionAmount() {
        return commissionAmount;
    }

    /**
     * Part of the cost by card, part in cash.
     */
    public boolean isMixedPayment() {
        return cardAmount > 0 && cashAmount > 0;
    }

    public boolean isQrPayment() {
        return qrPayment;
    }
}
