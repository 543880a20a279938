/*
 * Tests the HTTP plugin against real HTTPS servers on loopback, started per test with keys from
 * test resources, while the JVM's default client socket factory trusts only trusted.p12. Each test
 * hands JSON to request_async and reads the recorded signals: request_phase carries a phase name,
 * and request_finished carries a JSON result string, both after the request id. The servers'
 * handler logs each request into received and holds /slow on a latch that tests, and always
 * tearDown, release. tearDown releases that latch, terminates the plugin and only then stops the
 * servers.
 */
package com.dortarix.androidhttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.dortarix.example.RecordedSignals;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.godotengine.godot.Godot;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DortaRixAndroidHttpPluginTest {
    /**
     * One password serves every PKCS12 store in the test resources, both to load it and to unlock
     * the server's key.
     */
    private static final char[] PASSWORD = "changeit".toCharArray();

    private final RecordedSignals signals = new RecordedSignals();
    /**
     * Synchronized because the servers' handler threads append while the test thread reads.
     */
    private final List<String> received = Collections.synchronizedList(new ArrayList<>());
    /**
     * One latch for every /slow request: a single countDown releases all waiting handlers, and
     * each gives up by itself after 20 seconds.
     */
    private final CountDownLatch releaseSlow = new CountDownLatch(1);
    /**
     * Every server started, the untrusted one included, so tearDown can stop them all.
     */
    private final List<HttpsServer> servers = new ArrayList<>();
    private DortaRixAndroidHttpPlugin plugin;
    private int port;

    @Before
    public void setUp() throws Exception {
        TrustManagerFactory trust = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm());
        // Only certificates in trusted.p12 are trusted, so the server started with untrusted.p12
        // fails the handshake.
        trust.init(keyStore("trusted.p12"));
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, trust.getTrustManagers(), null);
        // A JVM-wide default: every HttpsURLConnection that keeps the default factory trusts only
        // these certificates.
        HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
        port = startServer("trusted.p12");
        plugin = new DortaRixAndroidHttpPlugin(new Godot(null, signals));
    }

    @After
    public void tearDown() {
        // Releasing /slow first lets blocked handlers answer and exit before the plugin ends and
        // the servers stop, which stop(0) does without waiting for open exchanges.
        releaseSlow.countDown();
        plugin.onGodotTerminating();
        for (HttpsServer server : servers) {
            server.stop(0);
        }
    }

    @Test
    public void requestAsyncSendsGetAndPostAndReportsEveryPhaseThenOneResult() throws Exception {
        // The caller asks for gzip, yet the server logs Accept-Encoding as identity, so the plugin
        // sends identity whatever the request says.
        assertTrue(plugin.request_async(request("post", port, "/echo", "post",
                ",\"body\":\"score=42\",\"headers\":{\"X-Player\":\"p1\",\"Accept-Encoding\":\"gzip\"}")));
        JSONObject post = finished("post");
        assertEquals("POST /echo p1 identity score=42", received.get(0));
        // Phases arrive in this fixed order, each exactly once.
        assertEquals(List.of("dns", "connect", "tls", "request", "response"), phases("post"));
        assertEquals(1, count("post", "request_finished"));
        assertTrue(post.getBoolean("transport_ok"));
        assertEquals(200, post.getInt("status"));
        assertEquals("response", post.getString("phase"));
        // Response header names come back lowercased, X-Mixed-Case as x-mixed-case, with the value
        // unchanged.
        assertEquals("Kept", post.getJSONObject("headers").getString("x-mixed-case"));
        // The echo handler answers "hello " followed by the request body, here score=42.
        assertEquals("hello score=42", body(post));
        // The result's signature field carries the server's X-Server-Signature header.
        assertEquals("sig-123", post.getString("signature"));
        assertEquals("", post.getString("error"));

        assertTrue(plugin.request_async(request("get", port, "/echo", "get", "")));
        JSONObject get = finished("get");
        // No X-Player header was sent, so getFirst gave null and the log holds "null"; the empty
        // body leaves a trailing space.
        assertEquals("GET /echo null identity ", received.get(1));
        assertEquals(200, get.getInt("status"));
        assertEquals("hello ", body(get));
    }

    @Test
    public void requestAsyncRefusesBadRequestsAtOnce() throws Exception {
        // Each bad request is refused synchronously: not JSON, http instead of https, a Host
        // header, one header name twice differing only in case, and a fractional timeout.
        assertFalse(plugin.request_async("not json"));
        assertFalse(plugin.request_async(request("plain", port, "/echo", "get", "")
                .replace("https://", "http://")));
        assertFalse(plugin.request_async(request("host", port, "/echo", "get",
                ",\"headers\":{\"Host\":\"example\"}")));
        assertFalse(plugin.request_async(request("twice", port, "/echo", "get",
                ",\"headers\":{\"X-A\":\"1\",\"x-a\":\"2\"}")));
        assertFalse(plugin.request_async(request("timeout", port, "/echo", "get",
                ",\"timeout_ms\":1.5")));

        // Every /slow request hangs on the latch, so capacity requests fill both running and
        // queued places.
        int capacity = DortaRixAndroidHttpPlugin.MAX_CONCURRENT_REQUESTS
                + DortaRixAndroidHttpPlugin.MAX_QUEUED_REQUESTS;
        for (int index = 0; index < capacity; index++) {
            assertTrue(plugin.request_async(request("slow" + index, port, "/slow", "get", "")));
        }
        // A pending id such as slow0 is refused when reused, and a request past capacity is
        // refused without emitting any signal.
        assertFalse(plugin.request_async(request("slow0", port, "/slow", "get", "")));
        assertFalse(plugin.request_async(request("one-too-many", port, "/slow", "get", "")));
        assertTrue(signals.about("one-too-many").isEmpty());
    }

    @Test
    public void errorStatusAndOversizedResponsesKeepStatusAndHeaders() throws Exception {
        // A 404 still counts as transport success, keeping the status and the error body.
        assertTrue(plugin.request_async(request("missing", port, "/missing", "get", "")));
        JSONObject missing = finished("missing");
        assertTrue(missing.getBoolean("transport_ok"));
        assertEquals(404, missing.getInt("status"));
        assertEquals("no such page", body(missing));
        assertEquals("", missing.getString("error"));

        // One body declares its length, the other is chunked and is cut while being read.
        for (String path : new String[] {"/echo", "/chunked"}) {
            // A 3-byte limit is below the 6-byte "hello " reply; /echo announces its length, while
            // /chunked exceeds the limit only while the body is read.
            assertTrue(plugin.request_async(request(path, port, path, "get",
                    ",\"max_response_bytes\":3")));
            JSONObject large = finished(path);
            assertFalse(large.getBoolean("transport_ok"));
            assertEquals("response_too_large", large.getString("error"));
            assertEquals(200, large.getInt("status"));
            assertEquals("sig-123", large.getString("signature"));
            assertEquals("Kept", large.getJSONObject("headers").getString("x-mixed-case"));
            assertEquals("", large.getString("body_base64"));
        }
    }

    @Test
    public void failuresEndWithTheErrorOfTheirPhase() throws Exception {
        // /slow waits for the latch, so a 300 ms timeout ends the request through the plugin's
        // watchdog.
        assertTrue(plugin.request_async(request("slow", port, "/slow", "get",
                ",\"timeout_ms\":300")));
        assertEquals("http_watchdog_timeout", finished("slow").getString("error"));

        int closedPort;
        // Binding port 0 and closing the socket leaves a port with no listener, so connecting to
        // it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        assertTrue(plugin.request_async(request("refused", closedPort, "/echo", "get", "")));
        JSONObject refused = finished("refused");
        assertEquals("http_connect_failed", refused.getString("error"));
        assertEquals("connect", refused.getString("phase"));

        // The untrusted server's certificate is not in the client's trust store, so the request
        // fails in the tls phase.
        assertTrue(plugin.request_async(request("untrusted", startServer("untrusted.p12"),
                "/echo", "get", "")));
        JSONObject untrusted = finished("untrusted");
        assertFalse(untrusted.getBoolean("transport_ok"));
        assertEquals("http_tls_failed", untrusted.getString("error"));
        assertEquals("tls", untrusted.getString("phase"));
    }

    @Test
    public void cancelRequestEndsAPendingRequestOnce() throws Exception {
        assertFalse(plugin.cancel_request("unknown"));
        assertTrue(plugin.request_async(request("slow", port, "/slow", "get", "")));
        // Waiting for the first request_phase makes sure the request is pending before it is
        // cancelled.
        signals.await("request_phase", "slow");

        assertTrue(plugin.cancel_request("slow"));
        assertEquals("request_cancelled", finished("slow").getString("error"));
        // Once finished, the id is no longer pending, so a second cancel is refused.
        assertFalse(plugin.cancel_request("slow"));
        // Releasing /slow and waiting 500 ms gives a late reply the chance to emit a second
        // request_finished; the checks below prove none came.
        releaseSlow.countDown();
        Thread.sleep(500);
        List<Object[]> about = signals.about("slow");
        assertEquals("request_finished", about.get(about.size() - 1)[0]);
        assertEquals(1, count("slow", "request_finished"));
    }

    @Test
    public void terminatingEndsPendingRequestsSilentlyAndRefusesNewOnes() throws Exception {
        // Records the thread that emits each signal; the first is the worker running the slow
        // request.
        List<Thread> workers = Collections.synchronizedList(new ArrayList<>());
        plugin = new DortaRixAndroidHttpPlugin(new Godot(null, (name, signal, args) -> {
            workers.add(Thread.currentThread());
            signals.onSignal(name, signal, args);
        }));
        assertTrue(plugin.request_async(request("slow", port, "/slow", "get", "")));
        // Polls up to 1,000 times at 10 ms, about 10 s, until the request phase shows the worker
        // has sent the request and is waiting for the reply.
        for (int tries = 0; tries < 1_000 && !phases("slow").contains("request"); tries++) {
            Thread.sleep(10);
        }

        // The worker is blocked reading the slow reply; terminating closes its connection.
        plugin.onGodotTerminating();
        // The latch is still closed here, so the worker can only have ended because terminating
        // closed its connection.
        workers.get(0).join(3_000);
        assertFalse(workers.get(0).isAlive());
        releaseSlow.countDown();
        Thread.sleep(500);
        // Termination ends pending requests without emitting request_finished, even after the
        // server finally answers.
        assertEquals(0, count("slow", "request_finished"));
        assertFalse(plugin.request_async(request("after", port, "/echo", "get", "")));
    }

    private static String request(String id, int port, String path, String method, String more) {
        return "{\"request_id\":\"" + id + "\",\"url\":\"https://127.0.0.1:" + port + path
                + "\",\"method\":\"" + method + "\"" + more + "}";
    }

    /**
     * Recorded signals are {name, request id, payload}, so index 2 is the result JSON.
     */
    private JSONObject finished(String id) throws Exception {
        return new JSONObject((String) signals.await("request_finished", id)[2]);
    }

    private List<String> phases(String id) {
        List<String> phases = new ArrayList<>();
        for (Object[] signal : signals.about(id)) {
            if (signal[0].equals("request_phase")) {
                phases.add((String) signal[2]);
            }
        }
        return phases;
    }

    private int count(String id, String name) {
        int count = 0;
        for (Object[] signal : signals.about(id)) {
            count += signal[0].equals(name) ? 1 : 0;
        }
        return count;
    }

    private static String body(JSONObject result) throws Exception {
        return new String(Base64.decode(result.getString("body_base64"), Base64.DEFAULT),
                StandardCharsets.UTF_8);
    }

    /**
     * Stores load from the root of the test classpath.
     */
    private static KeyStore keyStore(String name) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = DortaRixAndroidHttpPluginTest.class.getResourceAsStream("/" + name)) {
            store.load(input, PASSWORD);
        }
        return store;
    }

    /**
     * Starts an HTTPS server on loopback with the key in name: /echo answers "hello " and the
     * request body, /chunked the same without a length, /missing a 404, and /slow waits until the
     * test releases it.
     */
    private int startServer(String name) throws Exception {
        KeyManagerFactory keys = KeyManagerFactory.getInstance(
                KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore(name), PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        // Port 0 picks a free port on loopback, and a backlog of 0 uses the system default.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        // A cached pool gives each exchange its own thread, so handlers held on /slow do not block
        // other paths.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String requestBody = new String(exchange.getRequestBody().readAllBytes(),
                    StandardCharsets.UTF_8);
            received.add(exchange.getRequestMethod() + " " + path + " "
                    + exchange.getRequestHeaders().getFirst("X-Player") + " "
                    + exchange.getRequestHeaders().getFirst("Accept-Encoding") + " " + requestBody);
            if (path.equals("/slow")) {
                try {
                    // Waits at most 20 seconds, then answers anyway.
                    releaseSlow.await(20, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                }
            }
            byte[] body = (path.equals("/missing") ? "no such page" : "hello " + requestBody)
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("X-Server-Signature", "sig-123");
            exchange.getResponseHeaders().add("X-Mixed-Case", "Kept");
            // With HttpServer a length of 0 means a chunked body, so only /chunked omits
            // Content-Length.
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200,
                    path.equals("/chunked") ? 0 : body.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(body);
            }
        });
        server.start();
        servers.add(server);
        return server.getAddress().getPort();
    }
}
