/*
 * Runs SyncWorker through WorkManager against PortalStub for each outcome. These are portal
 * answers finishing rows, a revoked or unknown token asking to reconnect, an unreachable portal
 * leaving a row for retry, and pruning of old rows. add writes rows straight into the Outbox under
 * the saved connection's owner. run enqueues one worker and waits for it, and row reads back
 * state, attempt count and reason. Pairing also schedules its own sync runs, so some asserts allow
 * for runs the test did not start.
 */
package com.sellelio.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.sellelio.companion.sync.Outbox;
import com.sellelio.companion.sync.SyncState;
import com.sellelio.companion.sync.SyncWorker;
import com.sellelio.companion.util.PrefManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubs.PortalStub;

/** SyncWorker's branches, each run through WorkManager against the portal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SyncWorkerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private PortalStub portal;
    /**
     * Receipt times start a minute in the past, and add moves them one second per row, so rows
     * keep their capture order.
     */
    private long received = System.currentTimeMillis() - 60_000;

    @Before
    public void setUp() throws Exception {
        TestSupport.providers();
        portal = TestSupport.portal();
        try (Outbox outbox = new Outbox(app)) {
            outbox.getWritableDatabase(); // made before pairing's first sync run opens it on another thread
        }
    }

    @Test
    public void portalResultsFinishEachRow() throws Exception {
        TestSupport.pair(portal);
        // Both rows carry TrxID SW7STORED on different SIMs: the first is stored, and the second
        // is reported as already used; both end sent after one attempt.
        String stored = add("Received Tk 400.00 from 01711111111. TrxID SW7STORED", "1");
        String used = add("Received Tk 400.00 from 01711111111 again. TrxID SW7STORED", "2");
        // A credit text without any TrxID, which must fail after one attempt.
        String error = add("Your A/C **1234 has been credited with BDT 5,000.00", "1");
        // With SIM "unknown" the worker makes no attempt (0) and holds the row as needs_sim.
        String noSim = add("Received Tk 80.00 from 01722222222. TrxID SW7NOSIM", "unknown");
        assertEquals(WorkInfo.State.SUCCEEDED, run());
        // Each row string is state, attempts and reason joined by spaces; an empty reason leaves a
        // trailing space.
        assertEquals("sent 1 ", row(stored));
        assertEquals("sent 1 Transaction SW7STORED was already used.", row(used));
        assertEquals("failed 1 No transaction ID found in this message.", row(error));
        assertEquals("needs_sim 0 Choose the receiving SIM before sending.", row(noSim));
        assertTrue(SyncState.lastSync(app) > 0);
    }

    @Test
    public void revokedTokenStopsTheRunAndHoldsTheRows() throws Exception {
        TestSupport.pair(portal);
        // Revoked first: the pairing's own periodic run may pick the rows up as soon as they are added.
        portal.revoke(new PrefManager(app).getToken());
        // With the token already revoked, the first upload is refused and the run still ends
        // SUCCEEDED without a retry; the second row is never tried, hence attempts 1 and 0.
        String first = add("Received Tk 60.00 from 01733333333. TrxID SW7HOLD1", "1");
        String second = add("Received Tk 70.00 from 01733333333. TrxID SW7HOLD2", "1");
        assertEquals(WorkInfo.State.SUCCEEDED, run());
        assertTrue(SyncState.reconnect(app));
        assertEquals("This device was removed on the website. Pair it again to continue.", SyncState.reason(app));
        // A second run while reconnect is set must upload nothing, so both rows keep their counts.
        assertEquals(WorkInfo.State.SUCCEEDED, run());
        assertEquals("pending 1 ", row(first));
        assertEquals("pending 0 ", row(second));
    }

    @Test
    public void unknownTokenAsksToReconnect() throws Exception {
        TestSupport.pair(portal);
        // The token is swapped for one the portal never issued, which must also set reconnect.
        new PrefManager(app).saveConnection(portal.baseUrl(), PortalStub.ADMIN_PATH, "never-issued");
        add("Received Tk 50.00 from 01744444444. TrxID SW7UNKNOWN", "1");
        assertEquals(WorkInfo.State.SUCCEEDED, run());
        assertTrue(SyncState.reconnect(app));
    }

    @Test
    public void unreachablePortalKeepsTheRowForARetry() throws Exception {
        // The portal is started on port 0 (any free port), paired with, then stopped, so uploads
        // cannot connect.
        PortalStub gone = PortalStub.start(0);
        TestSupport.pair(gone);
        gone.stop();
        String row = add("Received Tk 90.00 from 01755555555. TrxID SW7RETRY", "1");
        // A failed connection makes the worker ask for a retry, which run reports as ENQUEUED; the
        // reason records the upload error while reconnect stays off.
        assertEquals(WorkInfo.State.ENQUEUED, run());
        assertTrue(row(row).startsWith("pending ")); // the pairing's periodic run may have tried it too
        assertTrue(SyncState.reason(app).startsWith("Could not upload to the website ("));
        assertFalse(SyncState.reconnect(app));
    }

    /** Pruning keeps sent rows for thirty days, and failed rows for a retry. */
    @Test
    public void pruneKeepsThirtyDaysOfSentRowsAndTheFailedRows() {
        // Rows are 10, 40 and 9 days old; the loop finishes each row next returns, failing only
        // the 9-day one.
        long day = 24L * 60 * 60 * 1000, now = System.currentTimeMillis();
        try (Outbox outbox = new Outbox(app)) {
            String recent = outbox.add("shop", "portal", "bKash", "sent 10 days ago", "1", "sms", now - 10 * day);
            outbox.add("shop", "portal", "bKash", "sent 40 days ago", "1", "sms", now - 40 * day);
            String failed = outbox.add("shop", "portal", "bKash", "failed 9 days ago", "1", "sms", now - 9 * day);
            for (Outbox.Item item; (item = outbox.next("shop")) != null; ) {
                outbox.finish(item, item.id.equals(failed) ? "failed" : "sent", "");
            }
            // Pruning drops the 40-day sent row; history returns the 9-day failed row before the
            // 10-day sent one.
            outbox.pruneOldSent("shop");
            List<String> left = new ArrayList<>();
            for (Outbox.Item item : outbox.history("shop", "all", false)) left.add(item.id);
            assertEquals(List.of(failed, recent), left);
        }
    }

    /** A captured row of the saved connection, each received a second after the last. */
    private String add(String body, String sim) {
        // The connection is read once, so owner and portal come from the same snapshot.
        String[] connection = new PrefManager(app).connectionSnapshot();
        try (Outbox outbox = new Outbox(app)) {
            // received is raised before use, so the first row is 59 s old, the next 58 s, and so
            // on.
            return outbox.add(SyncState.owner(connection), SyncState.portal(connection), "bKash", body, sim,
                    "sms", received += 1000);
        }
    }

    /** One SyncWorker run through WorkManager: its end state, or ENQUEUED when it asked to retry. */
    private WorkInfo.State run() throws Exception {
        // The request's id lets run poll this worker's own WorkInfo, apart from any periodic work
        // pairing scheduled.
        OneTimeWorkRequest request = OneTimeWorkRequest.from(SyncWorker.class);
        WorkManager.getInstance(app).enqueue(request);
        WorkInfo[] info = new WorkInfo[1];
        TestSupport.await(() -> {
            try {
                // get() throws checked exceptions, which the lambda rethrows as an AssertionError.
                info[0] = WorkManager.getInstance(app).getWorkInfoById(request.getId()).get();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            // && binds tighter than ||: done when finished, or when ENQUEUED again after at least
            // one attempt, meaning a retry; a fresh enqueue has 0 attempts and keeps waiting.
            return info[0].getState().isFinished() || info[0].getState() == WorkInfo.State.ENQUEUED
                    && info[0].getRunAttemptCount() > 0;
        });
        return info[0].getState();
    }

    /** The row's state, attempts and reason. */
    private String row(String id) {
        try (Outbox outbox = new Outbox(app)) {
            // Scans history(null, "all", true) for the id.
            for (Outbox.Item item : outbox.history(null, "all", true)) {
                if (item.id.equals(id)) return item.state + " " + item.attempts + " " + item.reason;
            }
        }
        // An id missing from that history fails the test.
        throw new AssertionError("no row " + id);
    }
}
