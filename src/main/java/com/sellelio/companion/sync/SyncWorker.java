/*
 * WorkManager worker that uploads the current owner's outbox rows to the portal, one row per
 * request, with the "sms-transmit" action. Each row is taken with Outbox.next; a row whose SIM is
 * unknown is set aside with requireSim, any other row is counted with attempted and then posted.
 * The portal's result decides the row's state: "stored" and "used" finish it as sent, "error"
 * finishes it as failed with the portal's message. A refused pairing (PAIR_REQUIRED or FORBIDDEN)
 * is recorded in SyncState and ends the run; any other failure leaves the row pending and asks
 * WorkManager to retry later. Runs in this process never overlap, and a run does nothing while
 * sync is paused, the phone is not paired or SyncState says a reconnect is required.
 */
package com.sellelio.companion.sync;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.sellelio.companion.network.ApiClient;
import com.sellelio.companion.network.PortalAddress;
import com.sellelio.companion.util.PrefManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class SyncWorker extends Worker {
    /**
     * The periodic and the one-time run are separate work items and may start together; holding
     * this lock makes the second wait and then find only the rows the first left.
     */
    private static final Object RUN_LOCK = new Object();

    public SyncWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * True exactly when the portal refused the device token: code PAIR_REQUIRED or FORBIDDEN.
     */
    public static boolean rejected(JSONObject json) {
        if (json == null) return false;
        String code = json.optString("code");
        return "PAIR_REQUIRED".equals(code) || "FORBIDDEN".equals(code);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        PrefManager prefs = new PrefManager(context);
        if (!prefs.isLoggedIn() || !prefs.isServiceEnabled()) return Result.success();
        synchronized (RUN_LOCK) {
            // The snapshot is read once, so every row of this run goes to the same portal with the
            // same token and is matched against the same owner.
            String[] connection = prefs.connectionSnapshot();
            String owner = SyncState.owner(connection);
            if (SyncState.reconnect(context)) return Result.success();
            String endpoint;
            try {
                endpoint = PortalAddress.parse(connection[0], connection[1]).endpoint();
            } catch (IllegalArgumentException e) {
                SyncState.error(context, owner, e.getMessage(), false);
                return Result.success();
            }
            try (Outbox outbox = new Outbox(context)) {
                Outbox.Item item;
                while (!isStopped() && (item = outbox.next(owner)) != null) {
                    // A new pairing saved meanwhile ends the run; the next run uses the new one.
                    if (!owner.equals(SyncState.owner(prefs))) return Result.success();
                    if ("unknown".equals(item.sim)) {
                        outbox.requireSim(item);
                        continue;
                    }
                    // false means the row was cleared, moved or finished since next read it.
                    if (!outbox.attempted(item)) continue;
                    String data;
                    try {
                        data = item.payload().toString();
                    } catch (Exception e) {
                        outbox.finish(item, "failed", "Could not prepare this message for upload.");
                        continue;
                    }
                    JSONObject json;
                    try {
                        json = post(endpoint, "action-companion=sms-transmit"
                                + "&token=" + encode(connection[2])
                                + "&data=" + encode(data));
                    } catch (IOException e) {
                        String detail = e.getMessage() != null ? e.getMessage()
                                : e.getClass().getSimpleName();
                        SyncState.error(context, owner, "Could not upload to the website ("
                                + detail + "). Messages stay on this phone and will be "
                                + "sent automatically.", false);
                        return Result.retry();
                    }
                    if (rejected(json)) {
                        SyncState.error(context, owner, json.optString("message",
                                "The website no longer accepts this device. Reconnect to resume sending."),
                                true);
                        return Result.success();
                    }
                    if (!json.optBoolean("status")) {
                        SyncState.error(context, owner, json.optString("message",
                                "The website did not accept the upload. It will be tried again."), false);
                        return Result.retry();
                    }
                    String result = json.optString("result");
                    if ("stored".equals(result) || "used".equals(result)) {
                        outbox.finish(item, "sent", "used".equals(result)
                                ? json.optString("message", "Already used on the website.") : "");
                        SyncState.verified(context, owner, true);
                    } else if ("error".equals(result)) {
                        outbox.finish(item, "failed", json.optString("message",
                                "The website could not use this message."));
                        SyncState.verified(context, owner, false);
                    } else {
                        // An answer without a known result confirms nothing, so the row stays
                        // pending for a later run.
                        SyncState.error(context, owner,
                                "The website gave an unexpected answer. It will be tried again.", false);
                        return Result.retry();
                    }
                }
            } catch (RuntimeException e) {
                // Storage failure: the rows are still in the outbox for the next run.
                return Result.retry();
            }
            return Result.success();
        }
    }

    /**
     * One blocking form POST. A non-200 status, a body over 1,000,000 characters or one without a
     * JSON object counts as a failed request, like a network error.
     */
    private static JSONObject post(String endpoint, String form) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(endpoint).openConnection();
        try {
            conn.setInstanceFollowRedirects(false);
            conn.setUseCaches(false);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            conn.setRequestProperty("Accept", "application/json");
            conn.setDoOutput(true);
            byte[] body = form.getBytes(StandardCharsets.UTF_8);
            conn.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
            int status = conn.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + status);
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8))) {
                char[] buf = new char[2048];
                int read;
                while ((read = reader.read(buf)) != -1) {
                    text.append(buf, 0, read);
                    if (text.length() > 1_000_000) throw new IOException("response too large");
                }
            }
            try {
                return ApiClient.parseJson(text.toString());
            } catch (Exception e) {
                throw new IOException("invalid response", e);
            }
        } finally {
            conn.disconnect();
        }
    }

    private static String encode(String raw) {
        try {
            return URLEncoder.encode(raw == null ? "" : raw, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);   // UTF-8 is always present
        }
    }
}
