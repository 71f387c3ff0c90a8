/*
 * Sends form-encoded POSTs for payment review and payment alert actions to one portal endpoint,
 * fixed in the constructor along with the token from saved preferences. The asynchronous methods
 * run send on a shared two-thread pool and post the result back to the main thread; alertSummary
 * and syncAlerts call send directly and block the caller. send never throws: a non-200 status, an
 * oversized body or any exception becomes an empty JSONObject, so callers must treat missing keys
 * as failure.
 */
package com.sellelio.companion.network;

import android.os.Handler;
import android.os.Looper;

import com.sellelio.companion.util.PrefManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * One-shot form-encoded POST helper for the Payment Review feed.
 * No retry, no caching, no redirects.
 */
public final class PendingPaymentsClient {

    /** Completion callback; never invoked with null, failure shapes to an empty object. */
    public interface Callback {
        void onResult(JSONObject json);
    }

    /**
     * Shared by all instances, so at most two requests run at once and the rest wait in the pool's
     * queue.
     */
    private static final ExecutorService NETWORK = Executors.newFixedThreadPool(2);
    /**
     * Bound to the main looper so every asynchronous callback runs on the UI thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final String endpoint;
    private final String token;

    public PendingPaymentsClient(PrefManager prefs) {
        PortalAddress portal = PortalAddress.parse(prefs.getBaseUrl(), prefs.getAdminPath());
        if (!portal.baseUrl.startsWith("https://")) {
            throw new IllegalArgumentException("Payment review requires a secure portal connection.");
        }
        this.endpoint = portal.endpoint();
        this.token = prefs.getToken();
    }

    // ── Payment-review actions ──

    public void count(Callback cb) { request("pending-payment-count", "", cb); }
    /**
     * The page number is an int, so it is appended without encoding.
     */
    public void load(int page, Callback cb) { request("pending-payments", "&page=" + page, cb); }

    public void load(int page, String status, String sender, Callback cb) {
        request("pending-payments", "&page=" + page + "&filter=" + encode(status)
                + "&search=" + encode(sender), cb);
    }
    public void summary(Callback cb) { request("payment-summary", "", cb); }
    public void detail(String reference, Callback cb) {
        request("payment-detail", "&ref=" + encode(reference), cb);
    }

    public void decide(String reference, String decision, Callback cb) {
        request("pending-payment-decision", "&ref=" + encode(reference)
                + "&decision=" + encode(decision), cb);
    }

    // ── Payment alerts: single-alert fetch + registration sync ──

    public void loadAlert(String eventId, Callback cb) {
        request("payment-push-detail", "&event_id=" + encode(eventId), cb);
    }

    /**
     * Blocking single-alert fetch with short timeouts. Must be called from
     * a background thread; failures shape to an empty object like every
     * other method here.
     */
    public JSONObject alertSummary(String eventId) {
        // Connect 1200 ms, read 1800 ms, so a slow portal yields an empty object quickly instead
        // of holding the calling thread.
        return send(form("payment-push-summary", "&event_id=" + encode(eventId)), 1200, 1800);
    }

    /**
     * Registers the alert registration and amount preference on the portal,
     * or disables alerts when the registration is empty.
     */
    public JSONObject syncAlerts(String deviceToken, boolean includeAmount) {
        // An empty registration switches the action to disable; the registration and show_amount
        // (1 or 0) parameters are still sent.
        String action = deviceToken.isEmpty() ? "payment-push-disable" : "payment-push-enable";
        String params = "&registration=" + encode(deviceToken)
                + "&show_amount=" + (includeAmount ? "1" : "0");
        return send(form(action, params), 8000, 10000);
    }

    /** Remove this device from the portal (best effort, result ignored). */
    public void disableAlerts() {
        // The callback is a no-op, so the result is posted to the main thread and then dropped.
        request("payment-push-disable", "", json -> { });
    }

    private String form(String action, String extra) {
        // Action and token are encoded here; extra is appended as is, so callers pass it starting
        // with '&' and with values already encoded.
        return "action-companion=" + encode(action) + "&token=" + encode(token) + extra;
    }

    private void request(String action, String extra, Callback cb) {
        NETWORK.execute(() -> {
            // Asynchronous requests allow 12 s to connect and 25 s to read.
            JSONObject json = send(form(action, extra), 12000, 25000);
            MAIN.post(() -> cb.onResult(json));
        });
    }

    /** Blocking POST; returns a (possibly empty) JSONObject. */
    private JSONObject send(String form, int connectMs, int readMs) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(endpoint).openConnection();
            // Redirects are not followed, so a 3xx reply fails the 200 check and yields an empty
            // object.
            conn.setInstanceFollowRedirects(false);
            conn.setUseCaches(false);
            conn.setConnectTimeout(connectMs);
            conn.setReadTimeout(readMs);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            conn.setRequestProperty("Accept", "application/json");
            conn.setRequestProperty("User-Agent", "Munaf Pay-Companion/1.0.4");
            conn.setDoOutput(true);

            byte[] body = form.getBytes(StandardCharsets.UTF_8);
            // The body length is known up front, so the request streams with a fixed
            // Content-Length.
            conn.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return new JSONObject();

            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                StringBuilder sb = new StringBuilder();
                char[] buf = new char[2048];
                int read;
                while ((read = reader.read(buf)) != -1) {
                    sb.append(buf, 0, read);
                    // Reading stops once more than 1,000,000 characters have arrived, returning an
                    // empty object instead of parsing.
                    if (sb.length() > 1_000_000) return new JSONObject();
                }
                // A body with no balanced object makes parseJson throw, which the catch below
                // turns into an empty object.
                return ApiClient.parseJson(sb.toString());
            }
        } catch (Exception ignored) {
            return new JSONObject();
        } finally {
            // Runs on every path, including the early returns, so each connection is released.
            if (conn != null) conn.disconnect();
        }
    }

    private static String encode(String raw) {
        try {
            return URLEncoder.encode(raw, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);   // UTF-8 is always present
        }
    }
}
