/*
 * Stand-in for the Google Play Billing Library 8.0 (com.android.billingclient:billing), which binds
 * to the Play Store app that no machine here has: only the members that the billing plugin calls,
 * answered by PlayStore in this folder.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.List;

/**
 * A client of the device's PlayStore. As with the real library, every listener is called later on
 * the main thread.
 */
public class BillingClient {
    private final PlayStore store;
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean ready;

    private BillingClient(PlayStore store, PurchasesUpdatedListener purchasesUpdatedListener) {
        this.store = store;
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /**
     * Always reports OK on a later main-loop turn and never calls onBillingServiceDisconnected.
     * The library instead binds to the Play Store service, which can fail or drop the connection.
     */
    public void startConnection(BillingClientStateListener listener) {
        mainHandler.post(() -> {
            ready = true;
            listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params,
            ProductDetailsResponseListener listener) {
        QueryProductDetailsResult details = new QueryProductDetailsResult(
                store.productDetails(params.productList));
        mainHandler.post(() -> listener.onProductDetailsResponse(
                result(BillingResponseCode.OK, ""), details));
    }

    /**
     * The activity is ignored and no UI is shown. None of this client's methods checks isReady(),
     * whereas the library answers SERVICE_DISCONNECTED before setup has finished.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!store.offers(params.productDetailsParamsList)) {
            return result(BillingResponseCode.DEVELOPER_ERROR, "product_or_offer_not_in_catalog");
        }
        Purchase purchase = store.completeFlow(params);
        mainHandler.post(() -> {
            if (purchase == null) {
                purchasesUpdatedListener.onPurchasesUpdated(
                        result(BillingResponseCode.USER_CANCELED, "user_canceled"), null);
            } else {
                purchasesUpdatedListener.onPurchasesUpdated(
                        result(BillingResponseCode.OK, ""), Collections.singletonList(purchase));
            }
        });
        return result(BillingResponseCode.OK, "");
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        List<Purchase> purchases = store.ownedPurchases(params.productType);
        mainHandler.post(() -> listener.onQueryPurchasesResponse(
                result(BillingResponseCode.OK, ""), purchases));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
            AcknowledgePurchaseResponseListener listener) {
        int code = store.acknowledge(params.getPurchaseToken())
                ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        mainHandler.post(() -> listener.onAcknowledgePurchaseResponse(result(code, "")));
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return new BillingResult(responseCode, debugMessage);
    }

    public interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int SERVICE_UNAVAILABLE = 2;
        int DEVELOPER_ERROR = 5;
        int ITEM_NOT_OWNED = 8;
    }

    public interface ProductType {
        String INAPP = "inapp";
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public Builder enableAutoServiceReconnection() {
            return this;
        }

        /**
         * Checks nothing, so a client builds without a listener or without enablePendingPurchases,
         * both of which the library's build() requires, throwing IllegalArgumentException.
         */
        public BillingClient build() {
            return new BillingClient(PlayStore.of(context), listener);
        }
    }
}
