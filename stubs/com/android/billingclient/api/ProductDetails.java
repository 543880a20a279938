/*
 * Stand-in for the Google Play Billing Library 8.0 (com.android.billingclient:billing), which binds
 * to the Play Store app that no machine here has: only the members that the billing plugin calls,
 * answered by PlayStore in this folder.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** A product of the store's catalogue, read from its entry in play_console_catalog.json. */
public final class ProductDetails {
    final JSONObject json;

    ProductDetails(JSONObject json) {
        this.json = json;
    }

    public String getProductId() {
        return json.optString("productId");
    }

    public String getTitle() {
        return json.optString("title");
    }

    public String getDescription() {
        return json.optString("description");
    }

    /** Null when the product has no one-time offer. */
    public List<OneTimePurchaseOfferDetails> getOneTimePurchaseOfferDetailsList() {
        JSONArray offers = json.optJSONArray("oneTimePurchaseOffers");
        if (offers == null) {
            return null;
        }
        List<OneTimePurchaseOfferDetails> result = new ArrayList<>();
        for (int index = 0; index < offers.length(); index++) {
            result.add(new OneTimePurchaseOfferDetails(offers.optJSONObject(index)));
        }
        return result;
    }

    public static final class OneTimePurchaseOfferDetails {
        private final JSONObject json;

        OneTimePurchaseOfferDetails(JSONObject json) {
            this.json = json;
        }

        public String getFormattedPrice() {
            return json.optString("formattedPrice");
        }

        public String getPriceCurrencyCode() {
            return json.optString("priceCurrencyCode");
        }

        public long getPriceAmountMicros() {
            return json.optLong("priceAmountMicros");
        }

        public String getOfferToken() {
            return json.optString("offerToken");
        }
    }
}
