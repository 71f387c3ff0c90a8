/*
 * Keeps the payment alert settings in SharedPreferences and pushes them to the backend through one
 * WorkManager queue. Each settings change (enableDefault, set, detach) increments a generation
 * counter. schedule copies the current generation into the work input, and doWork drops any run
 * whose generation no longer matches, both before and after its network call. doWork fetches a
 * Firebase Messaging token only when alerts are enabled and PaymentAlertService.canShow is true,
 * and otherwise sends an empty token. It then records the outcome in the sync_state string as
 * "on", "off", "retry" or a backend rejection code; set can also write "syncing". observe lets
 * the UI watch that same unique work chain.
 */
package com.sellelio.companion.service;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;
import com.sellelio.companion.network.PendingPaymentsClient;
import com.sellelio.companion.util.PrefManager;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class PaymentAlertSync extends Worker {
    private static final String STORE = "payment_alert_settings";
    private static final String ENABLED = "enabled";
    private static final String AMOUNT = "show_amount";
    private static final String STATE = "sync_state";
    private static final String QUEUE = "payment-alert-registration";
    /**
     * GENERATION is used both as the preferences key and as the work input key, so schedule and
     * doWork compare like with like.
     */
    private static final String GENERATION = "generation";

    public PaymentAlertSync(Context context, WorkerParameters params) {
        super(context, params);
    }

    private static SharedPreferences store(Context context) {
        return context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
    }

    public static boolean enabled(Context context) {
        // Defaults to true when never written, so alerts count as enabled before any settings
        // change.
        return store(context).getBoolean(ENABLED, true);
    }

    public static boolean showAmount(Context context) {
        return store(context).getBoolean(AMOUNT, true);
    }

    public static String state(Context context) {
        // With no stored state, as on a fresh install or after detach removed it, the state is
        // derived: "on" if enabled and canShow, otherwise an empty string.
        return store(context).getString(STATE, enabled(context) && PaymentAlertService.canShow(context) ? "on" : "");
    }

    public static void enableDefault(Context context) {
        SharedPreferences preferences = store(context);
        boolean canShow = PaymentAlertService.canShow(context);
        // Example: a stored generation of 4 becomes 5, so any work already queued with 4 finishes
        // in doWork without syncing.
        int generation = preferences.getInt(GENERATION, 0) + 1;
        preferences.edit()
                .putBoolean(ENABLED, true)
                .putBoolean(AMOUNT, true)
                .putInt(GENERATION, generation)
                .putString(STATE, canShow ? "on" : "off")
                .apply();
        // Any exception from Firebase is swallowed so that the local change and the scheduling
        // below still happen.
        try { FirebaseMessaging.getInstance().setAutoInitEnabled(true); }
        catch (Exception ignored) {}
        schedule(context);
    }

    public static void set(
            Context context,
            boolean enabled,
            boolean showAmount) {
        SharedPreferences preferences = store(context);
        // Combines the user's choice with PaymentAlertService.canShow; the stored flags keep the
        // raw choice.
        boolean canShow = enabled && PaymentAlertService.canShow(context);
        int generation = preferences.getInt(GENERATION, 0) + 1;
        preferences.edit()
                .putBoolean(ENABLED, enabled)
                .putBoolean(AMOUNT, enabled && showAmount)
                .putInt(GENERATION, generation)
                .putString(STATE, canShow
                        ? "on"
                        : enabled ? "syncing" : "off")
                .apply();
        // Visible alerts are cleared right away, before the backend learns of the change.
        if (!enabled) PaymentAlertService.clearVisible(context);
        try { FirebaseMessaging.getInstance().setAutoInitEnabled(enabled); }
        catch (Exception ignored) {}
        schedule(context);
    }

    public static void observe(
            Context context,
            LifecycleOwner owner,
            Observer<? super List<WorkInfo>> observer) {
        // Observes the WorkInfo list of the unique QUEUE chain; LiveData stops delivering when the
        // owner's lifecycle is destroyed.
        WorkManager.getInstance(context)
                .getWorkInfosForUniqueWorkLiveData(QUEUE)
                .observe(owner, observer);
    }

    public static void schedule(Context context) {
        Context app = context.getApplicationContext();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(PaymentAlertSync.class)
                .setInputData(new Data.Builder()
                        .putInt(GENERATION, store(app).getInt(GENERATION, 0))
                        .build())
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build())
                .build();
        // APPEND_OR_REPLACE puts the request behind any unfinished work in the queue, so requests
        // run in order; older ones then see a stale generation and skip.
        WorkManager.getInstance(app).enqueueUniqueWork(
                QUEUE,
                ExistingWorkPolicy.APPEND_OR_REPLACE,
                request);
    }

    public static void detach(Context context, PrefManager prefs) {
        Context app = context.getApplicationContext();
        try {
            // An IllegalArgumentException from the client is ignored so the local teardown below
            // still runs.
            new PendingPaymentsClient(prefs).disableAlerts();
        } catch (IllegalArgumentException ignored) {}
        SharedPreferences preferences = store(app);
        int generation = preferences.getInt(GENERATION, 0) + 1;
        // STATE is removed and ENABLED set false, so state() afterwards derives an empty string.
        preferences.edit()
                .putBoolean(ENABLED, false)
                .putBoolean(AMOUNT, false)
                .remove(STATE)
                .putInt(GENERATION, generation)
                .apply();
        // Queued syncs are cancelled instead of scheduling one; the generation bump also stops a
        // running worker from writing its result.
        WorkManager.getInstance(app).cancelUniqueWork(QUEUE);
        FirebaseMessaging.getInstance().setAutoInitEnabled(false);
        PaymentAlertService.clearVisible(app);
    }

    @Override
    public ListenableWorker.Result doWork() {
        Context context = getApplicationContext();
        SharedPreferences preferences = store(context);
        // Input without a generation reads as 0.
        int generation = getInputData().getInt(GENERATION, 0);
        if (generation != preferences.getInt(GENERATION, 0)) {
            // A newer settings change superseded this request; skip it.
            return Result.success();
        }
        PrefManager prefs = new PrefManager(context);
        if (!prefs.isLoggedIn()) {
            // Never register the Firebase token without a logged-in account.
            return Result.success();
        }
        JSONObject response;
        try {
            PendingPaymentsClient client = new PendingPaymentsClient(prefs);
            // Blocks this worker thread for up to 10 seconds waiting for the token; a timeout
            // throws and lands in the catch below.
            String token = enabled(context)
                    && PaymentAlertService.canShow(context)
                    ? Tasks.await(FirebaseMessaging.getInstance().getToken(),
                    10, TimeUnit.SECONDS) : "";
            response = client.syncAlerts(
                    token, showAmount(context));
        } catch (Exception exception) {
            // Any failure (token, client or network) becomes an empty response, which has neither
            // status nor code and so falls through to the generic branch.
            response = new JSONObject();
        }
        if (generation != preferences.getInt(GENERATION, 0)) {
            // The token fetch or network call can finish late. An older
            // response must not overwrite the state of a newer settings change.
            return Result.success();
        }
        // On success the state is taken from the flags as they are now, not as they were when the
        // run started.
        if (response.optBoolean("status")) {
            preferences.edit()
                    .putString(STATE,
                            enabled(context)
                                    && PaymentAlertService.canShow(context)
                                    ? "on" : "off")
                    .apply();
            return Result.success();
        }
        // optString returns an empty string when no code is present.
        String code = response.optString("code");
        if ("PAIR_REQUIRED".equals(code) || "FORBIDDEN".equals(code)) {
            // The backend rejected this account; record the code without retrying.
            preferences.edit().putString(STATE, code).apply();
            return Result.success();
        }
        // Any other failure while alerts should show: "retry", as the portal has no registration;
        // WorkManager runs this request again after its backoff.
        if (enabled(context) && PaymentAlertService.canShow(context)) {
            preferences.edit().putString(STATE, "retry").apply();
            return Result.retry();
        }
        preferences.edit().putString(STATE, "off").apply();
        // Every other branch returns success; another sync then only happens when schedule is
        // called again.
        return Result.success();
    }
}
