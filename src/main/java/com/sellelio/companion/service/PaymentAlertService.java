/*
 * Receives payment alert pushes and shows them on the "payment_alerts" channel. A push carries
 * only an event id; the service asks the portal for the alert's summary (PendingPaymentsClient.
 * alertSummary, blocking, on Firebase's background thread) and posts a notification that opens
 * the payment in PendingPaymentsActivity. The amount is shown only when the user allowed it. The
 * static helpers create the channel, tell whether alerts can be shown at all, and remove the
 * alerts this service posted. A new push token is handed to PaymentAlertSync for registration.
 */
package com.sellelio.companion.service;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.service.notification.StatusBarNotification;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.sellelio.companion.NotificationApiHelper;
import com.sellelio.companion.activity.PendingPaymentsActivity;
import com.sellelio.companion.network.PendingPaymentsClient;
import com.sellelio.companion.util.PrefManager;

import org.json.JSONObject;

public class PaymentAlertService extends FirebaseMessagingService {
    public static final String CHANNEL = "payment_alerts";
    /**
     * Every alert is posted under this tag with an id taken from its event id, so clearVisible can
     * find exactly these notifications.
     */
    private static final String TAG = "payment_alert";

    /**
     * Creates the alerts channel on API 26+; creating an existing channel again keeps the user's
     * settings for it.
     */
    public static void ensureChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        NotificationChannel channel = NotificationApiHelper.createChannel(
                CHANNEL, "Payment alerts", NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("New payments waiting for your review");
        manager.createNotificationChannel(channel);
    }

    /**
     * True when an alert would actually appear: app notifications are on, POST_NOTIFICATIONS is
     * granted on API 33+, and the alerts channel is not blocked. A channel not created yet counts
     * as not blocked, because ensureChannel creates it with high importance.
     */
    public static boolean canShow(Context context) {
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(context,
                Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            NotificationChannel channel = manager == null ? null : manager.getNotificationChannel(CHANNEL);
            return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
        }
        return true;
    }

    /**
     * Removes every payment alert still shown. Below API 23 the shown notifications cannot be
     * listed, so all of the app's notifications are cancelled there.
     */
    public static void clearVisible(Context context) {
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            manager.cancelAll();
            return;
        }
        for (StatusBarNotification shown : manager.getActiveNotifications()) {
            if (TAG.equals(shown.getTag())) manager.cancel(TAG, shown.getId());
        }
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        Context context = getApplicationContext();
        String eventId = message.getData().get("event_id");
        if (eventId == null || eventId.trim().isEmpty()) return;
        eventId = eventId.trim();
        PrefManager prefs = new PrefManager(context);
        if (!prefs.isLoggedIn() || !PaymentAlertSync.enabled(context) || !canShow(context)) return;
        JSONObject summary;
        try {
            summary = new PendingPaymentsClient(prefs).alertSummary(eventId);
        } catch (IllegalArgumentException e) {
            return;
        }
        // An explicit refusal means nothing should be shown: the pairing is gone, or the payment
        // is no longer waiting. An empty object is a failed request, and the alert is still shown
        // without details, since the push itself says a payment arrived.
        if (summary.has("status") && !summary.optBoolean("status")) return;
        JSONObject payment = summary.optJSONObject("payment");
        ensureChannel(context);
        show(context, eventId, payment, PaymentAlertSync.showAmount(context));
    }

    private static void show(Context context, String eventId, JSONObject payment, boolean amount) {
        String value = payment == null ? "" : clean(payment.optString("amount"));
        String gateway = payment == null ? "" : clean(payment.optString("gateway"));
        String customer = payment == null ? "" : clean(payment.optString("customer_name"));
        StringBuilder text = new StringBuilder();
        if (amount && !value.isEmpty()) text.append(value);
        if (!gateway.isEmpty()) text.append(text.length() > 0 ? " via " : "Via ").append(gateway);
        if (!customer.isEmpty()) text.append(text.length() > 0 ? " from " : "From ").append(customer);
        if (text.length() == 0) text.append("Tap to review the payment.");

        Intent open = new Intent(context, PendingPaymentsActivity.class)
                .putExtra(PendingPaymentsActivity.EXTRA_ALERT_EVENT, eventId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        int id = eventId.hashCode();
        // The request code differs per event, so each alert opens its own payment.
        PendingIntent content = PendingIntent.getActivity(context, id, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_notify_more)
                .setContentTitle("New payment to review")
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(content)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_STATUS)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
        try {
            NotificationManagerCompat.from(context).notify(TAG, id, builder.build());
        } catch (SecurityException ignored) {
            // The notification permission was withdrawn between canShow and this call.
        }
    }

    /**
     * optString gives "null" for a JSON null; that and dash placeholders count as missing.
     */
    private static String clean(String value) {
        String v = value == null ? "" : value.trim();
        return "null".equalsIgnoreCase(v) || "—".equals(v) || "--".equals(v) ? "" : v;
    }

    @Override
    public void onNewToken(@NonNull String token) {
        // PaymentAlertSync fetches the token itself and registers it only while alerts are on and
        // the phone is paired.
        PaymentAlertSync.schedule(getApplicationContext());
    }
}
