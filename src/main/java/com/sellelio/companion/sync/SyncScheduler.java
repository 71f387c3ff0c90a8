/*
 * Schedules SyncWorker through WorkManager under two unique names: a periodic run every 15
 * minutes, the shortest period WorkManager allows, and a one-time run for "send now". Both wait
 * for a connected network and back off exponentially when the worker asks to retry. start keeps
 * an existing periodic schedule, kick keeps a one-time run already waiting unless force replaces
 * it, and stop cancels both.
 */
package com.sellelio.companion.sync;

import android.content.Context;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

public final class SyncScheduler {
    private static final String PERIODIC = "outbox-sync-periodic";
    private static final String NOW = "outbox-sync-now";

    private SyncScheduler() {
    }

    private static Constraints connected() {
        return new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
    }

    /**
     * Enqueues the periodic run unless it is already scheduled, so calling this on every start of
     * the app or the dashboard keeps one schedule.
     */
    public static void start(Context context) {
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(
                SyncWorker.class, 15, TimeUnit.MINUTES)
                .setConstraints(connected())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build();
        WorkManager.getInstance(context.getApplicationContext())
                .enqueueUniquePeriodicWork(PERIODIC, ExistingPeriodicWorkPolicy.KEEP, request);
    }

    /**
     * Asks for one run as soon as the network allows. Without force a run that is already waiting
     * or running is kept (a running worker picks up new rows as it goes); force replaces it, which
     * also cuts short a retry back-off, as the explicit Sync and retry actions and returning
     * connectivity want.
     */
    public static void kick(Context context, boolean force) {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(SyncWorker.class)
                .setConstraints(connected())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build();
        WorkManager.getInstance(context.getApplicationContext())
                .enqueueUniqueWork(NOW, force ? ExistingWorkPolicy.REPLACE : ExistingWorkPolicy.KEEP,
                        request);
    }

    /**
     * Cancels the periodic and the one-time run; the rows stay in the outbox until sync starts
     * again.
     */
    public static void stop(Context context) {
        WorkManager manager = WorkManager.getInstance(context.getApplicationContext());
        manager.cancelUniqueWork(PERIODIC);
        manager.cancelUniqueWork(NOW);
    }
}
