package com.sellelio.companion;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.work.impl.WorkManagerImpl;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.sellelio.companion.activity.LoginActivity;
import com.sellelio.companion.activity.MainActivity;
import com.sellelio.companion.network.ApiClient;
import com.sellelio.companion.sync.Outbox;
import com.sellelio.companion.sync.SyncState;
import com.sellelio.companion.util.PrefManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.PortalStub;

/** Screen tests' set-up: pairing as a user does, tabs, the outbox rows that capture would add. */
final class Screens {
    private Screens() {}

    /** Pairs through LoginActivity with a fresh key of the stand-in and opens MainActivity. */
    static MainActivity pair(PortalStub portal) throws Exception {
        online(true);
        // A phone's package manager names the app's process after its package, and each test is a
        // new app start: WorkManager then runs work in this process as it would there.
        Application app = RuntimeEnvironment.getApplication();
        app.getApplicationInfo().processName = app.getPackageName();
        forget(WorkManagerImpl.class, "sDelegatedInstance");
        forget(WorkManagerImpl.class, "sDefaultInstance");
        forget(ApiClient.class, "instance");
        TestSupport.providers();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_url)).setText(portal.baseUrl());
        ((EditText) login.findViewById(R.id.et_otp)).setText(portal.newPairingKey());
        login.findViewById(R.id.btn_login).performClick();
        TestSupport.await(() -> shadowOf(login).peekNextStartedActivity() != null);
        return TestSupport.next(login, MainActivity.class).get();
    }

    /** Drops a singleton that an earlier test's app made. */
    private static void forget(Class<?> type, String field) throws ReflectiveOperationException {
        Field singleton = type.getDeclaredField(field);
        singleton.setAccessible(true);
        singleton.set(null, null);
    }

    /** The phone's network: validated internet, or none. */
    static void online(boolean on) {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        if (on) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Selects a bottom tab and gives the view of the fragment shown. */
    static View tab(MainActivity main, int item) {
        ((BottomNavigationView) main.findViewById(R.id.bottom_navigation)).setSelectedItemId(item);
        return main.getSupportFragmentManager().getPrimaryNavigationFragment().requireView();
    }

    /** Waits as TestSupport.await does, letting the screens' 2.5 s polls come round. */
    static void poll(BooleanSupplier condition) throws InterruptedException {
        TestSupport.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            return condition.getAsBoolean();
        });
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** A message as the SMS receiver stores it for the current connection; sim "unknown" needs a SIM. */
    static String capture(Context ctx, String sender, String body, String sim) {
        String[] connection = new PrefManager(ctx).connectionSnapshot();
        try (Outbox outbox = new Outbox(ctx)) {
            return outbox.add(SyncState.owner(connection), SyncState.portal(connection), sender, body,
                    sim, "sms", System.currentTimeMillis());
        }
    }
}
