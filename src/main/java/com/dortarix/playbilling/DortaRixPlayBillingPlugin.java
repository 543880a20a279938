/*
 * Exposes Google Play Billing to Godot scripts for a fixed allowlist of one-time products.
 * Script-callable methods check their arguments on the calling thread and queue the billing work
 * with runOnHostThread; results come back only as the signals declared below. The work shares a
 * lazily built BillingClient, a ready flag and two caches that the product-details reply fills.
 * The expected order is start_connection, a true billing_connection_changed,
 * query_launch_product_details, then launch_purchase, whose outcome arrives through
 * onPurchasesUpdated. After that, acknowledge_verified_purchase acknowledges a purchase by its
 * token.
 */
package com.dortarix.playbilling;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.godotengine.godot.plugin.UsedByGodot;

public final class DortaRixPlayBillingPlugin extends GodotPlugin implements PurchasesUpdatedListener {
	/**
	 * Scripts can read this value through full_auto_commander_sku.
	 */
	public static final String FULL_AUTO_COMMANDER_SKU = "dortarix.full_auto_commander";
	/**
	 * Product queries, purchase launches and purchase rows are all filtered against this set,
	 * which holds only the single SKU above.
	 */
	private static final Set<String> LAUNCH_SKUS = Collections.unmodifiableSet(
			new HashSet<>(Collections.singletonList(FULL_AUTO_COMMANDER_SKU)));
	/**
	 * Accepts 16 to 64 letters, digits, underscores or hyphens, so a 15-character id or one
	 * containing a dot is rejected before any billing call.
	 */
	private static final Pattern OBFUSCATED_ACCOUNT_ID = Pattern.compile("^[A-Za-z0-9_-]{16,64}$");

	/**
	 * Arguments are the ready state, a billing response code and a reason or debug message.
	 */
	private static final SignalInfo CONNECTION_CHANGED = new SignalInfo(
			"billing_connection_changed", Boolean.class, Integer.class, String.class);
	private static final SignalInfo PRODUCT_DETAILS_RECEIVED = new SignalInfo(
			"product_details_received", Integer.class, ArrayList.class);
	private static final SignalInfo PURCHASE_UPDATE = new SignalInfo(
			"purchase_update", Integer.class, ArrayList.class);
	private static final SignalInfo OWNED_PURCHASES_RECEIVED = new SignalInfo(
			"owned_purchases_received", Integer.class, ArrayList.class);
	private static final SignalInfo PURCHASE_ACKNOWLEDGED = new SignalInfo(
			"purchase_acknowledged", Integer.class, String.class);

	/**
	 * Filled only by the product-details reply, and read by launch_purchase to build the flow.
	 */
	private final HashMap<String, ProductDetails> productDetailsBySku = new HashMap<>();
	/**
	 * Holds the first one-time offer's token per SKU and is always written and cleared together
	 * with productDetailsBySku.
	 */
	private final HashMap<String, String> offerTokenBySku = new HashMap<>();
	/**
	 * Built on first use by clientOrEmitUnavailable and reused for every later call.
	 */
	private BillingClient billingClient;
	/**
	 * Set by the connection callbacks; every readiness check also asks the client itself.
	 */
	private boolean ready = false;

	public DortaRixPlayBillingPlugin(Godot godot) {
		super(godot);
	}

	@Override
	public String getPluginName() {
		return "DortaRixPlayBilling";
	}

	@Override
	public Set<SignalInfo> getPluginSignals() {
		return new HashSet<>(Arrays.asList(
				CONNECTION_CHANGED, PRODUCT_DETAILS_RECEIVED, PURCHASE_UPDATE,
				OWNED_PURCHASES_RECEIVED, PURCHASE_ACKNOWLEDGED
		));
	}

