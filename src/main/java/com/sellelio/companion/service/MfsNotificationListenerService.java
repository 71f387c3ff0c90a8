/*
 * Notification listener that captures payment messages shown as notifications. Notifications from
 * the payment apps MessageRules knows are stored under that app's sender label, and notifications
 * from SMS apps under their title, which is the message's sender. Their text goes through the same
 * capture path as SMS on Outbox.IO (active sender, MessageRules, no recent copy), and new rows
 * kick the sync scheduler. Nothing is kept unless the phone is paired and notification capture is
 * on. When the system disconnects the listener, it asks to be bound again.
 */
package com.sellelio.companion.service;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.sellelio.companion.NotificationApiHelper;
import com.sellelio.companion.sync.MessageRules;
import com.sellelio.companion.sync.Outbox;
import com.sellelio.companion.sync.SmsInboxScanner;
import com.sellelio.companion.sync.SyncState;
import com.sellelio.companion.util.PrefManager;
import com.sellelio.companion.util.SimDetector;

import java.util.ArrayList;
import java.util.List;

public class MfsNotificationListenerService extends NotificationListenerService {

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        if (sbn == null || sbn.getNotification() == null) return;
        String pkg = sbn.getPackageName();
        if (pkg == null || pkg.equals(getPackageName())) return;
        Notification notification = sbn.getNotification();
        // A group summary repeats the texts of its children, which arrive on their own.
        if ((notification.flags & Notification.FLAG_GROUP_SUMMARY) != 0) return;
        Bundle extras = notification.extras;
        if (extras == null) return;
        String sender = MessageRules.notificationSender(pkg);
        if (sender == null) {
            if (!MessageRules.isSmsAppPackage(pkg)) return;
            sender = text(extras, Notification.EXTRA_TITLE);
        }
        // The expanded text holds the whole message; the plain text may be cut short.
        String body = text(extras, Notification.EXTRA_BIG_TEXT);
        if (body.isEmpty()) body = text(extras, Notification.EXTRA_TEXT);
        if (sender.isEmpty() || body.isEmpty()) return;
        long received = notification.when > 0 ? notification.when : sbn.getPostTime();
        Context app = getApplicationContext();
        String messageSender = sender;
        String messageBody = body;
        Bundle simExtras = new Bundle(extras);
        Outbox.IO.execute(() -> {
            try {
                PrefManager prefs = new PrefManager(app);
                if (!prefs.isLoggedIn() || !prefs.isNotificationListenerEnabled()) return;
                String[] connection = prefs.connectionSnapshot();
                try (Outbox outbox = new Outbox(app)) {
                    String id = SmsInboxScanner.capture(prefs, outbox, connection, messageSender,
                            messageBody, SimDetector.detectSimSlot(app, simExtras), "notification",
                            received);
                    List<String> added = new ArrayList<>();
                    if (id != null) added.add(id);
                    SmsInboxScanner.scheduled(app, outbox, SyncState.owner(connection), added);
                }
            } catch (RuntimeException ignored) {
                // The notification is dropped; an SMS copy still reaches the inbox scan.
            }
        });
    }

    @Override
    public void onListenerDisconnected() {
        super.onListenerDisconnected();
        // requestRebind exists from API 24; older systems rebind on their own schedule.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NotificationApiHelper.requestRebind(
                    new ComponentName(this, MfsNotificationListenerService.class));
        }
    }

    /**
     * An extra as trimmed text, or "" when it is missing.
     */
    private static String text(Bundle extras, String key) {
        CharSequence value = extras.getCharSequence(key);
        return value == null ? "" : value.toString().trim();
    }
}
