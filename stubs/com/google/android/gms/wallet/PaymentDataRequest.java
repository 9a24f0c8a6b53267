package com.google.android.gms.wallet;

/**
 * Stand-in for Google Pay's payment request (see PaymentsClient).
 */
public class PaymentDataRequest {

    public static PaymentDataRequest fromJson(String json) {
        return new PaymentDataRequest();
    }
}
