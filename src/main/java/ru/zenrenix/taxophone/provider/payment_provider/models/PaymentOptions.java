package ru.zenrenix.taxophone.provider.payment_provider.models;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * How the user pays: for now the card that Google Pay last paid with.
 */
public class PaymentOptions {
    private GpayCardInfo m_gpayCardInfo;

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
}