	@UsedByGodot
	public boolean start_connection() {
		// The true return only means the work was queued; the connection outcome arrives as
		// billing_connection_changed.
		runOnHostThread(() -> {
			BillingClient client = clientOrEmitUnavailable();
			if (client == null) {
				return;
			}
			// A client that is already connected is reported as ready without starting a second
			// connection.
			if (client.isReady()) {
				ready = true;
				emitConnection(true, BillingClient.BillingResponseCode.OK, "already_connected");
				return;
			}
			client.startConnection(new BillingClientStateListener() {
				@Override
				public void onBillingSetupFinished(BillingResult result) {
					// Only OK counts as ready; any other code is passed on with the library's
					// debug message.
					ready = result.getResponseCode() == BillingClient.BillingResponseCode.OK;
					emitConnection(ready, result.getResponseCode(), result.getDebugMessage());
				}

				@Override
				public void onBillingServiceDisconnected() {
					// After a disconnect, readiness checks fail and report
					// "requires_ready_connection" until setup finishes with OK again.
					ready = false;
					emitConnection(false, BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, "billing_service_disconnected");
				}
			});
		});
		return true;
	}

	@UsedByGodot
	public boolean is_ready() {
		// Before start_connection has built a client this is false, because billingClient is still
		// null.
		return ready && billingClient != null && billingClient.isReady();
	}

	@UsedByGodot
	public String full_auto_commander_sku() {
		return FULL_AUTO_COMMANDER_SKU;
	}

