/*
 * Reads recent messages from the phone's SMS inbox and queues the payment messages among them, so
 * messages that arrived while the receiver could not handle them are not lost. The scan runs on
 * Outbox.IO, only while the phone is paired, SMS capture is on and READ_SMS is granted. It looks
 * at messages newer than the last one it saw for the current owner, and never older than 24
 * hours, so rows the user cleared are not brought back. capture is the one path every source
 * (this scan, the SMS receiver and the notification listener) uses to turn a message into an
 * outbox row: active sender, MessageRules, no recent copy. scheduled then kicks the scheduler
 * and stamps the new rows as scheduled for upload.
 */
package com.sellelio.companion.sync;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.Telephony;

import androidx.core.content.ContextCompat;

import com.sellelio.companion.util.PrefManager;
import com.sellelio.companion.util.SimDetector;

import java.util.ArrayList;
import java.util.List;

public final class SmsInboxScanner {
    /**
     * Per-owner scan marks: the newest inbox date already looked at, in epoch milliseconds.
     */
    private static final String MARKS = "sms_inbox_scan";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms; nothing older is read, even on the first scan.
     */
    private static final long WINDOW_MS = 24L * 60L * 60L * 1000L;
    /**
     * The inbox column holding the subscription a message came in on (API 22+); some devices lack
     * it, so it is looked up by name.
     */
    private static final String SUB_ID = "sub_id";

    private SmsInboxScanner() {
    }

    public static void scanAsync(Context context) {
        Context app = context.getApplicationContext();
        Outbox.IO.execute(() -> {
            try {
                scan(app);
            } catch (RuntimeException ignored) {
                // A provider or storage failure skips this scan; the next resume scans again.
            }
        });
    }

    private static void scan(Context app) {
        PrefManager prefs = new PrefManager(app);
        if (!prefs.isLoggedIn() || !prefs.isSmsEnabled()) return;
        if (ContextCompat.checkSelfPermission(app, Manifest.permission.READ_SMS)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        String[] connection = prefs.connectionSnapshot();
        String owner = SyncState.owner(connection);
        SharedPreferences marks = app.getSharedPreferences(MARKS, Context.MODE_PRIVATE);
        long since = Math.max(marks.getLong(owner, 0L), System.currentTimeMillis() - WINDOW_MS);
        long newest = since;
        List<String> added = new ArrayList<>();
        // All columns are asked for, because a projection naming sub_id fails where it is missing.
        try (Cursor cursor = app.getContentResolver().query(Telephony.Sms.Inbox.CONTENT_URI, null,
                Telephony.Sms.DATE + " > ?", new String[]{Long.toString(since)},
                Telephony.Sms.DATE + " ASC");
             Outbox outbox = new Outbox(app)) {
            if (cursor == null) return;
            int address = cursor.getColumnIndex(Telephony.Sms.ADDRESS);
            int body = cursor.getColumnIndex(Telephony.Sms.BODY);
            int date = cursor.getColumnIndex(Telephony.Sms.DATE);
            int subId = cursor.getColumnIndex(SUB_ID);
            if (address < 0 || body < 0 || date < 0) return;
            while (cursor.moveToNext()) {
                long received = cursor.getLong(date);
                newest = Math.max(newest, received);
                Bundle extras = new Bundle();
                if (subId >= 0 && !cursor.isNull(subId)) {
                    extras.putInt("subscription_id", cursor.getInt(subId));
                }
                String id = capture(prefs, outbox, connection, cursor.getString(address),
                        cursor.getString(body), SimDetector.detectSimSlot(app, extras), "inbox",
                        received);
                if (id != null) added.add(id);
            }
            marks.edit().putLong(owner, newest).apply();
            scheduled(app, outbox, owner, added);
        }
    }

    /**
     * Adds one message to the outbox for the given connection snapshot and returns the new row's
     * id, or null when it is not wanted: the sender is not active, MessageRules does not accept
     * the text, or the owner already holds the same text within ten minutes of received. The
     * sender is stored in its display spelling and the body trimmed, the form existsRecently
     * compares. Callers run this on Outbox.IO, so the check and the insert cannot interleave with
     * another source's.
     */
    public static String capture(PrefManager prefs, Outbox outbox, String[] connection,
                                 String sender, String body, String sim, String source,
                                 long received) {
        String display = PrefManager.resolveDisplaySender(sender);
        if (display.isEmpty() || !prefs.isSenderActive(display)) return null;
        String text = body == null ? "" : body.trim();
        if (!MessageRules.accepts(text)) return null;
        String owner = SyncState.owner(connection);
        if (outbox.existsRecently(owner, text, received)) return null;
        return outbox.add(owner, SyncState.portal(connection), display, text, sim, source,
                received);
    }

    /**
     * After new rows were added: asks for a sync run and then stamps each row's upload-scheduled
     * time. Nothing happens when no row was added.
     */
    public static void scheduled(Context context, Outbox outbox, String owner, List<String> ids) {
        if (ids.isEmpty()) return;
        SyncScheduler.kick(context, false);
        for (String id : ids) outbox.enqueued(id, owner);
    }
}
