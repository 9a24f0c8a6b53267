package com.google.android.gms.wallet;

import android.content.Context;

/**
 * Stand-in for Google Pay's entry point (see PaymentsClient).
 */
public class Wallet {

    public static PaymentsClient getPaymentsClient(Context context, WalletOptions options) {
        return new PaymentsClient();
    }

    public static final class WalletOptions {
        private WalletOptions() {
        }

        public static final class Builder {
            /**
             * This stub ignores the environment, unlike Google Pay's builder, which keeps it for
             * the client it makes.
             */
            public Builder setEnvironment(int environment) {
                return this;
            }

            public WalletOptions build() {
                return new WalletOptions();
            }
        }
    }
}
