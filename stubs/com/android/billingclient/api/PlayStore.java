/*
 * Stand-in for the Google Play Store app behind the Play Billing Library, which no machine here
 * has: one store per device (application), selling the products of play_console_catalog.json
 * beside this file (the Play Console's part). It answers unpaid: a purchase flow ends with
 * USER_CANCELED unless a test's own call to payNextFlow() made the next flow paid.
 */
package com.android.billingclient.api;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PlayStore {
    private static final Map<Context, PlayStore> STORES = new WeakHashMap<>();

    private final Map<String, JSONObject> catalog = new HashMap<>();
    private final Map<String, JSONObject> ownedByToken = new LinkedHashMap<>();
    private final KeyPair signingKey;
    private boolean nextFlowPaid;

    private PlayStore() {
        try (InputStream input = PlayStore.class.getResourceAsStream("play_console_catalog.json")) {
            JSONArray products = new JSONObject(new String(input.readAllBytes(),
                    StandardCharsets.UTF_8)).getJSONArray("products");
            for (int index = 0; index < products.length(); index++) {
                JSONObject product = products.getJSONObject(index);
                catalog.put(product.getString("productId"), product);
            }
            // A fresh key pair for each store, whose public half nothing here hands out. The real
            // store signs with the app's key from the Play Console, so a check against that key
            // fails on these signatures.
            signingKey = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        } catch (IOException | JSONException | GeneralSecurityException e) {
            throw new IllegalStateException("the store's catalogue cannot be read", e);
        }
    }

    public static synchronized PlayStore of(Context context) {
        return STORES.computeIfAbsent(context.getApplicationContext(), key -> new PlayStore());
    }

    /** For a test's own call only: the next purchase flow is paid instead of cancelled. */
    public synchronized void payNextFlow() {
        nextFlowPaid = true;
    }

    synchronized List<ProductDetails> productDetails(List<QueryProductDetailsParams.Product> asked) {
        List<ProductDetails> result = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : asked) {
            JSONObject entry = catalog.get(product.productId);
            if (entry != null && entry.optString("productType").equals(product.productType)) {
                result.add(new ProductDetails(entry));
            }
        }
        return result;
    }

    /** True when the flow names products of this catalogue, each with one of its offer tokens. */
    synchronized boolean offers(List<BillingFlowParams.ProductDetailsParams> flowProducts) {
        if (flowProducts.isEmpty()) {
            return false;
        }
        for (BillingFlowParams.ProductDetailsParams params : flowProducts) {
            ProductDetails details = params.productDetails;
            if (details == null || details.json != catalog.get(details.getProductId())
                    || !hasOffer(details, params.offerToken)) {
                return false;
            }
        }
        return true;
    }

    /** Null while unpaid (the user cancels); else the new purchase, owned from then on. */
    synchronized Purchase completeFlow(BillingFlowParams params) {
        if (!nextFlowPaid) {
            return null;
        }
        nextFlowPaid = false;
        try {
            JSONArray productIds = new JSONArray();
            for (BillingFlowParams.ProductDetailsParams product : params.productDetailsParamsList) {
                productIds.put(product.productDetails.getProductId());
            }
            String token = UUID.randomUUID().toString();
            JSONObject purchase = new JSONObject()
                    .put("productIds", productIds)
                    .put("productType", params.productDetailsParamsList.get(0)
                            .productDetails.json.optString("productType"))
                    .put("purchaseToken", token)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", Purchase.PurchaseState.PURCHASED)
                    .put("acknowledged", false)
                    .put("obfuscatedAccountId", params.obfuscatedAccountId);
            ownedByToken.put(token, purchase);
            return signed(purchase);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    synchronized List<Purchase> ownedPurchases(String productType) {
        List<Purchase> result = new ArrayList<>();
        for (JSONObject purchase : ownedByToken.values()) {
            if (purchase.optString("productType").equals(productType)) {
                result.add(signed(purchase));
            }
        }
        return result;
    }

    /** False when no owned purchase has this token. */
    synchronized boolean acknowledge(String purchaseToken) {
        JSONObject purchase = ownedByToken.get(purchaseToken);
        if (purchase == null) {
            return false;
        }
        try {
            purchase.put("acknowledged", true);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    private static boolean hasOffer(ProductDetails details, String offerToken) {
        List<ProductDetails.OneTimePurchaseOfferDetails> offers =
                details.getOneTimePurchaseOfferDetailsList();
        for (int index = 0; offers != null && index < offers.size(); index++) {
            if (offers.get(index).getOfferToken().equals(offerToken)) {
                return true;
            }
        }
        return false;
    }

    /** The purchase with the store's signature of its JSON, for the game's server to check. */
    private Purchase signed(JSONObject purchase) {
        try {
            String json = purchase.toString();
            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(signingKey.getPrivate());
            signature.update(json.getBytes(StandardCharsets.UTF_8));
            return new Purchase(json, Base64.getEncoder().encodeToString(signature.sign()));
        } catch (GeneralSecurityException | JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
