/*
 * Foreground service that keeps the app's process, and with it SMS and notification capture,
 * running. It posts a low-priority ongoing notification on SelleLioApp's sync channel, asks the
 * sync engine for a run on every start, and is restarted by the system after being killed
 * (START_STICKY). When the phone is not paired or the user paused the service, it leaves the
 * foreground again and stops itself.
 */
package com.sellelio.companion.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.sellelio.companion.SelleLioApp;
import com.sellelio.companion.activity.MainActivity;
import com.sellelio.companion.sync.SyncScheduler;
import com.sellelio.companion.util.PrefManager;

public class SelleLioService extends Service {
    private static final int NOTIFICATION_ID = 1001;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // startForeground comes first on every path: a service started with
        // startForegroundService must call it promptly, even when it is about to stop.
        try {
            if (Build.VERSION.SDK_INT >= 34) {
                startForeground(NOTIFICATION_ID, buildNotification(),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            } else {
                startForeground(NOTIFICATION_ID, buildNotification());
            }
        } catch (RuntimeException e) {
            // The system refused the foreground start (for example from the background on newer
            // Android); capture still works through the receiver and the listener.
            stopSelf();
            return START_NOT_STICKY;
        }
        PrefManager prefs = new PrefManager(this);
        if (!prefs.isLoggedIn() || !prefs.isServiceEnabled()) {
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        SyncScheduler.kick(this, false);
        return START_STICKY;
    }

    private Notification buildNotification() {
        Intent open = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent content = PendingIntent.getActivity(this, 0, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, SelleLioApp.CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle("Payment sync is running")
                .setContentText("Payment SMS and app notifications are sent to your website.")
                .setContentIntent(content)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }
}
