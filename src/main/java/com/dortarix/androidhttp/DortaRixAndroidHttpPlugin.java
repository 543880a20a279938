/*
 * Runs HTTPS requests for a Godot game off the engine thread and reports progress and results
 * through two signals. request_async parses a JSON request into a RequestSpec and registers a
 * RequestState in the pending map under its request id. It then schedules a watchdog for the
 * timeout and submits execute to a bounded worker pool. execute moves through the phases dns,
 * connect, tls, request and response, emitting request_phase as each is reached. Results go
 * through complete, whose completed flag lets only one of the worker, the watchdog or
 * cancel_request emit request_finished; shutdown claims the flag without emitting. Connections
 * abandoned by the watchdog or a cancel are disconnected on a separate single-thread cleanup
 * executor.
 */
package com.dortarix.androidhttp;

import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;

import org.godotengine.godot.Godot;
import org.godotengine.godot.plugin.GodotPlugin;
import org.godotengine.godot.plugin.SignalInfo;
import org.godotengine.godot.plugin.UsedByGodot;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Per-request mutable data lives in RequestState objects held in pending, so the worker, watchdog,
 * cleanup and engine threads share only those objects and the shuttingDown flag.
 */
public final class DortaRixAndroidHttpPlugin extends GodotPlugin {
    public static final String PLUGIN_NAME = "DortaRixAndroidHttp";

    /**
     * Counted in characters of the raw string and checked before any JSON parsing: 4 * 1024 * 1024
     * = 4,194,304.
     */
    static final int MAX_REQUEST_JSON_CHARS = 4 * 1024 * 1024;
    /**
     * Four running plus eight queued requests fill the request executor, so a thirteenth
     * outstanding submission is rejected and request_async returns false.
     */
    static final int MAX_CONCURRENT_REQUESTS = 4;
    static final int MAX_QUEUED_REQUESTS = 8;
    /**
     * One value serves as the watchdog delay and separately as the connect and read timeouts; a
     * caller value outside MIN..MAX makes the request invalid rather than being clamped.
     */
    static final int DEFAULT_TIMEOUT_MS = 15_000;
    static final int MIN_TIMEOUT_MS = 100;
    static final int MAX_TIMEOUT_MS = 120_000;
    /**
     * A caller's max_response_bytes must lie between 1 and MAX_RESPONSE_BYTES, which equals this
     * default.
     */
    static final int DEFAULT_MAX_RESPONSE_BYTES = 2 * 1024 * 1024;
    static final int MAX_BODY_BYTES = 2 * 1024 * 1024;
    static final int MAX_RESPONSE_BYTES = DEFAULT_MAX_RESPONSE_BYTES;
    /**
     * Request header limits; the byte budget sums name and value lengths in characters.
     */
    static final int MAX_HEADER_COUNT = 64;
    static final int MAX_HEADER_NAME_CHARS = 128;
    static final int MAX_HEADER_VALUE_CHARS = 8_192;
    static final int MAX_HEADER_BYTES = 32 * 1024;
    static final int MAX_URL_CHARS = 2_048;
    /**
     * Response header limits; breaching any of them throws IOException while in the response
     * phase.
     */
    static final int MAX_RESPONSE_HEADER_COUNT = 64;
    static final int MAX_RESPONSE_HEADER_VALUE_CHARS = 8_192;
    static final int MAX_RESPONSE_HEADER_BYTES = 32 * 1024;

    /**
     * Phase names double as the request_phase payload and the result's phase field, ranked 0 to 4
     * in this order by phaseRank.
     */
    static final String PHASE_DNS = "dns";
    static final String PHASE_CONNECT = "connect";
    static final String PHASE_TLS = "tls";
    static final String PHASE_REQUEST = "request";
    static final String PHASE_RESPONSE = "response";

    /**
     * Codes placed in the result's error field; an empty string there means the body was read.
     */
    static final String ERROR_INVALID_REQUEST = "request_invalid";
    static final String ERROR_DNS_FAILED = "http_dns_failed";
    static final String ERROR_CONNECT_FAILED = "http_connect_failed";
    static final String ERROR_TLS_FAILED = "http_tls_failed";
    static final String ERROR_CONNECTION_FAILED = "http_connection_failed";
    static final String ERROR_REQUEST_FAILED = "http_request_failed";
    static final String ERROR_RESPONSE_TOO_LARGE = "response_too_large";
    static final String ERROR_RESPONSE_READ_FAILED = "http_connection_failed";
    static final String ERROR_WATCHDOG_TIMEOUT = "http_watchdog_timeout";
    static final String ERROR_REQUEST_CANCELLED = "request_cancelled";

