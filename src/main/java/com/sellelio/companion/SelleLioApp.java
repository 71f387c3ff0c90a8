/*
 * Application entry point that, when the process starts, registers the low-importance notification
 * channel, installs a connectivity callback that wakes the sync engine when validated internet
 * returns, and starts the sync engine. Each of the three steps runs in its own try block, so a
 * RuntimeException in one neither skips the later steps nor fails startup. The instance is kept in
 * a static field for getInstance. The callback object stays in a field for the life of the
 * process.
 */
package com.sellelio.companion;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.SystemClock;

import com.sellelio.companion.sync.SyncScheduler;

public class SelleLioApp extends Application {

    public static final String CHANNEL_ID = "profess0rpay_sync_channel";
    public static final String CHANNEL_NAME = "Munaf Pay 24/7 Automation Service";

    /**
     * Set first thing in onCreate; getInstance returns null before that.
     */
    private static SelleLioApp instance;
    /**
     * Holds the callback passed to ConnectivityManager so the same object stays referenced after
     * registration.
     */
    private ConnectivityManager.NetworkCallback networkRecovery;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        try {
            createNotificationChannel();
        } catch (RuntimeException ignored) {
            // Never block app startup on non-critical framework work.
        }
        try {
            // Wake the sync engine when validated connectivity returns.
            registerNetworkRecovery();
        } catch (RuntimeException ignored) {
            // Recovery is optional; startup must stay independent of it.
        }

        // Start the sync engine.
        try {
            SyncScheduler.start(this);
        } catch (RuntimeException ignored) {
            // Sync can be started again later, e.g. by pairing or opening the dashboard.
        }
    }

    private void registerNetworkRecovery() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return;
        }
        networkRecovery = new ConnectivityManager.NetworkCallback() {
            // Throttle timestamp in elapsedRealtime milliseconds, private to this callback; the
            // method is synchronized so overlapping callbacks read and update it consistently.
            private long lastKick;

            @Override
            public synchronized void onCapabilitiesChanged(Network network,
                                                           NetworkCapabilities caps) {
                // Kick only once validated connectivity arrives, and at most
                // once every 3 seconds, measured from the last kick.
                if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    return;
                }
                long now = SystemClock.elapsedRealtime();
                // Example: a kick at 10_000 ms followed by a validated event at 12_500 gives 2_500
                // < 3_000 and is dropped; an event at 13_000 passes and becomes the new reference.
                if (now - lastKick < 3_000) {
                    return;
                }
                lastKick = now;
                SyncScheduler.kick(SelleLioApp.this, true);
            }
        };
        try {
            // The request only requires INTERNET, so callbacks also arrive for networks not yet
            // validated; the validation check in the callback filters those out.
            cm.registerNetworkCallback(
                    new NetworkRequest.Builder()
                            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            .build(),
                    networkRecovery);
        } catch (RuntimeException ignored) {
            // Recovery is optional.
        }
    }

    public static SelleLioApp getInstance() {
        return instance;
    }

    private void createNotificationChannel() {
        // NotificationChannel exists only from API 26, so on older devices nothing is created
        // here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = NotificationApiHelper.createChannel(
                    CHANNEL_ID,
                    CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("Keeps Munaf Pay SMS and MFS synchronization active 24/7");
            channel.setShowBadge(false);
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
    }
}
