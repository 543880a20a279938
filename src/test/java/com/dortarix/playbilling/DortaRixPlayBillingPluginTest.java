/*
 * Drives the billing plugin on Robolectric's main looper against the stubbed billing client, whose
 * PlayStore answers in place of the store app. Calls return at once, and their signals appear when
 * settle() idles the main looper; settle returns only the signals since its previous call, so each
 * assertion sees what one step produced. connect() and then loadDetails() give the ready
 * connection and loaded product details that launch_purchase needs.
 */
package com.dortarix.playbilling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.PlayStore;
import com.dortarix.example.RecordedSignals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.godotengine.godot.Godot;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DortaRixPlayBillingPluginTest {
    /**
     * The one product the plugin offers; full_auto_commander_sku() must return it.
     */
    private static final String SKU = "dortarix.full_auto_commander";
    private static final String ACCOUNT = "0123456789abcdef0123456789abcdef";
    /**
     * Response codes as the plugin reports them in signals; the tests compare against them by
     * these names.
     */
    private static final int SERVICE_DISCONNECTED = -1;
    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int SERVICE_UNAVAILABLE = 2;
    private static final int DEVELOPER_ERROR = 5;
    private static final int ITEM_NOT_OWNED = 8;

    private final RecordedSignals signals = new RecordedSignals();
    private Activity activity;
    private DortaRixPlayBillingPlugin plugin;
    /**
     * How many recorded signals settle() has already returned; it only grows.
     */
    private int seen;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, giving the plugin a live
        // host activity.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        plugin = new DortaRixPlayBillingPlugin(new Godot(activity, signals));
    }

    @Test
    public void startConnectionMakesTheClientReadyOnce() {
        assertFalse(plugin.is_ready());
        assertTrue(plugin.start_connection());
        // Arguments are connected, response code and reason, the reason empty on a fresh success.
        assertEquals(List.of(List.of("billing_connection_changed", true, OK, "")), settle());
        assertTrue(plugin.is_ready());

        // A second start still returns true and reports already_connected instead of reconnecting.
        assertTrue(plugin.start_connection());
        assertEquals(List.of(List.of("billing_connection_changed", true, OK, "already_connected")),
                settle());
    }

    @Test
    public void withoutHostActivityBillingIsUnavailable() {
        // start_connection returns true even here; the failure arrives only as a signal.
        plugin = new DortaRixPlayBillingPlugin(new Godot(null, signals));
        assertTrue(plugin.start_connection());
        assertEquals(List.of(List.of("billing_connection_changed", false, SERVICE_UNAVAILABLE,
                "host_activity_unavailable")), settle());
        assertFalse(plugin.is_ready());
    }

    @Test
    public void queryLaunchProductDetailsNeedsAConnectionAndListsTheOfferedProduct() {
        // Unconnected, the query still returns true but reports an empty list with
        // SERVICE_DISCONNECTED, followed by a connection signal naming the cause.
        assertTrue(plugin.query_launch_product_details());
        assertEquals(List.of(List.of("product_details_received", SERVICE_DISCONNECTED, List.of()),
                List.of("billing_connection_changed", false, SERVICE_DISCONNECTED,
                        "query_product_details_requires_ready_connection")), settle());

        assertEquals(SKU, plugin.full_auto_commander_sku());
        connect();
        assertTrue(plugin.query_launch_product_details());
        List<List<Object>> received = settle();
        assertEquals(1, received.size());
        // 4990000 micros is $4.99 times one million; it must be a Long for Map equality to hold.
        assertEquals(List.of("product_details_received", OK, List.of(Map.of(
                "product_id", SKU,
                "title", "Full Auto Commander",
                "description", "Unlocks the full auto commander for good.",
                "localized_price", "$4.99",
                "currency_code", "USD",
                "price_amount_micros", 4990000L))), received.get(0));
    }

    @Test
    public void launchPurchaseRefusesBadInputAndUnloadedDetailsAndReportsACancelledFlow() {
        // A wrong product id is refused at once with DEVELOPER_ERROR and no connection signal; a
        // bad account id adds a connection signal giving the reason.
        assertFalse(plugin.launch_purchase("dortarix.other", ACCOUNT));
        assertEquals(List.of("purchase_update", DEVELOPER_ERROR, List.of()), settle().get(0));
        assertFalse(plugin.launch_purchase(SKU, "short.id"));
        assertEquals(List.of(List.of("purchase_update", DEVELOPER_ERROR, List.of()),
                List.of("billing_connection_changed", false, DEVELOPER_ERROR,
                        "invalid_obfuscated_account_id")), settle());

        connect();
        // Valid input without loaded details returns true; the failure comes only as signals.
        assertTrue(plugin.launch_purchase(SKU, ACCOUNT));
        assertEquals(List.of(List.of("purchase_update", DEVELOPER_ERROR, List.of()),
                List.of("billing_connection_changed", false, DEVELOPER_ERROR,
                        "product_details_not_loaded")), settle());

        loadDetails();
        assertTrue(plugin.launch_purchase(SKU, ACCOUNT));
        // Without payNextFlow the stub's purchase flow ends as cancelled by the user, leaving
        // nothing owned.
        assertEquals(List.of(List.of("purchase_update", USER_CANCELED, List.of())), settle());
        assertTrue(plugin.query_owned_purchases());
        assertEquals(List.of(List.of("owned_purchases_received", OK, List.of())), settle());
    }

    @Test
    public void aPaidPurchaseIsOwnedAndCanBeAcknowledged() {
        connect();
        loadDetails();
        // Must come before launch_purchase so that its flow is paid.
        PlayStore.of(activity).payNextFlow();
        assertTrue(plugin.launch_purchase(SKU, ACCOUNT));
        List<List<Object>> update = settle();
        assertEquals(1, update.size());
        assertEquals(OK, update.get(0).get(1));
        Map<?, ?> purchase = onlyRow(update.get(0));
        assertEquals(SKU, purchase.get("product_id"));
        assertEquals(1, purchase.get("purchase_state"));
        assertEquals(false, purchase.get("acknowledged"));
        assertTrue((Long) purchase.get("purchase_time_ms") > 0);
        assertTrue(((String) purchase.get("original_json")).contains(ACCOUNT));
        String token = (String) purchase.get("purchase_token");

        assertTrue(plugin.query_owned_purchases());
        List<List<Object>> owned = settle();
        assertEquals(token, onlyRow(owned.get(0)).get("purchase_token"));

        // After acknowledging, querying again shows the same purchase as acknowledged.
        assertTrue(plugin.acknowledge_verified_purchase(token));
        assertEquals(List.of(List.of("purchase_acknowledged", OK, token)), settle());
        assertTrue(plugin.query_owned_purchases());
        assertEquals(true, onlyRow(settle().get(0)).get("acknowledged"));
    }

    @Test
    public void acknowledgeRefusesEmptyUnknownAndUnconnectedTokens() {
        // Unconnected, acknowledging returns true and reports SERVICE_DISCONNECTED for the token,
        // plus a connection signal naming the cause.
        assertTrue(plugin.acknowledge_verified_purchase("token-1"));
        assertEquals(List.of(List.of("purchase_acknowledged", SERVICE_DISCONNECTED, "token-1"),
                List.of("billing_connection_changed", false, SERVICE_DISCONNECTED,
                        "acknowledge_purchase_requires_ready_connection")), settle());

        // An empty token is refused at once with DEVELOPER_ERROR and no connection signal.
        assertFalse(plugin.acknowledge_verified_purchase(""));
        assertEquals(List.of(List.of("purchase_acknowledged", DEVELOPER_ERROR, "")), settle());

        connect();
        // Connected but with a token the store never issued, the result is ITEM_NOT_OWNED.
        assertTrue(plugin.acknowledge_verified_purchase("token-1"));
        assertEquals(List.of(List.of("purchase_acknowledged", ITEM_NOT_OWNED, "token-1")),
                settle());
    }

    private void connect() {
        plugin.start_connection();
        settle();
    }

    private void loadDetails() {
        plugin.query_launch_product_details();
        settle();
    }

    /**
     * A signal list is {name, code, rows}; this asserts exactly one row and returns it.
     */
    private static Map<?, ?> onlyRow(List<Object> signal) {
        List<?> rows = (List<?>) signal.get(2);
        assertEquals(1, rows.size());
        return (Map<?, ?>) rows.get(0);
    }

    /** Runs what the main thread has queued and returns the signals since the last call. */
    private List<List<Object>> settle() {
        // Signals emitted from other threads after this point are returned by the next call.
        shadowOf(Looper.getMainLooper()).idle();
        List<Object[]> all = signals.all();
        List<List<Object>> result = new ArrayList<>();
        for (Object[] signal : all.subList(seen, all.size())) {
            result.add(Arrays.asList(signal));
        }
        seen = all.size();
        return result;
    }
}
