package com.sellelio.companion;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;


import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.sellelio.companion.activity.MainActivity;
import com.sellelio.companion.sync.Outbox;
import com.sellelio.companion.sync.SyncState;
import com.sellelio.companion.util.PrefManager;


import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.PortalStub;

/** Screen tests' set-up: pairing as a user does, tabs, the outbox rows that capture would add. */
final class Screens {
    private Screens() {}

    /** Pairs through LoginActivity with a fresh key of the stand-in and opens MainActivity. */
    static MainActivity pair(PortalStub portal) throws Exception {
        TestSupport.providers(); // each test is a new app start
        return TestSupport.next(TestSupport.pair(portal), MainActivity.class).get();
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
