package com.google.android.gms.wallet;

/**
 * Stand-in for Google Pay's constants (see PaymentsClient).
 */
public final class WalletConstants {
    public static final int ENVIRONMENT_TEST = 3;
}
