package com.google.android.gms.wallet;

/**
 * Stand-in for Google Pay's readiness request (see PaymentsClient).
 */
public class IsReadyToPayRequest {

    public static IsReadyToPayRequest fromJson(String json) {
        return new IsReadyToPayRequest();
    }
}
