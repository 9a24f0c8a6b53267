package com.google.android.gms.wallet;

import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Google Pay (billing; play-services-wallet is not served here). It answers that
 * Google Pay is not ready, and its payment sheet (see AutoResolveHelper) is an intent that
 * nothing answers: only a test's own calls, setReadyToPay and answering that intent with
 * PaymentData, make it ready and pay.
 */
public class PaymentsClient {
    /** The action of the payment sheet's intent. */
    public static final String ACTION_PAYMENT_SHEET = "standin.gpay.PAYMENT_SHEET";

    private static boolean s_ready;

    PaymentsClient() {
    }

    /**
     * For tests only: whether Google Pay answers that it is ready.
     */
    public static void setReadyToPay(boolean ready) {
        s_ready = ready;
    }

    public Task<Boolean> isReadyToPay(IsReadyToPayRequest request) {
        return new Task<>(s_ready, null);
    }

    /**
     * No payment without the sheet, which AutoResolveHelper opens.
     */
    public Task<PaymentData> loadPaymentData(PaymentDataRequest request) {
        return new Task<>(null, new IllegalStateException("The payment sheet must be shown"));
    }
}
