/*
 * Stand-in for the Google Play Billing Library 8.0 (com.android.billingclient:billing), which binds
 * to the Play Store app that no machine here has: only the members that the billing plugin calls,
 * answered by PlayStore in this folder.
 */
package com.android.billingclient.api;

public final class BillingResult {
    private final int responseCode;
    private final String debugMessage;

    BillingResult(int responseCode, String debugMessage) {
        this.responseCode = responseCode;
        this.debugMessage = debugMessage;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getDebugMessage() {
        return debugMessage;
    }
}
