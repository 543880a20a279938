/*
 * Stand-in for the Google Play Billing Library 8.0 (com.android.billingclient:billing), which binds
 * to the Play Store app that no machine here has: only the members that the billing plugin calls,
 * answered by PlayStore in this folder.
 */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