    /**
     * Arguments: request id, phase name, milliseconds since the request was accepted.
     */
    private static final SignalInfo REQUEST_PHASE = new SignalInfo(
            "request_phase", String.class, String.class, Integer.class);
    /**
     * Arguments: request id and the result serialized as a JSON string.
     */
    private static final SignalInfo REQUEST_FINISHED = new SignalInfo(
            "request_finished", String.class, String.class);
    private static final Set<String> PHASES = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList(
                    PHASE_DNS, PHASE_CONNECT, PHASE_TLS, PHASE_REQUEST, PHASE_RESPONSE)));
    /**
     * Compared against lower-cased names, so any casing of these headers makes the whole request
     * invalid.
     */
    private static final Set<String> FORBIDDEN_REQUEST_HEADERS = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList(
                    "connection",
                    "content-length",
                    "host",
                    "proxy-connection",
                    "transfer-encoding",
                    "upgrade")));
    /**
     * Daemon threads so pool threads do not keep the process alive on their own.
     */
    private static final ThreadFactory REQUEST_THREAD_FACTORY = new NamedDaemonThreadFactory(
            "DortaRixAndroidHttp-request");
    private static final ThreadFactory WATCHDOG_THREAD_FACTORY = new NamedDaemonThreadFactory(
            "DortaRixAndroidHttp-watchdog");
    private static final ThreadFactory CLEANUP_THREAD_FACTORY = new NamedDaemonThreadFactory(
            "DortaRixAndroidHttp-cleanup");

    /**
     * Holds only requests not yet completed; complete removes entries, which lets a finished id be
     * reused and lets cancel_request find live requests.
     */
    private final ConcurrentHashMap<String, RequestState> pending = new ConcurrentHashMap<>();
    private final ThreadPoolExecutor requestExecutor;
    private final ScheduledExecutorService watchdogExecutor;
    private final ThreadPoolExecutor cleanupExecutor;
    /**
     * Set once in onGodotTerminating; afterwards new requests are refused and no signals are
     * emitted.
     */
    private volatile boolean shuttingDown;

    public DortaRixAndroidHttpPlugin(Godot godot) {
        super(godot);
        // Core and maximum size are equal, so the pool never grows past four threads; AbortPolicy
        // turns a full queue into RejectedExecutionException.
        requestExecutor = new ThreadPoolExecutor(
                MAX_CONCURRENT_REQUESTS, MAX_CONCURRENT_REQUESTS,
                0L, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<Runnable>(MAX_QUEUED_REQUESTS),
                REQUEST_THREAD_FACTORY,
                new ThreadPoolExecutor.AbortPolicy());
        watchdogExecutor = Executors.newScheduledThreadPool(1, WATCHDOG_THREAD_FACTORY);
        // 4 + 8 = 12, the number of requests the request executor can hold at once.
        int cleanupCapacity = MAX_CONCURRENT_REQUESTS + MAX_QUEUED_REQUESTS;
        cleanupExecutor = new ThreadPoolExecutor(
                1, 1,
                0L, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<Runnable>(cleanupCapacity),
                CLEANUP_THREAD_FACTORY,
                new ThreadPoolExecutor.AbortPolicy());
    }

    @NonNull
    @Override
    public String getPluginName() {
        return PLUGIN_NAME;
    }

    @NonNull
    @Override
    public Set<SignalInfo> getPluginSignals() {
        return new HashSet<>(Arrays.asList(REQUEST_PHASE, REQUEST_FINISHED));
    }

    @NonNull
    @Override
    public List<String> getPluginMethods() {
        return Arrays.asList("request_async", "cancel_request");
    }

    /**
     * Returns true only when the request is accepted; the outcome arrives later through
     * request_finished. False means shutdown, invalid JSON, an id already pending, or a full
     * executor, and no signal follows.
     */
    @UsedByGodot
    public boolean request_async(@NonNull String requestJson) {
        if (shuttingDown) {
            return false;
        }
        RequestSpec spec = RequestSpec.parse(requestJson);
        // containsKey is a cheap early exit; putIfAbsent below settles a race between two calls
        // with the same id.
        if (spec == null || pending.containsKey(spec.requestId)) {
            return false;
        }
        RequestState state = new RequestState(spec);
        if (pending.putIfAbsent(spec.requestId, state) != null) {
            return false;
        }
        try {
            // The watchdog is armed before submission; when it fires it passes true so the worker
            // is interrupted and the connection disconnected.
            state.watchdogFuture = watchdogExecutor.schedule(
                    () -> completeWithError(state, ERROR_WATCHDOG_TIMEOUT, true),
                    spec.timeoutMs, TimeUnit.MILLISECONDS);
            state.workerFuture = requestExecutor.submit(() -> execute(state));
        } catch (RejectedExecutionException ignored) {
            pending.remove(spec.requestId, state);
            state.completed.set(true);
            if (state.watchdogFuture != null) {
                state.watchdogFuture.cancel(false);
            }
            return false;
        }
        return true;
    }

    /**
     * Returns true only when this call delivered the terminal result, which then carries
     * request_cancelled; unknown, finished or concurrently finished ids give false.
     */
    @UsedByGodot
    public boolean cancel_request(@NonNull String requestId) {
        if (requestId == null || requestId.isEmpty()) {
            return false;
        }
        RequestState state = pending.get(requestId);
        if (state == null) {
            return false;
        }
        return completeWithError(state, ERROR_REQUEST_CANCELLED, true);
    }

    /**
     * Each pending request is claimed with compareAndSet so a concurrent complete cannot also
     * handle it; claimed requests get no request_finished signal.
     */
    @Override
    public void onGodotTerminating() {
        shuttingDown = true;
        for (RequestState state : pending.values()) {
            if (state.completed.compareAndSet(false, true)) {
                pending.remove(state.spec.requestId, state);
                cancelWatchdog(state);
                cancelWorker(state);
                scheduleDisconnect(state);
            }
        }
        requestExecutor.shutdownNow();
        watchdogExecutor.shutdownNow();
        // shutdown() rather than shutdownNow(), so the disconnects queued above still run.
        cleanupExecutor.shutdown();
        super.onGodotTerminating();
    }

    /**
     * Runs on a request thread. completed is rechecked at stage boundaries so a cancelled or
     * timed-out request stops early, and the last emitted phase decides the error code for generic
     * IOExceptions.
     */
    private void execute(@NonNull RequestState state) {
        HttpsURLConnection connection = null;
        RequestSpec spec = state.spec;
        try {
            if (state.completed.get()) {
                return;
            }
            emitPhase(state, PHASE_DNS);
            URL url = new URL(spec.url);
            // Rejects non-HTTPS URLs, an empty host, user info and a fragment; RequestSpec.parse
            // checks only the scheme prefix.
            if (!"https".equalsIgnoreCase(url.getProtocol()) || url.getHost().isEmpty()
                    || url.getUserInfo() != null || url.getRef() != null) {
                completeWithError(state, ERROR_INVALID_REQUEST, false);
                return;
            }
            // Resolution is done here only to report DNS failure in its own phase; the addresses
            // are not passed to the connection.
            InetAddress[] addresses = InetAddress.getAllByName(url.getHost());
            if (addresses == null || addresses.length == 0) {
                completeWithError(state, ERROR_DNS_FAILED, false);
                return;
            }

            emitPhase(state, PHASE_CONNECT);
            if (state.completed.get()) {
                return;
            }
            URLConnection openedConnection = url.openConnection();
            if (!(openedConnection instanceof HttpsURLConnection)) {
                completeWithError(state, ERROR_INVALID_REQUEST, false);
                return;
            }
            connection = (HttpsURLConnection) openedConnection;
            // Published so scheduleDisconnect on another thread can close it; the following
            // recheck returns if the request completed meanwhile, and the finally block then
            // disconnects.
            state.connection = connection;
            if (state.completed.get()) {
                return;
            }
            configureConnection(connection, spec);
            connection.connect();
            // connect() includes the handshake, so tls is emitted only after it succeeds; a
            // handshake failure arrives as SSLException, whose handler emits tls itself.
            emitPhase(state, PHASE_TLS);
            emitPhase(state, PHASE_REQUEST);
            // Written only for a non-empty body, matching setDoOutput and the fixed-length mode
            // set in configureConnection.
            if (spec.body.length > 0) {
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(spec.body);
                }
            }

            int status = connection.getResponseCode();
            // Codes outside 100..599, including -1 for an unparsable status line, are treated as a
            // transport failure.
            if (status < 100 || status > 599) {
                completeWithError(state, ERROR_CONNECTION_FAILED, false);
                return;
            }
            emitPhase(state, PHASE_RESPONSE);
            Map<String, String> headers = responseHeaders(connection);
            // Stored before the body is read so a size error or a watchdog firing during the read
            // can still report status and headers.
            state.responseStatus = status;
            state.responseHeaders = Collections.unmodifiableMap(new LinkedHashMap<>(headers));
            // An unknown length is -1 and passes this check; readBounded enforces the limit on the
            // actual bytes.
            long declaredLength = connection.getContentLengthLong();
            if (declaredLength > spec.maxResponseBytes) {
                completeWithResponseError(state, status, headers, ERROR_RESPONSE_TOO_LARGE);
                return;
            }
            // For 4xx and 5xx the error stream is read; it may be null, giving an empty body.
            InputStream input = status >= 400
                    ? connection.getErrorStream() : connection.getInputStream();
            byte[] body = readBounded(input, spec.maxResponseBytes);
            // transport_ok is true whenever a body was read, whatever the HTTP status.
            JSONObject result = resultBase(state, true, status);
            result.put("headers", new JSONObject(headers));
            result.put("body_base64", Base64.encodeToString(body, Base64.NO_WRAP));
            result.put("signature", signature(headers));
            result.put("error", "");
            complete(state, result, true, false);
        } catch (ResponseTooLargeException ignored) {
            completeWithResponseError(state, state.responseStatus, state.responseHeaders,
                    ERROR_RESPONSE_TOO_LARGE);
        } catch (MalformedURLException ignored) {
            completeWithError(state, ERROR_INVALID_REQUEST, false);
        } catch (UnknownHostException ignored) {
            completeWithError(state, ERROR_DNS_FAILED, false);
        } catch (SSLException ignored) {
            // Emitting tls first makes the result's phase read tls; emitPhase ignores it if the
            // request already completed.
            emitPhase(state, PHASE_TLS);
            completeWithError(state, ERROR_TLS_FAILED, false);
        } catch (SocketTimeoutException ignored) {
            // Connect and read timeouts report the same code as the watchdog.
            completeWithError(state, ERROR_WATCHDOG_TIMEOUT, false);
        } catch (IOException ignored) {
            // For example, an IOException after the request phase was emitted yields
            // http_request_failed.
            completeWithError(state, errorForPhase(state.currentPhase), false);
        } catch (JSONException ignored) {
            completeWithError(state, ERROR_CONNECTION_FAILED, false);
        } catch (RuntimeException ignored) {
            completeWithError(state, ERROR_REQUEST_FAILED, false);
        } finally {
            // Runs on every exit; clearing state.connection leaves nothing for a later
            // scheduleDisconnect.
            if (connection != null) {
                connection.disconnect();
                state.connection = null;
            }
        }
    }

    /**
     * Redirects are disabled, so a 3xx is returned as the result. The caller's Accept-Encoding is
     * dropped and identity forced, so the server is asked not to compress the body.
     */
    private static void configureConnection(@NonNull HttpsURLConnection connection,
            @NonNull RequestSpec spec) throws IOException {
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setAllowUserInteraction(false);
        connection.setConnectTimeout(spec.timeoutMs);
        connection.setReadTimeout(spec.timeoutMs);
        connection.setRequestMethod(spec.method);
        connection.setDoInput(true);
        connection.setDoOutput(spec.body.length > 0);
        for (Map.Entry<String, String> header : spec.headers.entrySet()) {
            if (!"accept-encoding".equalsIgnoreCase(header.getKey())) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        connection.setRequestProperty("Accept-Encoding", "identity");
        if (spec.body.length > 0) {
            // Sends a Content-Length of the body size instead of buffering; it must be set before
            // connect(), which execute calls next.
            connection.setFixedLengthStreamingMode(spec.body.length);
        }
    }

    /**
     * Names are lower-cased and repeated values joined. A null-named entry is skipped. A 65th
     * header, an invalid name, a control character or an overlong value throws IOException,
     * reported as http_connection_failed because the phase is response. Names equal after
     * lower-casing overwrite each other.
     */
    @NonNull
    private Map<String, String> responseHeaders(@NonNull HttpsURLConnection connection)
            throws IOException {
        Map<String, String> result = new LinkedHashMap<>();
        Map<String, List<String>> rawHeaders = connection.getHeaderFields();
        if (rawHeaders == null) {
            return result;
        }
        int totalBytes = 0;
        for (Map.Entry<String, List<String>> entry : rawHeaders.entrySet()) {
            String rawName = entry.getKey();
            // The status line is exposed with a null name; it is not an HTTP header.
            if (rawName == null || rawName.isEmpty()) {
                continue;
            }
            if (result.size() >= MAX_RESPONSE_HEADER_COUNT) {
                throw new IOException("response headers exceeded bound");
            }
            String name = rawName.toLowerCase(Locale.ROOT);
            if (!validHeaderName(name)) {
                throw new IOException("response header name invalid");
            }
            List<String> values = entry.getValue();
            String value = values == null ? "" : joinHeaderValues(values);
            if (value.length() > MAX_RESPONSE_HEADER_VALUE_CHARS
                    || containsControl(value)) {
                throw new IOException("response header value invalid");
            }
            // Characters stand in for bytes: content-type with text/plain adds 12 + 10 = 22.
            totalBytes += name.length() + value.length();
            if (totalBytes > MAX_RESPONSE_HEADER_BYTES) {
                throw new IOException("response headers exceeded bound");
            }
            result.put(name, value);
        }
        return result;
    }

    @NonNull
    // Repeated header values are folded into one comma-separated value.
    private static String joinHeaderValues(@NonNull List<String> values) {
        StringBuilder result = new StringBuilder();
        for (String value : values) {
            if (value == null) {
                continue;
            }
            if (result.length() > 0) {
                result.append(',');
            }
            result.append(value.trim());
        }
        return result.toString();
    }

    @NonNull
    private static String signature(@NonNull Map<String, String> headers) {
        String signature = headers.get("x-server-signature");
        return signature == null ? "" : signature;
    }

    /**
     * Reads in 8 KiB chunks and closes the stream. With maxBytes 10,000, a read of 8,192 leaves
     * 1,808; a following read of 2,000 exceeds that and throws, while exactly maxBytes is
     * accepted.
     */
    @NonNull
    private static byte[] readBounded(@Nullable InputStream stream, int maxBytes)
            throws IOException {
        if (stream == null) {
            return new byte[0];
        }
        try (InputStream input = stream; ByteArrayOutputStream output = new ByteArrayOutputStream(
                Math.min(maxBytes, 8_192))) {
            byte[] buffer = new byte[8_192];
            int remaining = maxBytes;
            int read;
            while ((read = input.read(buffer)) != -1) {
                if (read > remaining) {
                    throw new ResponseTooLargeException();
                }
                output.write(buffer, 0, read);
                remaining -= read;
            }
            return output.toByteArray();
        }
    }

    /**
     * Reports the status and headers captured on the state, 0 and an empty map before a response.
     * The disconnect flag doubles as interruptWorker: watchdog and cancel pass true from other
     * threads, the worker passes false because it is the worker and disconnects in its own
     * finally.
     */
    private boolean completeWithError(@NonNull RequestState state, @NonNull String error,
            boolean disconnect) {
        try {
            JSONObject result = resultBase(state, false, state.responseStatus);
            Map<String, String> headers = state.responseHeaders;
            result.put("headers", new JSONObject(headers));
            result.put("body_base64", "");
            result.put("signature", signature(headers));
            result.put("error", error);
            return complete(state, result, disconnect, disconnect);
        } catch (JSONException ignored) {
            return false;
        }
    }

    /**
     * Worker-side failure after the response headers: the connection is queued for disconnect but
     * the calling worker thread is not interrupted.
     */
    private boolean completeWithResponseError(@NonNull RequestState state, int status,
            @NonNull Map<String, String> headers, @NonNull String error) {
        try {
            JSONObject result = resultBase(state, false, status);
            result.put("headers", new JSONObject(headers));
            result.put("body_base64", "");
            result.put("signature", signature(headers));
            result.put("error", error);
            return complete(state, result, true, false);
        } catch (JSONException ignored) {
            return false;
        }
    }

    /**
     * phase falls back to dns when no phase was ever emitted; elapsed_ms counts from RequestState
     * creation.
     */
    @NonNull
    private JSONObject resultBase(@NonNull RequestState state, boolean transportOk, int status)
            throws JSONException {
        JSONObject result = new JSONObject();
        result.put("transport_ok", transportOk);
        result.put("status", status);
        result.put("phase", state.currentPhase.isEmpty() ? PHASE_DNS : state.currentPhase);
        result.put("elapsed_ms", elapsedMs(state));
        return result;
    }

    /**
     * Returns false when another path already claimed the request. Removal uses both key and
     * value, so a newer request with the same id is left alone; because removal precedes the
     * signal, a handler reacting to request_finished can reuse the id at once.
     */
    private boolean complete(@NonNull RequestState state, @NonNull JSONObject result,
            boolean disconnect, boolean interruptWorker) {
        // Guarantee exactly one terminal result per request.
        if (!state.completed.compareAndSet(false, true)) {
            return false;
        }
        pending.remove(state.spec.requestId, state);
        cancelWatchdog(state);
        if (!shuttingDown) {
            emitSignal(REQUEST_FINISHED, state.spec.requestId, result.toString());
        }
        if (interruptWorker) {
            cancelWorker(state);
        }
        if (disconnect) {
            scheduleDisconnect(state);
        }
        return true;
    }

    /**
     * cancel(false) does not interrupt, so a watchdog task running complete can cancel its own
     * future harmlessly.
     */
    private static void cancelWatchdog(@NonNull RequestState state) {
        ScheduledFuture<?> watchdog = state.watchdogFuture;
        if (watchdog != null) {
            watchdog.cancel(false);
        }
    }

    /**
     * cancel(true) interrupts a running worker; a still-queued task never runs.
     */
    private static void cancelWorker(@NonNull RequestState state) {
        Future<?> worker = state.workerFuture;
        if (worker != null) {
            worker.cancel(true);
        }
    }

    /**
     * Clearing the reference before queueing means a second call finds nothing to disconnect. The
     * close runs on the cleanup thread so the watchdog or engine thread does not block on the
     * socket; a full or shut-down queue drops it.
     */
    private void scheduleDisconnect(@NonNull RequestState state) {
        HttpsURLConnection connection = state.connection;
        // Detach before queueing the disconnect.
        state.connection = null;
        if (connection != null) {
            try {
                cleanupExecutor.execute(() -> connection.disconnect());
            } catch (RejectedExecutionException ignored) {
                // Bounded cleanup is best-effort.
            }
        }
    }

    /**
     * Unknown phases and backward or repeated moves are ignored. Example: from connect (rank 1),
     * tls (rank 2) is accepted but connect again is not. The check and update share the state lock
     * so two threads cannot both advance; the signal is sent outside the lock.
     */
    private void emitPhase(@NonNull RequestState state, @NonNull String phase) {
        if (!PHASES.contains(phase) || shuttingDown || state.completed.get()) {
            return;
        }
        synchronized (state) {
            if (state.completed.get()
                    || phaseRank(phase) <= phaseRank(state.currentPhase)) {
                return;
            }
            state.currentPhase = phase;
        }
        emitSignal(REQUEST_PHASE, state.spec.requestId, phase, elapsedMs(state));
    }

    /**
     * null, empty and unknown names rank -1, so the first real phase always counts as an advance.
     */
    private static int phaseRank(@Nullable String phase) {
        if (phase == null || phase.isEmpty()) {
            return -1;
        }
        if (PHASE_DNS.equals(phase)) {
            return 0;
        }
        if (PHASE_CONNECT.equals(phase)) {
            return 1;
        }
        if (PHASE_TLS.equals(phase)) {
            return 2;
        }
        if (PHASE_REQUEST.equals(phase)) {
            return 3;
        }
        return PHASE_RESPONSE.equals(phase) ? 4 : -1;
    }

    @NonNull
    private static String errorForPhase(@Nullable String phase) {
        if (phase == null || phase.isEmpty() || PHASE_DNS.equals(phase)) {
            return ERROR_DNS_FAILED;
        }
        if (PHASE_CONNECT.equals(phase)) {
            return ERROR_CONNECT_FAILED;
        }
        if (PHASE_TLS.equals(phase)) {
            return ERROR_TLS_FAILED;
        }
        if (PHASE_RESPONSE.equals(phase)) {
            return ERROR_CONNECTION_FAILED;
        }
        return ERROR_REQUEST_FAILED;
    }

    /**
     * nanoTime is monotonic; the result is clamped to 0..Integer.MAX_VALUE.
     */
    private static int elapsedMs(@NonNull RequestState state) {
        long elapsed = System.nanoTime() - state.startedNanos;
        return (int) Math.min(Integer.MAX_VALUE,
                TimeUnit.NANOSECONDS.toMillis(Math.max(0L, elapsed)));
    }

    /**
     * Accepts 1 to 128 token characters (letters, digits and the listed symbols); used for request
     * names as given and response names after lower-casing.
     */
    static boolean validHeaderName(@Nullable String name) {
        if (name == null || name.isEmpty() || name.length() > MAX_HEADER_NAME_CHARS) {
            return false;
        }
        for (int index = 0; index < name.length(); index++) {
            char character = name.charAt(index);
            boolean allowed = (character >= 'A' && character <= 'Z')
                    || (character >= 'a' && character <= 'z')
                    || (character >= '0' && character <= '9')
                    || "!#$%&'*+-.^_`|~".indexOf(character) >= 0;
            if (!allowed) {
                return false;
            }
        }
        return true;
    }

    /**
     * null counts as containing a control character so callers reject it; tab, like every
     * character below 0x20, and DEL are rejected.
     */
    static boolean containsControl(@Nullable String value) {
        if (value == null) {
            return true;
        }
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            if (character == '\r' || character == '\n' || character == 0x7f
                    || character < 0x20) {
                return true;
            }
        }
        return false;
    }

    /**
     * An IOException subclass so it passes through readBounded's throws clause; execute catches it
     * before the general IOException handler.
     */
    private static final class ResponseTooLargeException extends IOException {
        private static final long serialVersionUID = 1L;
    }

    /**
     * Immutable parsed request; the body is held as UTF-8 bytes and headers keep the caller's
     * casing.
     */
    static final class RequestSpec {
        final String requestId;
        final String url;
        final String method;
        final Map<String, String> headers;
        final byte[] body;
        final int timeoutMs;
        final int maxResponseBytes;

        RequestSpec(String requestId, String url, String method,
                Map<String, String> headers, byte[] body, int timeoutMs,
                int maxResponseBytes) {
            this.requestId = requestId;
            this.url = url;
            this.method = method;
            this.headers = headers;
            this.body = body;
            this.timeoutMs = timeoutMs;
            this.maxResponseBytes = maxResponseBytes;
        }

        @Nullable
        static RequestSpec parse(@Nullable String requestJson) {
            if (requestJson == null || requestJson.length() == 0
                    || requestJson.length() > MAX_REQUEST_JSON_CHARS) {
                return null;
            }
            try {
                JSONObject object = new JSONObject(requestJson);
                String requestId = requiredString(object, "request_id", 1, 128);
                String url = requiredString(object, "url", 1, MAX_URL_CHARS);
                if (requestId == null || url == null
                        || !url.regionMatches(true, 0, "https://", 0, 8)
                        || containsControl(url)) {
                    return null;
                }
                String method = requiredString(object, "method", 1, 16);
                if (method == null) {
                    return null;
                }
                // Lower-case input is accepted: "post" becomes "POST"; "1GET" fails the pattern
                // because it must begin with a letter.
                method = method.toUpperCase(Locale.ROOT);
                if (!method.matches("[A-Z][A-Z0-9-]{0,15}")) {
                    return null;
                }
                Object rawBody = object.has("body") ? object.get("body") : "";
                if (!(rawBody instanceof String)) {
                    return null;
                }
                // Length is checked in UTF-8 bytes, so "é" counts as 2 toward MAX_BODY_BYTES.
                byte[] body = ((String) rawBody).getBytes(StandardCharsets.UTF_8);
                if (body.length > MAX_BODY_BYTES) {
                    return null;
                }
                Map<String, String> headers = parseHeaders(object.opt("headers"));
                if (headers == null) {
                    return null;
                }
                int timeout = boundedInteger(object, "timeout_ms", DEFAULT_TIMEOUT_MS,
                        MIN_TIMEOUT_MS, MAX_TIMEOUT_MS);
                int maxResponse = boundedInteger(object, "max_response_bytes",
                        DEFAULT_MAX_RESPONSE_BYTES, 1, MAX_RESPONSE_BYTES);
                // boundedInteger returns -1 as its failure marker; the minimums of 100 and 1 keep
                // it from being a valid value.
                if (timeout < 0 || maxResponse < 0) {
                    return null;
                }
                return new RequestSpec(requestId, url, method,
                        Collections.unmodifiableMap(headers), body, timeout, maxResponse);
            } catch (JSONException | NumberFormatException ignored) {
                return null;
            }
        }

        @Nullable
        private static String requiredString(@NonNull JSONObject object,
                @NonNull String key, int minChars, int maxChars) {
            if (!object.has(key)) {
                return null;
            }
            Object value = object.opt(key);
            if (!(value instanceof String)) {
                return null;
            }
            String result = (String) value;
            if (result.length() < minChars || result.length() > maxChars
                    || containsControl(result)) {
                return null;
            }
            return result;
        }

        @Nullable
        private static Map<String, String> parseHeaders(@Nullable Object rawHeaders)
                throws JSONException {
            if (rawHeaders == null || rawHeaders == JSONObject.NULL) {
                return new LinkedHashMap<>();
            }
            if (!(rawHeaders instanceof JSONObject)) {
                return null;
            }
            JSONObject headers = (JSONObject) rawHeaders;
            if (headers.length() > MAX_HEADER_COUNT) {
                return null;
            }
            Map<String, String> result = new LinkedHashMap<>();
            Set<String> normalizedNames = new HashSet<>();
            int totalBytes = 0;
            for (Iterator<String> keys = headers.keys(); keys.hasNext(); ) {
                String name = keys.next();
                Object rawValue = headers.get(name);
                if (!(rawValue instanceof String)) {
                    return null;
                }
                String value = (String) rawValue;
                String normalizedName = name.toLowerCase(Locale.ROOT);
                if (!validHeaderName(name)
                        || !normalizedNames.add(normalizedName)
                        || FORBIDDEN_REQUEST_HEADERS.contains(normalizedName)
                        || containsControl(value)
                        || value.length() > MAX_HEADER_VALUE_CHARS) {
                    return null;
                }
                totalBytes += name.length() + value.length();
                if (totalBytes > MAX_HEADER_BYTES) {
                    return null;
                }
                result.put(name, value);
            }
            return result;
        }

        private static int boundedInteger(@NonNull JSONObject object,
                @NonNull String key, int fallback, int minimum, int maximum) {
            if (!object.has(key)) {
                return fallback;
            }
            Object value = object.opt(key);
            if (!(value instanceof Number)) {
                return -1;
            }
            Number number = (Number) value;
            long integer = number.longValue();
            if (number.doubleValue() != integer || integer < minimum
                    || integer > maximum) {
                return -1;
            }
            return (int) integer;
        }
    }

    /**
     * Shared by the engine, worker, watchdog and cleanup threads; completed is the only claim on
     * the terminal result, and the other fields are volatile for cross-thread visibility.
     */
    private static final class RequestState {
        final RequestSpec spec;
        final AtomicBoolean completed = new AtomicBoolean(false);
        final long startedNanos = System.nanoTime();
        volatile ScheduledFuture<?> watchdogFuture;
        volatile Future<?> workerFuture;
        volatile HttpsURLConnection connection;
        /**
         * Empty until the first emitPhase.
         */
        volatile String currentPhase = "";
        /**
         * 0 until a response code has been read.
         */
        volatile int responseStatus;
        volatile Map<String, String> responseHeaders = Collections.emptyMap();

        RequestState(@NonNull RequestSpec spec) {
            this.spec = spec;
        }
    }

    /**
     * Names threads prefix-1, prefix-2 and onward, counting per factory, and marks them as
     * daemons.
     */
    private static final class NamedDaemonThreadFactory implements ThreadFactory {
        private final String name;
        private final AtomicInteger sequence = new AtomicInteger();

        NamedDaemonThreadFactory(@NonNull String name) {
            this.name = name;
        }

        @Override
        public Thread newThread(@NonNull Runnable runnable) {
            Thread thread = new Thread(runnable, name + "-" + sequence.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    }
}
