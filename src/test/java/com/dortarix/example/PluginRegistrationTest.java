/*
 * Loads both plugins from the real manifest through GodotHostExample, with a Robolectric activity
 * and a recorder that is never read. It then checks their names in manifest order, their classes,
 * and the method and signal names the engine would expose. Since scriptMethods joins @UsedByGodot
 * methods with getPluginMethods(), the expected sets fix exactly what a script may call.
 */
package com.dortarix.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dortarix.androidhttp.DortaRixAndroidHttpPlugin;
import com.dortarix.playbilling.DortaRixPlayBillingPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PluginRegistrationTest {
    @Test
    public void manifestEntriesCreateBothPluginsWithTheMethodsAndSignalsTheEngineSees()
            throws Exception {
        Godot godot = new Godot(Robolectric.buildActivity(Activity.class).setup().get(),
                new RecordedSignals());
        Map<String, GodotPlugin> plugins = GodotHostExample.loadPlugins(
                GodotHostExample.MANIFEST, godot);

        // Order follows the manifest because loadPlugins keeps insertion order, so reordering the
        // entries breaks this check.
        assertEquals(List.of("DortaRixAndroidHttp", "DortaRixPlayBilling"),
                new ArrayList<>(plugins.keySet()));
        GodotPlugin http = plugins.get("DortaRixAndroidHttp");
        GodotPlugin billing = plugins.get("DortaRixPlayBilling");
        assertTrue(http instanceof DortaRixAndroidHttpPlugin);
        assertTrue(billing instanceof DortaRixPlayBillingPlugin);
        // Set equality ignores order, so the sorted key set of scriptMethods compares directly
        // with Set.of.
        assertEquals(Set.of("cancel_request", "request_async"),
                GodotHostExample.scriptMethods(http).keySet());
        assertEquals(Set.of("request_phase", "request_finished"), signalNames(http));
        assertEquals(Set.of("acknowledge_verified_purchase", "full_auto_commander_sku",
                        "is_ready", "launch_purchase", "query_launch_product_details",
                        "query_owned_purchases", "start_connection"),
                GodotHostExample.scriptMethods(billing).keySet());
        assertEquals(Set.of("billing_connection_changed", "product_details_received",
                        "purchase_update", "owned_purchases_received", "purchase_acknowledged"),
                signalNames(billing));
    }

    /**
     * A TreeSet merges duplicates, so a signal registered twice counts once here.
     */
    private static Set<String> signalNames(GodotPlugin plugin) {
        Set<String> names = new TreeSet<>();
        for (SignalInfo signal : plugin.getPluginSignals()) {
            names.add(signal.getName());
        }
        return names;
    }
}
