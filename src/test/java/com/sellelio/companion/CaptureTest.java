/*
 * Drives the paired app through its entry points and checks which message texts reach a stub
 * portal: messages already in the inbox before pairing, SMS delivered as system broadcasts, a
 * payment app's notification, and a message held while the pairing is revoked. Setup registers one
 * SIM and grants SMS and phone-state permissions. pair() logs in and then runs the foreground
 * service the way the system would. Broadcast SMS are built as raw GSM PDUs by pdu() and
 * septets(), so the app decodes them from real bytes.
 */
package com.sellelio.companion;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Process;
import android.provider.Telephony;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.telephony.SubscriptionManager;

import com.sellelio.companion.activity.LoginActivity;
import com.sellelio.companion.activity.MainActivity;
import com.sellelio.companion.service.MfsNotificationListenerService;
import com.sellelio.companion.service.SelleLioService;
import com.sellelio.companion.sync.SyncState;
import com.sellelio.companion.util.PrefManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.io.ByteArrayOutputStream;
import java.util.List;

import stubs.PortalStub;
import stubs.SmsInboxStub;

/** Capture and upload as they run on a paired phone. */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
    private static final String INBOX_SMS = "You have received Tk 500.00 from 01712345678. TrxID 9AB1CD2EF3";
    private static final String ARRIVING_SMS = "Money Received. Amount: Tk 750.00 Sender: 01812345678 TxnID: 7XY8ZW9Q";
    private final Application app = RuntimeEnvironment.getApplication();
    private PortalStub portal;

    @Before
    public void setUp() throws Exception {
        TestSupport.providers();
        portal = TestSupport.portal();
        shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS,
                Manifest.permission.READ_PHONE_STATE);
        // The phone has one SIM, in the first slot, with subscription id 1.
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).buildSubscriptionInfo());
    }

    @Test
    public void paymentSmsFromActiveSendersReachThePortal() throws Exception {
        SmsInboxStub inbox = Robolectric.setupContentProvider(SmsInboxStub.class, "sms");
        long now = System.currentTimeMillis();
        // Both inbox messages are dated before pairing, and the second sender is switched off
        // before pairing, so only INBOX_SMS of the two is expected.
        inbox.deliver("bKash", INBOX_SMS, now - 60_000, 1);
        inbox.deliver("Upay", "Received Tk 300.00 from 01912345678. TrxID UP55XY", now - 50_000, 1);
        new PrefManager(app).setSenderActive("Upay", false);
        int before = portal.uploadedBodies().size();
        pair();
        // An outgoing send-money message, which the expected list leaves out.
        sms("bKash", "Send Money Tk 200.00 to 01712345678 successful. TrxID 5QW6ER7TY");
        sms("NAGAD", ARRIVING_SMS);
        // At least two new uploads, then exactly these two in order: the inbox payment first, the
        // broadcast one second.
        TestSupport.await(() -> portal.uploadedBodies().size() >= before + 2);
        assertEquals(List.of(INBOX_SMS, ARRIVING_SMS), portal.uploadedBodies().subList(before, before + 2));
    }

    @Test
    public void paymentAppNotificationReachesThePortal() throws Exception {
        pair();
        int before = portal.uploadedBodies().size();
        String text = "You have received payment Tk 1,250.00 from 01512345678. TrxID NT4KQ7ZP";
        Notification shown = new Notification.Builder(app, "payments").setContentTitle("Payment received")
                .setContentText(text).setStyle(new Notification.BigTextStyle().bigText(text)).build();
        // The system binds a notification listener only when its manifest entry requires the bind
        // permission, so this check guards the declaration.
        ServiceInfo listener = app.getPackageManager().resolveService(new Intent(NotificationListenerService.SERVICE_INTERFACE)
                .setPackage(app.getPackageName()), 0).serviceInfo;
        assertEquals(Manifest.permission.BIND_NOTIFICATION_LISTENER_SERVICE, listener.permission);
        // Calls onNotificationPosted directly with a notification from another app's package under
        // this process's uid and user; only the text, not the title, is expected in the upload.
        Robolectric.buildService(MfsNotificationListenerService.class).create().get().onNotificationPosted(
                new StatusBarNotification("com.bkash.merchantapp", "com.bkash.merchantapp", 7, null,
                        Process.myUid(), 0, shown, Process.myUserHandle(), null, System.currentTimeMillis()));
        TestSupport.await(() -> portal.uploadedBodies().size() > before);
        assertEquals(List.of(text), portal.uploadedBodies().subList(before, before + 1));
    }

    @Test
    public void revokedPairingHoldsUploadsUntilReconnected() throws Exception {
        pair();
        int before = portal.uploadedBodies().size();
        // Revokes the token the phone holds, so the message sent next is held until the phone
        // pairs again.
        portal.revoke(new PrefManager(app).getToken());
        String text = "You have received Tk 90.00 from 01612345678. TrxID RV8N2K";
        sms("bKash", text);
        TestSupport.await(() -> SyncState.reconnect(app));
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get(); // the app reopened
        TestSupport.await(() -> TestSupport.texts(home.getWindow().getDecorView()).contains("Reconnect required"));
        home.findViewById(R.id.btn_reconnect).performClick();
        TestSupport.next(home, LoginActivity.class);
        pair();
        TestSupport.await(() -> portal.uploadedBodies().size() > before);
        // After pairing again the held message is uploaded exactly once.
        assertEquals(List.of(text), portal.uploadedBodies().subList(before, before + 1));
    }

    /** Pairs; the system then runs the foreground service pairing started, as on a phone. */
    private MainActivity pair() throws Exception {
        LoginActivity login = TestSupport.pair(portal);
        Intent started = shadowOf(app).getNextStartedService();
        // Robolectric does not run started services by itself, so the intent pairing started is
        // turned into a created service that receives onStartCommand.
        SelleLioService service = Robolectric.buildService(SelleLioService.class, started).create().startCommand(0, 1).get();
        assertEquals(SelleLioApp.CHANNEL_ID, shadowOf(service).getLastForegroundNotification().getChannelId());
        return TestSupport.next(login, MainActivity.class).get();
    }

    /** One SMS as the system broadcasts it to the app, on SIM slot 1. */
    private void sms(String from, String text) {
        // Slot index 0 is the first slot, matching the single SIM set up in setUp.
        app.sendBroadcast(new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{pdu(from, text)}).putExtra("format", "3gpp")
                .putExtra(SubscriptionManager.EXTRA_SLOT_INDEX, 0));
    }

    /** A GSM SMS-DELIVER PDU: alphanumeric sender, 7-bit text. */
    private static byte[] pdu(String from, String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0); // no service centre address
        out.write(0x04); // SMS-DELIVER, no more messages
        // Address length counts semi-octets of the packed sender: 5 characters are 35 bits, and
        // (35 + 3) / 4 gives 9.
        out.write((from.length() * 7 + 3) / 4);
        out.write(0xD0); // alphanumeric address
        out.writeBytes(septets(from));
        out.writeBytes(new byte[]{0, 0, 0x62, 0x21, 0x52, 0x01, 0, 0, 0}); // PID, DCS, time stamp
        // For 7-bit text the length counts characters, not bytes.
        out.write(text.length());
        out.writeBytes(septets(text));
        return out.toByteArray();
    }

    private static byte[] septets(String s) {
        // Seven bits per character rounded up to whole bytes: 5 characters give 42 / 8 = 5 bytes.
        byte[] out = new byte[(s.length() * 7 + 7) / 8];
        for (int i = 0; i < s.length(); i++) {
            int bit = i * 7, c = s.charAt(i) & 0x7f;
            // Character i starts at bit 7i; the byte cast drops the bits shifted past this byte.
            out[bit / 8] |= c << (bit % 8);
            // A character starting at offset 2 or more has fewer than seven bits left in its byte,
            // so the rest go to the next byte: for i = 1 the offset is 7, one bit stays in byte 0
            // and six go to byte 1.
            if (bit % 8 > 1) out[bit / 8 + 1] |= c >> (8 - bit % 8);
        }
        return out;
    }
}
