/*
 * The start: does the Godot engine's part for both plugins and no more, on Robolectric's Android.
 * It reads the manifest's org.godotengine.plugin.v2.* entries, creates each plugin with a Godot
 * whose activity is a Robolectric activity, then runs a script of calls, one a line:
 *     PluginName method arg...    (the last argument takes the rest of the line)
 * printing what each call returns and each signal as it arrives. Run it as the README says:
 *     mvn -q test -Dtest=GodotHostExample -Dscript=example/sample-script.txt
 * -DtrustStore=FILE.p12 makes the HTTPS servers whose certificates FILE holds trusted.
 */
package com.dortarix.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.UsedByGodot;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@RunWith(RobolectricTestRunner.class)
public class GodotHostExample {
    /**
     * The path is relative to the working directory, so runs must start from the project root;
     * PluginRegistrationTest loads plugins from this same file.
     */
    public static final File MANIFEST = new File("src/main/AndroidManifest.xml");
    /**
     * Only meta-data names starting with this prefix count as plugin entries, and the rest of the
     * name must equal the plugin's getPluginName(): org.godotengine.plugin.v2.DortaRixAndroidHttp
     * must create a plugin reporting DortaRixAndroidHttp.
     */
    private static final String PLUGIN_ENTRY = "org.godotengine.plugin.v2.";
    /** The HTTP plugin's timeout when a request names none. */
    private static final long DEFAULT_TIMEOUT_MS = 15_000;

    /** Creates the plugin that each manifest entry names, with godot, keyed by its entry's name. */
    public static Map<String, GodotPlugin> loadPlugins(File manifest, Godot godot) throws Exception {
        // Insertion order keeps the manifest's order, so plugins are listed and later terminated
        // in the order their entries appear.
        Map<String, GodotPlugin> plugins = new LinkedHashMap<>();
        // Entries are returned in document order; getAttribute gives an empty string for a missing
        // attribute, which then fails the prefix check and is skipped.
        NodeList entries = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(manifest).getElementsByTagName("meta-data");
        for (int index = 0; index < entries.getLength(); index++) {
            Element entry = (Element) entries.item(index);
            String name = entry.getAttribute("android:name");
            if (!name.startsWith(PLUGIN_ENTRY)) {
                continue;
            }
            // The class named in android:value must be loadable, extend GodotPlugin and have a
            // public constructor taking a Godot, or reflection throws and loading stops at that
            // entry.
            GodotPlugin plugin = (GodotPlugin) Class.forName(entry.getAttribute("android:value"))
                    .getConstructor(Godot.class).newInstance(godot);
            String pluginName = name.substring(PLUGIN_ENTRY.length());
            // A mismatch stops loading instead of registering a plugin under a name other than the
            // one it reports.
            if (!pluginName.equals(plugin.getPluginName())) {
                throw new IllegalStateException(name + " creates " + plugin.getPluginName());
            }
            // A repeated entry name replaces the earlier plugin but keeps its first position in
            // the map.
            plugins.put(pluginName, plugin);
        }
        return plugins;
    }

    /** The methods that the engine lets scripts call: @UsedByGodot ones and getPluginMethods(). */
    public static Map<String, Method> scriptMethods(GodotPlugin plugin) {
        Set<String> named = new HashSet<>(plugin.getPluginMethods());
        // Sorted by name so the listing is stable; overloads share a name, so only the last of
        // them that getMethods() yields is kept.
        Map<String, Method> methods = new TreeMap<>();
        // getMethods() gives public methods only, inherited ones included, so a listed name with
        // no public method behind it is left out.
        for (Method method : plugin.getClass().getMethods()) {
            if (method.isAnnotationPresent(UsedByGodot.class) || named.contains(method.getName())) {
                methods.put(method.getName(), method);
            }
        }
        return methods;
    }

    @Test
    public void run() throws Exception {
        // The default SSL context reads these properties once when first created, so they must be
        // set before any HTTPS use; the store must open with the password changeit.
        if (System.getProperty("trustStore") != null) {
            System.setProperty("javax.net.ssl.trustStore", System.getProperty("trustStore"));
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        }
        // A concurrent set, because request_finished may come from the HTTP plugin's worker
        // threads while the main thread checks it below.
        Set<String> finished = ConcurrentHashMap.newKeySet();
        Godot godot = new Godot(Robolectric.buildActivity(Activity.class).setup().get(),
                (plugin, signal, args) -> {
                    // The first argument of request_finished is the request id, which the wait at
                    // the end matches against the accepted ids.
                    if (signal.getName().equals("request_finished")) {
                        finished.add((String) args[0]);
                    }
                    System.out.println("signal " + plugin + "." + signal.getName() + " "
                            + Arrays.deepToString(args));
                });
        Map<String, GodotPlugin> plugins = loadPlugins(MANIFEST, godot);
        Set<String> accepted = new HashSet<>();
        long longestTimeoutMs = 0;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script")))) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            // A limit of 3 keeps the rest of the line whole in words[2], so a JSON argument with
            // spaces stays one string.
            String[] words = line.trim().split("\\s+", 3);
            // A plugin or method name not in the maps gives null here, and the call below then
            // throws, ending the run at that line.
            GodotPlugin plugin = plugins.get(words[0]);
            Method method = scriptMethods(plugin).get(words[1]);
            int count = method.getParameterCount();
            // Every argument is passed as a string; splitting into at most count pieces gives the
            // rest of the line to the last one, e.g. count 2 and "a b c" gives "a" and "b c".
            Object[] args = count == 0 ? new Object[0] : words[2].split("\\s+", count);
            Object result = method.invoke(plugin, args);
            System.out.println(words[0] + "." + words[1] + " -> " + result);
            // Only requests the plugin accepted are waited for; the longest timeout among them, or
            // 15 s when one names none, bounds the final wait.
            if (words[1].equals("request_async") && Boolean.TRUE.equals(result)) {
                JSONObject request = new JSONObject((String) args[0]);
                accepted.add(request.getString("request_id"));
                longestTimeoutMs = Math.max(longestTimeoutMs,
                        request.optLong("timeout_ms", DEFAULT_TIMEOUT_MS));
            }
            // Runs what the call posted to the main looper, so main-thread signals print right
            // after their call and before the next line runs.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Polls every 20 ms until every accepted id has finished or the longest timeout has passed
        // from now; e.g. timeouts of 300 and 15000 wait at most about 15 s.
        long deadline = System.currentTimeMillis() + longestTimeoutMs;
        while (!finished.containsAll(accepted) && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        for (GodotPlugin plugin : plugins.values()) {
            plugin.onGodotTerminating();
        }
    }
}