	@UsedByGodot
	public boolean query_launch_product_details() {
		runOnHostThread(() -> {
			BillingClient client = readyClientOrEmit("query_product_details",
					PRODUCT_DETAILS_RECEIVED);
			if (client == null) {
				return;
			}
			// Builds one INAPP product entry for each allowlisted SKU.
			ArrayList<QueryProductDetailsParams.Product> products = new ArrayList<>();
			for (String sku : LAUNCH_SKUS) {
				products.add(QueryProductDetailsParams.Product.newBuilder()
						.setProductId(sku)
						.setProductType(BillingClient.ProductType.INAPP)
						.build());
			}
			QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
					.setProductList(products)
					.build();
			client.queryProductDetailsAsync(params, (result, details) -> {
				ArrayList<HashMap<String, Object>> rows = new ArrayList<>();
				// Both caches are cleared before the result is checked, so a failed re-query
				// leaves launch_purchase reporting product_details_not_loaded until a later query
				// succeeds.
				productDetailsBySku.clear();
				offerTokenBySku.clear();
				if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
					for (ProductDetails productDetails : details.getProductDetailsList()) {
						// Products outside the allowlist are dropped even if the store returns
						// them.
						if (!LAUNCH_SKUS.contains(productDetails.getProductId())) {
							continue;
						}
						List<ProductDetails.OneTimePurchaseOfferDetails> offers =
								productDetails.getOneTimePurchaseOfferDetailsList();
						// A product without a non-empty first offer token is neither cached nor
						// reported, so it cannot be launched.
						if (offers == null || offers.isEmpty()
								|| offers.get(0).getOfferToken() == null
								|| offers.get(0).getOfferToken().isEmpty()) {
							continue;
						}
						productDetailsBySku.put(productDetails.getProductId(), productDetails);
						offerTokenBySku.put(productDetails.getProductId(),
								offers.get(0).getOfferToken());
						rows.add(productDictionary(productDetails));
					}
				}
				// Emitted on every reply; a non-OK code comes with an empty row list.
				emitSignal(PRODUCT_DETAILS_RECEIVED, result.getResponseCode(), rows);
			});
		});
		return true;
	}

	@UsedByGodot
	public boolean launch_purchase(String sku, String obfuscatedAccountId) {
		// Argument checks run synchronously and return false, emitting a DEVELOPER_ERROR
		// purchase_update and a connection signal that carries the reason.
		if (sku == null || !LAUNCH_SKUS.contains(sku)) {
			emitPurchaseError("product_not_allowlisted");
			return false;
		}
		if (obfuscatedAccountId == null || !OBFUSCATED_ACCOUNT_ID.matcher(obfuscatedAccountId).matches()) {
			emitPurchaseError("invalid_obfuscated_account_id");
			return false;
		}
		runOnHostThread(() -> {
			BillingClient client = readyClientOrEmit("launch_billing_flow", PURCHASE_UPDATE);
			Activity activity = getActivity();
			// A null client has already been reported by readyClientOrEmit; only a missing
			// activity needs its own error here.
			if (client == null || activity == null) {
				if (activity == null) {
					emitPurchaseError("host_activity_unavailable");
				}
				return;
			}
			ProductDetails details = productDetailsBySku.get(sku);
			String offerToken = offerTokenBySku.get(sku);
			// A successful query_launch_product_details must come first, or the caches are empty.
			if (details == null || offerToken == null) {
				emitPurchaseError("product_details_not_loaded");
				return;
			}
			BillingFlowParams.ProductDetailsParams productParams =
					BillingFlowParams.ProductDetailsParams.newBuilder()
							.setProductDetails(details)
							.setOfferToken(offerToken)
							.build();
			BillingFlowParams flowParams = BillingFlowParams.newBuilder()
					.setProductDetailsParamsList(Collections.singletonList(productParams))
					.setObfuscatedAccountId(obfuscatedAccountId)
					.build();
			// OK only means the flow was shown; the purchase result arrives later through
			// onPurchasesUpdated, so only a failed launch is reported here, with an empty list.
			BillingResult result = client.launchBillingFlow(activity, flowParams);
			if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
				emitSignal(PURCHASE_UPDATE, result.getResponseCode(), new ArrayList<>());
			}
		});
		return true;
	}

	@UsedByGodot
	public boolean query_owned_purchases() {
		runOnHostThread(() -> {
			BillingClient client = readyClientOrEmit("query_owned_purchases", OWNED_PURCHASES_RECEIVED);
			if (client == null) {
				return;
			}
			// The reply is passed through purchaseDictionaries, so only allowlisted products reach
			// the script.
			client.queryPurchasesAsync(
					QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
					(result, purchases) -> emitSignal(OWNED_PURCHASES_RECEIVED,
							result.getResponseCode(), purchaseDictionaries(purchases)));
		});
		return true;
	}

	@UsedByGodot
	public boolean acknowledge_verified_purchase(String purchaseToken) {
		// Rejects a null or empty token and any token longer than 4096 characters, emitting
		// DEVELOPER_ERROR with an empty token instead of the rejected one.
		if (purchaseToken == null || purchaseToken.isEmpty() || purchaseToken.length() > 4096) {
			emitSignal(PURCHASE_ACKNOWLEDGED, BillingClient.BillingResponseCode.DEVELOPER_ERROR, "");
			return false;
		}
		runOnHostThread(() -> {
			BillingClient client = clientOrEmitUnavailable();
			// This method does its own readiness check instead of readyClientOrEmit, so the signal
			// carries the token rather than a list.
			if (client == null || !ready || !client.isReady()) {
				emitSignal(PURCHASE_ACKNOWLEDGED, BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, purchaseToken);
				emitConnection(false, BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, "acknowledge_purchase_requires_ready_connection");
				return;
			}
			client.acknowledgePurchase(
					AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build(),
					result -> emitSignal(PURCHASE_ACKNOWLEDGED,
							result.getResponseCode(), purchaseToken));
		});
		return true;
	}

	@Override
	public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
		// The client reports billing flow results here because it was built with this plugin as
		// its listener; the rows are filtered to the allowlist.
		emitSignal(PURCHASE_UPDATE, result.getResponseCode(), purchaseDictionaries(purchases));
	}

	/**
	 * If no host activity is available, this marks the plugin not ready, emits SERVICE_UNAVAILABLE
	 * and returns null. Otherwise it builds the client once from the application context, with
	 * pending one-time purchases and auto service reconnection enabled.
	 */
	private BillingClient clientOrEmitUnavailable() {
		if (billingClient != null) {
			return billingClient;
		}
		Activity activity = getActivity();
		if (activity == null) {
			ready = false;
			emitConnection(false, BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE,
					"host_activity_unavailable");
			return null;
		}
		billingClient = BillingClient.newBuilder(activity.getApplicationContext())
				.setListener(this)
				.enablePendingPurchases(PendingPurchasesParams.newBuilder()
						.enableOneTimeProducts().build())
				.enableAutoServiceReconnection()
				.build();
		return billingClient;
	}

	/**
	 * On failure two signals go out. If there is no client, the caller's signal gets
	 * SERVICE_UNAVAILABLE after clientOrEmitUnavailable's own connection signal. If the client is
	 * not ready, the caller's signal gets SERVICE_DISCONNECTED, and a connection signal follows
	 * with a message such as "launch_billing_flow_requires_ready_connection".
	 */
	private BillingClient readyClientOrEmit(String operation, SignalInfo signal) {
		BillingClient client = clientOrEmitUnavailable();
		if (client == null) {
			emitSignal(signal, BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE, new ArrayList<>());
			return null;
		}
		if (!ready || !client.isReady()) {
			emitSignal(signal, BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, new ArrayList<>());
			emitConnection(false, BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, operation + "_requires_ready_connection");
			return null;
		}
		return client;
	}

	private void emitConnection(boolean readyState, int responseCode, String message) {
		// A debug message may be null, so it is replaced with an empty string before the signal is
		// emitted.
		emitSignal(CONNECTION_CHANGED, readyState, responseCode,
				message == null ? "" : message);
	}

	/**
	 * Only the connection signal carries the reason; purchase_update gets the code and an empty
	 * list.
	 */
	private void emitPurchaseError(String message) {
		emitSignal(PURCHASE_UPDATE, BillingClient.BillingResponseCode.DEVELOPER_ERROR, new ArrayList<>());
		emitConnection(false, BillingClient.BillingResponseCode.DEVELOPER_ERROR, message);
	}

	/**
	 * Null input gives an empty list. Each allowlisted product in a purchase becomes its own row,
	 * so a purchase naming the SKU twice would give two rows with the same token.
	 */
	private static ArrayList<HashMap<String, Object>> purchaseDictionaries(List<Purchase> purchases) {
		ArrayList<HashMap<String, Object>> rows = new ArrayList<>();
		if (purchases == null) {
			return rows;
		}
		for (Purchase purchase : purchases) {
			for (String productId : purchase.getProducts()) {
				if (!LAUNCH_SKUS.contains(productId)) {
					continue;
				}
				HashMap<String, Object> row = new HashMap<>();
				row.put("product_id", productId);
				row.put("purchase_token", purchase.getPurchaseToken());
				row.put("original_json", purchase.getOriginalJson());
				row.put("signature", purchase.getSignature());
				row.put("purchase_state", purchase.getPurchaseState());
				row.put("purchase_time_ms", purchase.getPurchaseTime());
				row.put("acknowledged", purchase.isAcknowledged());
				rows.add(row);
			}
		}
		return rows;
	}

	/**
	 * Price fields come from the first one-time offer; price_amount_micros is the price times one
	 * million, so 1.99 becomes 1990000.
	 */
	private static HashMap<String, Object> productDictionary(ProductDetails details) {
		HashMap<String, Object> row = new HashMap<>();
		row.put("product_id", details.getProductId());
		row.put("title", details.getTitle());
		row.put("description", details.getDescription());
		List<ProductDetails.OneTimePurchaseOfferDetails> offers =
				details.getOneTimePurchaseOfferDetailsList();
		if (offers != null && !offers.isEmpty()) {
			ProductDetails.OneTimePurchaseOfferDetails offer = offers.get(0);
			row.put("localized_price", offer.getFormattedPrice());
			row.put("currency_code", offer.getPriceCurrencyCode());
			row.put("price_amount_micros", offer.getPriceAmountMicros());
		} else {
			// With no offer, empty strings and 0L keep the same keys and value types in the row.
			row.put("localized_price", "");
			row.put("currency_code", "");
			row.put("price_amount_micros", 0L);
		}
		return row;
	}
}
