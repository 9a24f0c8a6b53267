package com.google.android.gms.wallet;

import android.content.Intent;

/**
 * Stand-in for what Google Pay's sheet answers (see PaymentsClient): the payment's JSON, in the
 * extra EXTRA_PAYMENT_DATA of the answer that a test gives.
 */
public class PaymentData {
    public static final String EXTRA_PAYMENT_DATA = "payment_data";

    private final String m_json;

    private PaymentData(String json) {
        m_json = json;
    }

    /**
     * The answer's payment; null when it holds none.
     */
    public static PaymentData getFromIntent(Intent data) {
        String json = data != null ? data.getStringExtra(EXTRA_PAYMENT_DATA) : null;
        return json != null ? new PaymentData(json) : null;
    }

    public String toJson() {
        return m_json;
    }
}
