package com.sellelio.companion;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.PowerManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.sellelio.companion.activity.GetStartedActivity;
import com.sellelio.companion.activity.LauncherActivity;
import com.sellelio.companion.activity.LoginActivity;
import com.sellelio.companion.activity.PendingPaymentsActivity;
import com.sellelio.companion.activity.PermissionsActivity;
import com.sellelio.companion.service.PaymentAlertService;
import com.sellelio.companion.util.AppUpdateManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.Map;

import stubs.PortalStub;
import stubs.PushHostStub;
import stubs.ReleaseFeedStub;

/**
 * The README's start command: Robolectric is the app's host. It starts the portal stand-in,
 * launches LauncherActivity and follows each screen the app opens, prints the texts of the screen
 * reached and saves it as target/screen.png. Where a screen waits for the user (welcome, permissions)
 * it does what a user does; with -Dpair=true it also pairs through LoginActivity with a fresh key
 * from the stand-in; with -Dalert=true as well, a push for a new payment arrives and its
 * notification is tapped; with -Dfeed=VERSION the app's update check reads the
 * release-feed stand-in offering that version.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        TestSupport.providers();
        PortalStub portal = TestSupport.portal();
        String key = portal.newPairingKey();
        System.out.println("Portal stand-in: " + portal.baseUrl() + " (admin path \"admin\"), pairing key " + key);
        String feedVersion = System.getProperty("feed");
        if (feedVersion != null) {
            ReleaseFeedStub feed = ReleaseFeedStub.start(0, feedVersion, 5_242_880L);
            RuntimeEnvironment.getApplication().getSharedPreferences("app_update", 0).edit()
                    .putString("feed_url", feed.url()).commit();
            System.out.println("Release feed stand-in: " + feed.url() + " offering v" + feedVersion);
        }
        boolean pushes = Boolean.getBoolean("alert");
        // Firebase's host part (PushHostStub): as on a phone, the app has its token from the start.
        PaymentAlertService service = pushes ? Robolectric.buildService(PaymentAlertService.class).create().get() : null;
        String token = pushes ? PushHostStub.newToken(service) : null;
        Activity screen = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        boolean pair = Boolean.getBoolean("pair");
        while (true) {
            Intent next = shadowOf(screen).peekNextStartedActivity();
            if (next == null && pair && screen instanceof LoginActivity) {
                ((EditText) screen.findViewById(R.id.et_url)).setText(portal.baseUrl());
                ((EditText) screen.findViewById(R.id.et_otp)).setText(key);
                screen.findViewById(R.id.btn_login).performClick();
                Activity login = screen;
                try {
                    TestSupport.await(() -> shadowOf(login).peekNextStartedActivity() != null);
                } catch (AssertionError notPaired) {
                    android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
                    System.out.println("Not paired: " + (d == null ? TestSupport.texts(login.getWindow().getDecorView())
                            : TestSupport.texts(d.getWindow().getDecorView())));
                    break;
                }
                pair = false;
                continue;
            }
            if (next == null || next.getComponent() == null) break;
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            screen = TestSupport.next(screen, type).get();
            if (screen instanceof GetStartedActivity) screen.findViewById(R.id.btn_continue).performClick();
            if (screen instanceof PermissionsActivity) {
                // The user agrees, and grants each system prompt: SMS, phone, notifications, battery.
                ((CheckBox) screen.findViewById(R.id.cb_agree)).setChecked(true);
                shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.RECEIVE_SMS,
                        Manifest.permission.READ_SMS, Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.POST_NOTIFICATIONS);
                shadowOf(screen.getSystemService(PowerManager.class))
                        .setIgnoringBatteryOptimizations(screen.getPackageName(), true);
                screen.findViewById(R.id.btn_give_permissions).performClick();
            }
        }
        if (pushes) {
            // The token's registration, then one push for a new payment.
            TestSupport.await(() -> token.equals(portal.pushToken()));
            System.out.println("Push registration on the portal stand-in: " + portal.pushToken());
            String ref = portal.addPayment("bKash", "1250.50", "TRX" + System.currentTimeMillis() % 100000, "01711000000");
            PushHostStub.deliver(service, Map.of("event_id", portal.eventId(ref)));
            Notification alert = shadowOf(screen.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
            System.out.println("Notification: " + alert.extras.get(Notification.EXTRA_TITLE) + " / " + alert.extras.get(Notification.EXTRA_TEXT));
            alert.contentIntent.send();
            Activity detail = Robolectric.buildActivity(PendingPaymentsActivity.class,
                    shadowOf(screen.getApplication()).getNextStartedActivity()).setup().get();
            TestSupport.await(() -> TestSupport.texts(detail.getWindow().getDecorView()).contains(ref));
            screen = detail;
        }
        if (feedVersion != null) {
            boolean[] checked = {false}; // update checks run in turn: this answers after Home's
            AppUpdateManager.checkForUpdate(screen, false, (info, error) -> checked[0] = true);
            TestSupport.await(() -> checked[0]);
        }
        View root = screen.getWindow().getDecorView();
        System.out.println("Screen reached: " + screen.getClass().getSimpleName());
        System.out.println(TestSupport.texts(root));
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }
}
