/*
 * Wraps one Volley request queue, built on the first getInstance call from the application
 * context, and sends form-encoded POSTs to a portal endpoint derived from a base URL and admin
 * path. Each public call sets its own "action-companion" value, adds the pairing code or token and
 * sometimes device fields, and reports back through an ApiCallback. Response bodies go through
 * parseJson, which cuts the first balanced JSON object out of the text, so stray output around it
 * is tolerated. The account and sender calls also write verification or error state to SyncState,
 * and sendHeartbeat only asks SyncScheduler to run.
 */
package com.sellelio.companion.network;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.sellelio.companion.model.AccountInfo;
import com.sellelio.companion.model.TransactionItem;
import com.sellelio.companion.sync.SyncScheduler;
import com.sellelio.companion.sync.SyncState;
import com.sellelio.companion.sync.SyncWorker;
import com.sellelio.companion.util.PrefManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiClient {
    private static final String TAG = "ApiClient";

    /**
     * Volley delivers responses on the main thread by default, so these run there. Each response
     * path calls at most one of the two methods, and fetchSenders can call neither.
     */
    public interface ApiCallback<T> {
        void onSuccess(T data);
        void onError(String message);
    }

    /**
     * Lazily created singleton. getInstance is synchronized so concurrent first calls still build
     * one queue, and every later call ignores its ctx argument.
     */
    private static ApiClient instance;
    private final RequestQueue requestQueue;
    private final Context appContext;

    private ApiClient(Context ctx) {
        // Holding the application context, not the caller's, keeps an Activity from being retained
        // by this long-lived singleton.
        appContext = ctx.getApplicationContext();
        requestQueue = Volley.newRequestQueue(appContext);
    }

    public static synchronized ApiClient getInstance(Context ctx) {
        if (instance == null) instance = new ApiClient(ctx);
        return instance;
    }

    // ────────────────────────────────────────────────────────────────────────
    //  JSON extraction — public so PendingPaymentsClient can reuse it.
    // ────────────────────────────────────────────────────────────────────────

    /**
     * Extracts the outermost top-level JSON object from a raw HTTP body.
     */
    public static JSONObject parseJson(String body) throws Exception {
        // A null body fails at once. Scanning starts at the first '{', so any text before the JSON
        // is skipped.
        if (body == null) throw new Exception("empty");
        int start = body.indexOf('{');
        if (start < 0) throw new Exception("no json");

        // depth counts braces outside strings, while inStr and esc track being inside a quoted
        // value and whether the next character is escaped, so braces inside strings are ignored.
        // Example: for `x {"a":"}","b":{}} tail`, the quoted '}' is skipped, the inner {} takes
        // depth to 2 and back to 1, and the last '}' reaches 0, returning `{"a":"}","b":{}}`
        // without " tail".
        int depth = 0;
        boolean inStr = false;
        boolean esc = false;
        for (int i = start; i < body.length(); i++) {
            char c = body.charAt(i);
            if (inStr) {
                // After a backslash the next character, even a quote, is consumed without ending
                // the string, so `"a\"b"` stays one string until its final quote.
                if (esc) { esc = false; }
                else if (c == '\\') { esc = true; }
                else if (c == '"') { inStr = false; }
            } else if (c == '"') {
                inStr = true;
            } else if (c == '{') {
                depth++;
            } else if (c == '}') {
                depth--;
                if (depth == 0)
                    return new JSONObject(body.substring(start, i + 1));
            }
        }
        // Reached when the body ends before depth returns to zero, for example a truncated
        // response.
        throw new Exception("unbalanced json");
    }

    /** Diagnostic suffix: response length plus a masked start snippet. */
    static String diag(String body) {
        // Returns the length and at most the first 40 characters. The value of any "token" key
        // (any case) becomes ***, and runs of CR, LF or tab become one space so the message stays
        // on one line. Example: `{"token":"abc","x":1}` gives ` [len=21 start:
        // {"token":"***","x":1}]`.
        if (body == null) return " [len=0]";
        String snip = body.length() > 40 ? body.substring(0, 40) : body;
        snip = snip.replaceAll("(?i)(\"token\"\\s*:\\s*\")[^\"]*", "$1***")
                   .replaceAll("[\\r\\n\\t]+", " ");
        return " [len=" + body.length() + " start: " + snip + "]";
    }

    /**
     * Every request in this class posts to this one endpoint and differs only in its form
     * parameters.
     */
    private String getEndpointUrl(String base, String adminPath) {
        return PortalAddress.parse(base, adminPath).endpoint();
    }

    // ────────────────────────────────────────────────────────────────────────
    //  connectDevice  — OTP pairing
    // ────────────────────────────────────────────────────────────────────────

    public void connectDevice(String baseUrl, String adminPath, String otp, ApiCallback<String> callback) {
        String endpointUrl = getEndpointUrl(baseUrl, adminPath);

        StringRequest request = new StringRequest(Request.Method.POST,
            endpointUrl,
            response -> {
                try {
                    JSONObject json = parseJson(response);
                    // Success is accepted as a JSON boolean true or the string "true" in any case.
                    if (json.optBoolean("status") || "true".equalsIgnoreCase(json.optString("status"))) {
                        String token = json.optString("token");
                        // optString yields "" for a missing token, so a success status without a
                        // token is still reported as an error.
                        if (token.isEmpty()) {
                            callback.onError("The website returned no device token. Generate a new pairing key.");
                            return;
                        }
                        callback.onSuccess(token);
                    } else {
                        callback.onError(json.optString("message", "Invalid Credentials or QR code"));
                    }
                } catch (Exception e) {
                    // Appends the length and masked start of the body so the user can see what the
                    // portal actually returned.
                    callback.onError("The website returned an invalid response. Check the portal URL." + diag(response));
                }
            },
            error -> {
                String errMsg;
                String type = error.getClass().getSimpleName();

                // Checked before the type tests, so any error that carries an HTTP response,
                // whatever its class, is reported only by status code.
                if (error.networkResponse != null) {
                    int statusCode = error.networkResponse.statusCode;
                    errMsg = "HTTP " + statusCode + ". Check your portal URL and hosting settings.";
                } else if (error instanceof TimeoutError) {
                    // The 20 seconds in this text matches the 20000 ms timeout set on the request
                    // below.
                    errMsg = "[TimeoutError] Request timed out after 20s. Server may be slow or URL is wrong.";
                } else if (error instanceof NoConnectionError) {
                    Throwable cause = error.getCause();
                    String causeStr = cause != null
                        ? cause.getClass().getSimpleName() + ": " + cause.getMessage()
                        : "Unknown";
                    errMsg = "[NoConnectionError] No network path to server. " + "Cause: " + causeStr;
                } else if (error instanceof NetworkError) {
                    errMsg = "[NetworkError] Network failed. Check Wi-Fi/Mobile data and URL.";
                } else if (error instanceof AuthFailureError) {
                    errMsg = "[AuthFailureError] Authentication blocked by server.";
                } else if (error instanceof ServerError) {
                    errMsg = "[ServerError] Server returned an error.";
                } else {
                    String msg = error.getMessage() != null ? error.getMessage() : "Unknown error";
                    errMsg = "[" + type + "] " + msg;
                }
                callback.onError(errMsg);
            }
        ) {
            @Override
            protected Map<String, String> getParams() {
                // The pairing code goes in as onetimepassword, and DeviceInfo.append adds its
                // fields to the same map.
                Map<String, String> m = new HashMap<>();
                m.put("action-companion", "login");
                m.put("onetimepassword", otp);
                DeviceInfo.append(appContext, m);
                return m;
            }
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> h = new HashMap<>();
                h.put("User-Agent", "Munaf Pay-Companion/1.0.4");
                return h;
            }
        };

        // A 20 s timeout with zero retries, so each attempt posts the one-time code once and a
        // timeout goes straight to the error listener.
        request.setRetryPolicy(new DefaultRetryPolicy(
            20000,
            0,
            DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Caching is off so every call reaches the portal instead of reusing a stored response.
        request.setShouldCache(false);
        requestQueue.add(request);
    }

    // ────────────────────────────────────────────────────────────────────────
    //  deleteSmsData
    // ────────────────────────────────────────────────────────────────────────

    public void deleteSmsData(String baseUrl, String adminPath, String token, boolean deleteStored, boolean deleteUsed, boolean deleteError, ApiCallback<Boolean> callback) {
        String endpointUrl = getEndpointUrl(baseUrl, adminPath);

        StringRequest request = new StringRequest(Request.Method.POST,
            endpointUrl,
            response -> {
                try {
                    JSONObject json = parseJson(response);
                    if ("true".equalsIgnoreCase(json.optString("status"))) {
                        callback.onSuccess(true);
                    } else {
                        callback.onError(json.optString("message", "Could not delete the selected messages."));
                    }
                } catch (Exception e) {
                    // Parse and network failures both say the deletion is unconfirmed, because the
                    // portal may already have deleted the messages.
                    callback.onError("Could not confirm deletion. Refresh history before trying again.");
                }
            },
            error -> callback.onError("Could not confirm deletion. Check your connection and refresh history.")
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> m = new HashMap<>();
                m.put("action-companion", "delete-sms-data");
                m.put("token", token);
                // Each category flag is sent as "yes" or "no"; the portal decides what to delete
                // from these three values.
                m.put("stored", deleteStored ? "yes" : "no");
                m.put("used", deleteUsed ? "yes" : "no");
                m.put("error", deleteError ? "yes" : "no");
                return m;
            }
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> h = new HashMap<>();
                h.put("User-Agent", "Munaf Pay-Companion/1.0.4");
                return h;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        request.setShouldCache(false);
        requestQueue.add(request);
    }

    // ────────────────────────────────────────────────────────────────────────
    //  fetchAccountInfo
    // ────────────────────────────────────────────────────────────────────────

    public void fetchAccountInfo(String baseUrl, String adminPath, String token, ApiCallback<AccountInfo> callback) {
        // The owner key is taken from base URL, admin path and token before sending, so state
        // written on response is tied to the connection that made the request.
        String owner = SyncState.owner(new String[]{baseUrl, adminPath, token});
        String endpointUrl = getEndpointUrl(baseUrl, adminPath);

        StringRequest request = new StringRequest(Request.Method.POST,
            endpointUrl,
            response -> {
                try {
                    JSONObject json = parseJson(response);
                    if (json.optBoolean("status") || "true".equalsIgnoreCase(json.optString("status"))) {
                        // The connection is marked verified before the body is read, so a later
                        // parse failure does not undo it.
                        SyncState.verified(appContext, owner, false);
                        AccountInfo info = new AccountInfo();
                        // Missing fields fall back to the given defaults, and the three counts to
                        // 0.
                        info.setFullName(json.optString("fullname", "Demo Shop"));
                        info.setEmail(json.optString("email", "admin@shop.example"));
                        info.setBrandLogo(json.optString("brand_logo", ""));
                        info.setStoredCount(json.optInt("stored_count", 0));
                        info.setUsedCount(json.optInt("used_count", 0));
                        info.setErrorCount(json.optInt("error_count", 0));

                        // Each array is optional, and each entry gets its list name as default
                        // status. getJSONObject throws on an entry that is not an object, sending
                        // the whole response to the parse-error branch.
                        JSONArray arrStored = json.optJSONArray("stored");
                        if (arrStored != null) {
                            for (int i = 0; i < arrStored.length(); i++) {
                                JSONObject item = arrStored.getJSONObject(i);
                                info.getStoredList().add(parseTransaction(item, "stored"));
                            }
                        }

                        JSONArray arrUsed = json.optJSONArray("used");
                        if (arrUsed != null) {
                            for (int i = 0; i < arrUsed.length(); i++) {
                                JSONObject item = arrUsed.getJSONObject(i);
                                info.getUsedList().add(parseTransaction(item, "used"));
                            }
                        }

                        JSONArray arrError = json.optJSONArray("error");
                        if (arrError != null) {
                            for (int i = 0; i < arrError.length(); i++) {
                                JSONObject item = arrError.getJSONObject(i);
                                info.getErrorList().add(parseTransaction(item, "error"));
                            }
                        }

                        callback.onSuccess(info);
                    } else {
                        // A refusal is recorded in SyncState with the server message and
                        // SyncWorker.rejected's verdict on the body, while the caller gets its own
                        // fallback text.
                        SyncState.error(appContext, owner, json.optString("message", "Connection could not be verified"), SyncWorker.rejected(json));
                        callback.onError(json.optString("message", "Failed to fetch dashboard data"));
                    }
                } catch (Exception e) {
                    callback.onError("Parse error: " + e.getMessage());
                }
            },
            error -> callback.onError("Network error: " + (error.getMessage() != null ? error.getMessage() : "Failed to load"))
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> m = new HashMap<>();
                m.put("action-companion", "account-information");
                m.put("token", token);
                DeviceInfo.append(appContext, m);
                return m;
            }
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> h = new HashMap<>();
                h.put("User-Agent", "Munaf Pay-Companion/1.0.4");
                return h;
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        request.setShouldCache(false);
        requestQueue.add(request);
    }

    /**
     * All three arguments are ignored; the call only kicks the scheduler with false.
     */
    public void sendHeartbeat(String baseUrl, String adminPath, String token) {
        SyncScheduler.kick(appContext, false);
    }

    // ────────────────────────────────────────────────────────────────────────
    //  fetchSenders
    // ────────────────────────────────────────────────────────────────────────

    public void fetchSenders(ApiCallback<List<String>> callback) {
        PrefManager pm = new PrefManager(appContext);
        // Snapshot slots used below: 0 is the base URL, 1 the admin path, 2 the token, all read
        // once before sending.
        String[] snapshot = pm.connectionSnapshot();
        StringRequest request = new StringRequest(Request.Method.POST,
            getEndpointUrl(snapshot[0], snapshot[1]),
            response -> {
                try {
                    JSONObject json = parseJson(response);
                    if (!json.optBoolean("status")) {
                        SyncState.error(appContext, SyncState.owner(snapshot),
                            json.optString("message", "Could not load senders"), SyncWorker.rejected(json));
                        callback.onError(json.optString("message", "Could not load senders"));
                        return;
                    }
                    // getJSONArray throws when "senders" is missing, which ends in the
                    // invalid-list message. Entries are trimmed and blanks are dropped.
                    JSONArray senders = json.getJSONArray("senders");
                    List<String> result = new ArrayList<>();
                    for (int i = 0; i < senders.length(); i++) {
                        String sender = senders.getString(i).trim();
                        if (!sender.isEmpty()) result.add(sender);
                    }
                    // If the saved connection changed while the request was in flight, the owner
                    // keys differ and the list is discarded with no callback, so senders from an
                    // old portal never reach the caller.
                    if (!SyncState.owner(snapshot).equals(SyncState.owner(pm))) return;
                    callback.onSuccess(result);
                } catch (Exception e) {
                    callback.onError("Website returned an invalid sender list.");
                }
            },
            error -> callback.onError("Could not refresh senders. Saved senders are still available.")
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> m = new HashMap<>();
                m.put("action-companion", "sms-transmit-sender");
                m.put("token", snapshot[2]);
                return m;
            }
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> h = new HashMap<>();
                h.put("User-Agent", "Munaf Pay-Companion/1.0.4");
                return h;
            }
        };
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(20000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    // ────────────────────────────────────────────────────────────────────────
    //  parseTransaction
    // ────────────────────────────────────────────────────────────────────────

    private TransactionItem parseTransaction(JSONObject obj, String defaultStatus) {
        // Missing fields become "" except reason "--", simslot "sim1" and status, which falls back
        // to the caller's list name.
        TransactionItem t = new TransactionItem();
        t.setId(obj.optString("id"));
        t.setSender(obj.optString("sender"));
        t.setMessage(obj.optString("message"));
        t.setReason(obj.optString("reason", "--"));
        t.setSimSlot(obj.optString("simslot", "sim1"));
        t.setTimestamp(obj.optString("timestamp"));
        t.setStatus(obj.optString("status", defaultStatus));
        return t;
    }
}
