package com.sellelio.companion;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.constraints.trackers.Trackers;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.sellelio.companion.activity.LoginActivity;
import com.sellelio.companion.activity.MainActivity;
import com.sellelio.companion.network.ApiClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.concurrent.Executors;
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

    /** Pairs as a user does on LoginActivity, with a fresh key; returns once Home is asked for. */
    public static LoginActivity pair(PortalStub portal) throws InterruptedException {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_url)).setText(portal.baseUrl());
        ((EditText) login.findViewById(R.id.et_otp)).setText(portal.newPairingKey());
        login.findViewById(R.id.btn_login).performClick();
        await(() -> shadowOf(login).peekNextStartedActivity() != null);
        return login;
    }

    /** Starts the activity that the given one started last, the way the system would. */
    public static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " but got " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** Pairs through LoginActivity with a fresh key from the portal stand-in; Home opens. */
    public static MainActivity pairedHome() throws Exception {
        return next(pair(portal()), MainActivity.class).get();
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

    /** The phone's network: validated internet, as a connected phone reports it, or none. */
    public static void online(boolean on) {
        ConnectivityManager network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (on) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        shadowOf(network).setNetworkCapabilities(network.getActiveNetwork(), caps);
    }

    /**
     * What the manifest's providers do when the app starts on a phone (Robolectric runs none):
     * WorkManager (workers on a background thread, as on a phone) and FirebaseApp from
     * res/values/firebase.xml.
     * The phone is online, and the app runs in its main process (Robolectric's ApplicationInfo has
     * no processName, so WorkManager would take it for a secondary process and run no work).
     */
    public static void providers() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        online(true);
        // Each test is a new app process: its own WorkManager, bound to this test's application,
        // with its own constraint trackers (a static in WorkManager 2.7, which would otherwise
        // watch the first test's network, whose callbacks Robolectric drops after that test).
        Trackers.setInstance(null);
        Configuration config = new Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor())
                .setDefaultProcessName(app.getPackageName()).build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, config,
                new WorkManagerTaskExecutor(config.getTaskExecutor())));
        // ApiClient and Firebase too; ApiClient's instance and FirebaseMessaging's token store are
        // static fields, bound to the application that made them.
        forget(ApiClient.class, "instance");
        for (FirebaseApp old : FirebaseApp.getApps(app)) old.delete();
        forget(FirebaseMessaging.class, "store");
        FirebaseApp.initializeApp(app);
    }

    /** Drops a singleton that an earlier test's app made. */
    private static void forget(Class<?> type, String field) {
        try {
            Field singleton = type.getDeclaredField(field);
            singleton.setAccessible(true);
            singleton.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
