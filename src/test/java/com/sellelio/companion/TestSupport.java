package com.sellelio.companion;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.google.firebase.FirebaseApp;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import stubs.AndroidKeyStoreStub;
import stubs.PortalStub;

/** Shared set-up: the portal stand-in (trusted over HTTPS), the keystore stand-in, waiting. */
public final class TestSupport {
    private static PortalStub portal;

    private TestSupport() {}

    /** The one portal stand-in of this JVM; the app's HTTPS client trusts its certificate. */
    public static synchronized PortalStub portal() throws Exception {
        AndroidKeyStoreStub.install();
        if (portal == null) {
            portal = PortalStub.start(0);
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(PortalStub.clientTrust());
        return portal;
    }

    /** Runs the main looper until the condition holds (Volley answers on the main thread). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    /** Starts the activity that the given one started last, the way the system would. */
    public static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " but got " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** All visible texts of a view tree, in order. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /**
     * What the manifest's providers do when the app starts on a phone (Robolectric runs none):
     * WorkManager, here on a synchronous executor, and FirebaseApp from res/values/firebase.xml.
     */
    public static void providers() {
        try {
            WorkManager.initialize(RuntimeEnvironment.getApplication(),
                    new Configuration.Builder().setExecutor(Runnable::run).build());
        } catch (IllegalStateException alreadyInitialised) {
            // an earlier test of this JVM's application set it up
        }
        if (FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isEmpty()) {
            FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
        }
    }
}
