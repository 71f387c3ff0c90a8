/*
 * Static wrappers that keep API-level-specific calls behind @RequiresApi: building a
 * NotificationChannel (API 26+) and asking the notification-listener service to rebind (API 24+).
 * Callers must check the SDK version first, as SelleLioApp does before createChannel.
 */
package com.sellelio.companion;

import android.app.NotificationChannel;
import android.content.ComponentName;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.sellelio.companion.service.MfsNotificationListenerService;

public final class NotificationApiHelper {

    @RequiresApi(Build.VERSION_CODES.O)
    public static NotificationChannel createChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    @RequiresApi(Build.VERSION_CODES.N)
    public static void requestRebind(ComponentName component) {
        MfsNotificationListenerService.requestRebind(component);
    }
}
