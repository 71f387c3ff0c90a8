/*
 * Builds a history of three captured messages of one pairing, then walks the sync history screen.
 * It checks the pending, sent and failed counts and the failed filter, with a retry of one row and
 * then retry-all. It uses the pending filter, where a row without a SIM gets one chosen and is
 * sent. Last, a new pairing to the same portal offers the first pairing's rows as previous
 * connections. Each transaction ID carries a per-run suffix, so rows of this run are told apart
 * from others the stub portal holds.
 */
package com.sellelio.companion;

import static com.sellelio.companion.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.sellelio.companion.activity.MainActivity;
import com.sellelio.companion.activity.SyncHistoryActivity;
import com.sellelio.companion.sync.SyncScheduler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.PortalStub;

/** Sync history: counts, filters, retry one and all, choosing the SIM, previous connections. */
@RunWith(RobolectricTestRunner.class)
public class SyncHistoryTest {

    @Test
    public void historyFiltersRetriesChoosesSimAndShowsPreviousConnections() throws Exception {
        PortalStub portal = TestSupport.portal();
        MainActivity main = Screens.pair(portal);
        // nanoTime in base 36, upper-cased, gives a short suffix; for example 255 becomes "73" (7
        // × 36 + 3).
        String trx = Long.toString(System.nanoTime(), 36).toUpperCase();
        // The three rows split one per state: the H message with SIM 1 is sent, the offer text has
        // no transaction ID and fails, and the NAGAD row with SIM "unknown" stays pending.
        Screens.capture(main, "bKash", "Received Tk 300 from 01700000006. TrxID H" + trx, "1");
        Screens.capture(main, "bKash", "bKash offer " + trx, "1");
        Screens.capture(main, "NAGAD", "Received Tk 70 from 01700000007. TrxID S" + trx, "unknown");
        // Triggers a sync run; Home's used and error counters then read 1 and 1 before the history
        // is opened.
        SyncScheduler.kick(main, true);
        View home = main.findViewById(R.id.count_used).getRootView();
        Screens.poll(() -> text(home, R.id.count_used).equals("1") && text(home, R.id.count_error).equals("1"));
        home.findViewById(R.id.btn_sync_history).performClick();
        SyncHistoryActivity history = TestSupport.next(main, SyncHistoryActivity.class).get();
        View screen = history.getWindow().getDecorView();
        Screens.poll(() -> text(screen, R.id.tv_sync_subtitle).equals("3 shown (latest 150)"));
        // One row in each of pending, sent and failed.
        assertEquals("1 1 1", text(screen, R.id.tv_stat_pending) + " " + text(screen, R.id.tv_stat_sent)
                + " " + text(screen, R.id.tv_stat_failed));

        screen.findViewById(R.id.chip_sync_failed).performClick();
        // Under the failed chip only the offer row is listed.
        Screens.poll(() -> rows(screen).equals("bKash offer " + trx));
        // The upload count is taken first, so each retry shows as exactly one more request to the
        // portal.
        int uploads = portal.uploadRequests();
        // The row's dialog retries it through its positive button; the offer fails again, so the
        // failed count stays 1.
        row(screen).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.poll(() -> portal.uploadRequests() == uploads + 1 && text(screen, R.id.tv_stat_failed).equals("1"));
        // Retry-all sends the same failed row once more: two requests since the count was taken.
        screen.findViewById(R.id.btn_retry_failed).performClick();
        Screens.poll(() -> portal.uploadRequests() == uploads + 2);

        // The pending chip lists the NAGAD row that has no SIM.
        screen.findViewById(R.id.chip_sync_pending).performClick();
        Screens.poll(() -> rows(screen).contains("TrxID S" + trx));
        row(screen).performClick();
        AlertDialog details = (AlertDialog) ShadowDialog.getLatestDialog();
        // For a row without a SIM the positive button reads "Choose SIM" and opens a second
        // dialog.
        assertEquals("Choose SIM", details.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        details.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The wait lasts until a new dialog is the latest; position 1 of its list is then clicked
        // as the chosen SIM.
        TestSupport.await(() -> ShadowDialog.getLatestDialog() != details);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // With a SIM set the row uploads: sent rises from 1 to 2, and its exact body reaches the
        // portal.
        Screens.poll(() -> text(screen, R.id.tv_stat_sent).equals("2"));
        assertTrue(portal.uploadedBodies().contains("Received Tk 70 from 01700000007. TrxID S" + trx));

        // Pairing again with the same portal makes a new connection; its history must show the
        // previous-connections button.
        MainActivity again = Screens.pair(portal);
        again.findViewById(R.id.btn_sync_history).performClick();
        SyncHistoryActivity later = TestSupport.next(again, SyncHistoryActivity.class).get();
        View next = later.getWindow().getDecorView();
        Screens.poll(() -> text(next, R.id.tv_sync_subtitle).endsWith(" shown (latest 150)")
                && next.findViewById(R.id.btn_previous_connections).isShown());
        // Switching shows the first pairing's three rows, and the button then reads "Current".
        next.findViewById(R.id.btn_previous_connections).performClick();
        Screens.poll(() -> text(next, R.id.tv_sync_subtitle).equals("3 shown (latest 150)"));
        assertTrue(next.findViewById(R.id.btn_previous_connections).isShown());
        assertEquals("Current", text(next, R.id.btn_previous_connections));
    }

    /**
     * First child of the list, the row whose click opens its dialog.
     */
    private static View row(View screen) {
        return ((RecyclerView) screen.findViewById(R.id.rv_sync_history)).getChildAt(0);
    }

    /**
     * Body text of the first row, or "" while the list has no children yet, so polls can wait on
     * it.
     */
    private static String rows(View screen) {
        RecyclerView list = screen.findViewById(R.id.rv_sync_history);
        return list.getChildCount() == 0 ? "" : text(list.getChildAt(0), R.id.tv_sync_body);
    }
}
