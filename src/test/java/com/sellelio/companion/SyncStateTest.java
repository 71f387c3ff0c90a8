/*
 * Tests SyncState's owner key. An error or a success is recorded against an owner string.
 * reconnect, reason and lastSync report it only while that owner matches the saved connection.
 * Before each test, setUp saves a connection to the same shop with token-a. The second test checks
 * that pairing again with that portal moves the old pairing's unsent rows to the new owner.
 */
package com.sellelio.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sellelio.companion.sync.Outbox;
import com.sellelio.companion.sync.SyncState;
import com.sellelio.companion.util.PrefManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.AndroidKeyStoreStub;

/** SyncState's owner rule: state is written and read only for the saved connection. */
@RunWith(RobolectricTestRunner.class)
public class SyncStateTest {
    private static final String SHOP = "https://shop.example";
    private final Application app = RuntimeEnvironment.getApplication();
    private final PrefManager prefs = new PrefManager(app);

    @Before
    public void setUp() {
        AndroidKeyStoreStub.install();
        prefs.saveConnection(SHOP, "admin", "token-a");
    }

    @Test
    public void onlyTheSavedConnectionsStateIsWrittenAndShown() {
        String a = SyncState.owner(prefs);
        // The owner comes from the URL, path and token: the saved snapshot and the same three
        // values give the same owner, and a different token gives another.
        assertEquals(a, SyncState.owner(new String[]{SHOP, "admin", "token-a"}));
        String b = SyncState.owner(new String[]{SHOP, "admin", "token-b"});
        assertNotEquals(a, b);
        // An error under owner b while a is saved is not shown: no reconnect flag and an empty
        // reason.
        SyncState.error(app, b, "A late answer for another pairing.", true);
        assertFalse(SyncState.reconnect(app));
        assertEquals("", SyncState.reason(app));
        SyncState.verified(app, a, true);
        assertTrue(SyncState.lastSync(app) > 0);
        // A reconnect error is kept through a later verified call and a non-reconnect error:
        // reconnect stays set and the first reason is still reported.
        SyncState.error(app, a, "Removed on the website.", true);
        SyncState.verified(app, a, true);
        SyncState.error(app, a, "Timeout.", false);
        assertTrue(SyncState.reconnect(app));
        assertEquals("Removed on the website.", SyncState.reason(app));
        // Saving token-b changes the owner, so nothing recorded for a shows any more: no reconnect
        // and lastSync 0.
        prefs.saveConnection(SHOP, "admin", "token-b");
        assertFalse(SyncState.reconnect(app));
        assertEquals(0, SyncState.lastSync(app));
    }

    @Test
    public void newPairingTakesOverUnsentRowsOfTheSamePortal() throws Exception {
        // Four rows: a sent and an unsent row of the old pairing, and one row of another portal
        // under its own owner.
        String[] old = prefs.connectionSnapshot();
        String other = SyncState.owner(new String[]{"https://other.example", "admin", "token-c"});
        try (Outbox outbox = new Outbox(app)) {
            outbox.add(SyncState.owner(old), SyncState.portal(old), "bKash", "sent", "1", "sms", 1L);
            // The first row is taken by next and finished as sent before the unsent row is added,
            // so next cannot return the wrong one.
            outbox.finish(outbox.next(SyncState.owner(old)), "sent", "");
            outbox.add(SyncState.owner(old), SyncState.portal(old), "bKash", "unsent", "1", "sms", 2L);
            outbox.add(other, "https://other.example/admin", "bKash", "elsewhere", "1", "sms", 3L);
        }
        SyncState.error(app, SyncState.owner(old), "Removed on the website.", true);
        prefs.saveConnection(SHOP, "admin", "token-b");
        // paired moves unsent rows of the same portal to the new owner; waiting on an empty task
        // submitted to Outbox.IO lets the work queued before it finish first.
        SyncState.paired(app);
        Outbox.IO.submit(() -> { }).get();
        assertFalse(SyncState.reconnect(app));
        try (Outbox outbox = new Outbox(app)) {
            // The unsent row now counts as pending under the new owner, the sent row stays with
            // the old owner, and the other portal's row is left where it was.
            assertEquals(1, outbox.count(SyncState.owner(prefs), "pending"));
            assertEquals(1, outbox.count(SyncState.owner(old), "sent"));
            assertEquals(1, outbox.count(other, "pending"));
        }
    }
}
