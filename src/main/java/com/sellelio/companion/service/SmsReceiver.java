/*
 * Receives android.provider.Telephony.SMS_RECEIVED and queues payment messages for upload. The
 * parts of a multipart message are joined in arrival order, per sender, and the SIM slot is read
 * from the broadcast's extras through SimDetector. goAsync keeps the broadcast alive while the
 * outbox work runs on Outbox.IO, where each message goes through the same capture path as the
 * inbox scan; new rows then kick the sync scheduler. Nothing is kept unless the phone is paired
 * and SMS capture is on.
 */
package com.sellelio.companion.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import com.sellelio.companion.sync.Outbox;
import com.sellelio.companion.sync.SmsInboxScanner;
import com.sellelio.companion.sync.SyncState;
import com.sellelio.companion.util.PrefManager;
import com.sellelio.companion.util.SimDetector;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SmsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !Telephony.Sms.Intents.SMS_RECEIVED_ACTION.equals(intent.getAction())) {
            return;
        }
        SmsMessage[] parts = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (parts == null || parts.length == 0) return;
        // One broadcast normally carries the parts of one message; keying by sender keeps the
        // bodies apart if it ever carries more. The arrival time is the phone's clock, as in the
        // inbox's date column, rather than the network's timestamp, which can be off by hours;
        // so a later inbox scan finds this row through existsRecently.
        Map<String, StringBuilder> bodies = new LinkedHashMap<>();
        long received = System.currentTimeMillis();
        for (SmsMessage part : parts) {
            if (part == null) continue;
            String sender = part.getDisplayOriginatingAddress();
            if (sender == null) sender = "";
            StringBuilder body = bodies.get(sender);
            if (body == null) {
                body = new StringBuilder();
                bodies.put(sender, body);
            }
            String text = part.getDisplayMessageBody();
            if (text != null) body.append(text);
        }
        if (bodies.isEmpty()) return;
        String sim = SimDetector.detectSimSlot(context, intent.getExtras());
        Context app = context.getApplicationContext();
        PendingResult pending = goAsync();
        Outbox.IO.execute(() -> {
            try {
                PrefManager prefs = new PrefManager(app);
                if (!prefs.isLoggedIn() || !prefs.isSmsEnabled()) return;
                String[] connection = prefs.connectionSnapshot();
                try (Outbox outbox = new Outbox(app)) {
                    List<String> added = new ArrayList<>();
                    for (Map.Entry<String, StringBuilder> message : bodies.entrySet()) {
                        String id = SmsInboxScanner.capture(prefs, outbox, connection,
                                message.getKey(), message.getValue().toString(), sim, "sms",
                                received);
                        if (id != null) added.add(id);
                    }
                    SmsInboxScanner.scheduled(app, outbox, SyncState.owner(connection), added);
                }
            } catch (RuntimeException ignored) {
                // The message is still in the SMS inbox; the next inbox scan picks it up.
            } finally {
                pending.finish();
            }
        });
    }
}
