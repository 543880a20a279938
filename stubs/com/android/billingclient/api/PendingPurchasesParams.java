/*
 * Stand-in for the Google Play Billing Library 8.0 (com.android.billingclient:billing), which binds
 * to the Play Store app that no machine here has: only the members that the billing plugin calls,
 * answered by PlayStore in this folder.
 */
package com.android.billingclient.api;

public final class PendingPurchasesParams {
    private PendingPurchasesParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private Builder() {
        }

        /**
         * Records nothing, so build() gives the same params whether or not this was called, unlike
         * the library, which keeps the choice.
         */
        public Builder enableOneTimeProducts() {
            return this;
        }

        public PendingPurchasesParams build() {
            return new PendingPurchasesParams();
        }
    }
}
