/*
 * Checks payment push alerts for a device paired in pair(), using a PaymentAlertService built
 * directly, a push token issued by PushHostStub, and the PortalStub that holds the registered
 * token and the payments. The tests turn the Settings switch and watch the portal's stored token.
 * They deliver a push that carries only an event id and follow the notification into
 * PendingPaymentsActivity, drive PaymentAlertSync through its states, and probe
 * PaymentAlertService.canShow. pair() grants the notification permission before it creates the
 * service and pairs; tests that need the permission absent deny it themselves.
 */
package com.sellelio.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.sellelio.companion.activity.MainActivity;
import com.sellelio.companion.activity.PendingPaymentsActivity;
import com.sellelio.companion.service.PaymentAlertService;
import com.sellelio.companion.service.PaymentAlertSync;
import com.sellelio.companion.util.PrefManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import stubs.PortalStub;
import stubs.PushHostStub;

/** Payment alerts as a paired user gets them; the push host's part is done by PushHostStub. */
@RunWith(RobolectricTestRunner.class)
public class PaymentAlertTest {
    private PortalStub portal;
    private PaymentAlertService service;
    private String token;
    private MainActivity main;

    @Before
    public void pair() throws Exception {
        TestSupport.providers();
        portal = TestSupport.portal();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        service = Robolectric.buildService(PaymentAlertService.class).create().get();
        // The token is issued before pairing, and tests wait for the portal to hold it once
        // pairing is done.
        token = PushHostStub.newToken(service);
        main = TestSupport.next(TestSupport.pair(portal), MainActivity.class).get();
    }

    @Test
    public void settingsSwitchRegistersAndRemovesTheToken() throws Exception {
        // The portal is first awaited until it holds the token, so the switch starts from a
        // registered state.
        TestSupport.await(() -> token.equals(portal.pushToken()));
        main.findViewById(R.id.nav_setting).performClick();
        // The payment alerts switch exists only once the Settings tab has loaded.
        TestSupport.await(() -> main.findViewById(R.id.switch_payment_alerts) != null);
        main.findViewById(R.id.switch_payment_alerts).performClick();
        // Turning the switch off removes the token, which leaves the portal's stored token empty.
        TestSupport.await(() -> portal.pushToken().isEmpty());
        main.findViewById(R.id.switch_payment_alerts).performClick();
        TestSupport.await(() -> token.equals(portal.pushToken()));
        // A renewed token must replace the registered one without the switch being touched.
        String renewed = PushHostStub.newToken(service);
        TestSupport.await(() -> renewed.equals(portal.pushToken()));
    }

    @Test
    public void pushShowsTheAmountAndOpensThePayment() throws Exception {
        TestSupport.await(() -> token.equals(portal.pushToken()));
        // The amount "1250.5" is stored unformatted; the alert and the detail screen must show it
        // as "1,250.50 BDT".
        String ref = portal.addPayment("bKash", "1250.5", "TRX9A1", "01711000000");
        // The push data holds only event_id, so the amount and method in the notification cannot
        // come from the push itself.
        PushHostStub.deliver(service, Map.of("event_id", portal.eventId(ref)));
        Notification alert = shadowOf(main.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("1,250.50 BDT via bKash", alert.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Sending the content intent starts the activity it wraps, which is then read from the
        // application's started activities.
        alert.contentIntent.send();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        PendingPaymentsActivity detail = Robolectric.buildActivity(PendingPaymentsActivity.class, open).setup().get();
        // The reference is filled in only after the detail screen has loaded, so it is awaited.
        TestSupport.await(() -> ref.equals(((TextView) detail.findViewById(R.id.payment_detail_ref)).getText().toString()));
        assertTrue(TestSupport.texts(detail.getWindow().getDecorView()).contains("1,250.50 BDT"));
    }

    /**
     * The registration's outcome, as Settings reads it: on, off, the portal's refusal, or retry,
     * which WorkManager runs again.
     */
    @Test
    public void registrationStates() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        TestSupport.await(() -> "on".equals(PaymentAlertSync.state(ctx)) && token.equals(portal.pushToken()));
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // With the permission denied, this registration must end in the "off" state.
        PaymentAlertSync.set(ctx, true, true);
        TestSupport.await(() -> "off".equals(PaymentAlertSync.state(ctx)));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Revoking the device's token makes the next scheduled registration end in the portal's
        // FORBIDDEN answer.
        portal.revoke(new PrefManager(ctx).getToken());
        PaymentAlertSync.schedule(ctx);
        TestSupport.await(() -> "FORBIDDEN".equals(PaymentAlertSync.state(ctx)));
        // Resetting HTTPS to the default socket factory is expected to make the next request fail,
        // which leaves the state "retry".
        HttpsURLConnection.setDefaultSSLSocketFactory(SSLContext.getDefault().getSocketFactory());
        PaymentAlertSync.schedule(ctx);
        TestSupport.await(() -> "retry".equals(PaymentAlertSync.state(ctx)));
        // Retry hands the unique work back to WorkManager: it must be ENQUEUED again with at least
        // one attempt already run.
        TestSupport.await(() -> {
            try {
                return WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("payment-alert-registration").get()
                        .stream().anyMatch(info -> info.getState() == WorkInfo.State.ENQUEUED && info.getRunAttemptCount() > 0);
            } catch (Exception e) {
                // A failure to read the work infos fails the test at once instead of being polled
                // again.
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void canShowNeedsNotificationsPermissionAndAnOpenChannel() {
        Context ctx = RuntimeEnvironment.getApplication();
        NotificationManager manager = ctx.getSystemService(NotificationManager.class);
        // Permission granted and notifications enabled is the only case here where alerts can
        // show.
        assertTrue(PaymentAlertService.canShow(ctx));
        shadowOf(manager).setNotificationsEnabled(false);
        assertFalse(PaymentAlertService.canShow(ctx));
        shadowOf(manager).setNotificationsEnabled(true);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertFalse(PaymentAlertService.canShow(ctx));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // A payment_alerts channel with IMPORTANCE_NONE blocks alerts even though notifications
        // and the permission are allowed.
        manager.createNotificationChannel(new NotificationChannel("payment_alerts", "Payment alerts",
                NotificationManager.IMPORTANCE_NONE));
        assertFalse(PaymentAlertService.canShow(ctx));
    }
}
