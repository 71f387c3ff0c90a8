/*
 * Checks the rules behind Home's status line, its tabs and search, and PrefManager's custom sender
 * check; the first two tests begin with a pairing through Screens.pair. The status test adds
 * conditions one at a time, and each new one must take over the line, so precedence runs from
 * reconnect required down to connected. The tab test stores a message through Screens.capture and
 * runs SyncScheduler.kick, expecting the message to land in the failed tab. Status and counts
 * change asynchronously, so they are read through Screens.poll.
 */
package com.sellelio.companion;

import static com.sellelio.companion.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.sellelio.companion.activity.MainActivity;
import com.sellelio.companion.sync.SyncScheduler;
import com.sellelio.companion.sync.SyncState;
import com.sellelio.companion.util.PrefManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The rules Home's status line, tabs and search and the custom sender check rest on. */
@RunWith(RobolectricTestRunner.class)
public class ScreenRulesTest {

    @Test
    public void homeStatusTakesTheFirstConditionThatHolds() throws Exception {
        MainActivity main = Screens.pair(TestSupport.portal());
        View home = main.findViewById(R.id.tv_connection_status).getRootView();
        PrefManager prefs = new PrefManager(main);
        // The owner ties the injected errors to this pairing's connection.
        String owner = SyncState.owner(prefs);
        status(home, "Website connected");
        // With false the line must read "Connection needs attention"; the later call with true
        // must read "Reconnect required".
        SyncState.error(main, owner, "The website is busy.", false);
        status(home, "Connection needs attention");
        // Being offline must take over from the website error set just before.
        TestSupport.online(false);
        status(home, "Offline — messages saved");
        prefs.setServiceEnabled(false);
        status(home, "Sync paused");
        assertTrue(home.findViewById(R.id.btn_run_service).isShown());
        SyncState.error(main, owner, "This device was removed on the website.", true);
        status(home, "Reconnect required");
        assertTrue(home.findViewById(R.id.btn_reconnect).isShown());
        assertEquals("Reconnect to resume sending.", text(home, R.id.tv_last_sync));
    }

    @Test
    public void homeTabsAndSearchFollowTheirRules() throws Exception {
        MainActivity main = Screens.pair(TestSupport.portal());
        View home = main.findViewById(R.id.tv_connection_status).getRootView();
        // A fresh pairing has no messages, so the empty hint shows and the search box stays
        // hidden.
        Screens.poll(() -> home.findViewById(R.id.tv_empty_hint).isShown());
        assertFalse(home.findViewById(R.id.home_search_box).isShown());
        home.findViewById(R.id.tab_error).performClick();
        assertEquals("No failed messages", text(home, R.id.tv_empty_msg));
        assertFalse(home.findViewById(R.id.tv_empty_hint).isShown());

        // The test expects this message, which carries no payment amount, to be counted as failed
        // once the kick runs.
        Screens.capture(main, "bKash", "Cashback offer for you", "1");
        SyncScheduler.kick(main, true);
        Screens.poll(() -> text(home, R.id.count_error).equals("1"));
        assertTrue(home.findViewById(R.id.btn_retry_all_failed).isShown());
        home.findViewById(R.id.tab_stored).performClick();
        assertFalse(home.findViewById(R.id.btn_retry_all_failed).isShown());
        assertEquals("No messages waiting to sync", text(home, R.id.tv_empty_msg));
        home.findViewById(R.id.tab_pending).performClick();
        // Each query must keep the list shown; the upper-case queries differ from the stored text
        // only in case.
        for (String query : new String[] {"BKASH", "no payment amount", "CASHBACK"}) {
            ((EditText) home.findViewById(R.id.et_home_search)).setText(query);
            assertTrue(query, home.findViewById(R.id.rv_transactions).isShown());
        }
        home.findViewById(R.id.btn_clear_home_search).performClick();
        assertFalse(home.findViewById(R.id.btn_clear_home_search).isShown());
    }

    @Test
    public void customSendersAreRefusedWhenEmptyOrAlreadyListed() {
        PrefManager prefs = new PrefManager(RuntimeEnvironment.getApplication());
        prefs.getAvailableSenders(); // the Senders tab lists them before a refresh saves the portal's
        prefs.setAvailableSenders(List.of("Pay Fast"));
        // Blank and punctuation-only names are refused, and "payfast" against the saved "Pay Fast"
        // shows that a name differing only in case, spacing or punctuation counts as already
        // listed.
        for (String refused : new String[] {"", "   ", "--", "Rocket", " nagad ", "BRAC-Bank", "payfast"}) {
            assertFalse(refused, prefs.addCustomSender(refused));
        }
        // The accepted name is trimmed, so "Sure Cash" is what becomes active.
        assertTrue(prefs.addCustomSender(" Sure Cash "));
        assertTrue(prefs.isSenderActive("Sure Cash"));
        assertFalse(prefs.addCustomSender("SURE.CASH"));
        // The sender must be stored only once, even after the refused near-duplicate.
        assertEquals(1, prefs.getAvailableSenders().stream().filter(s -> s.equals("Sure Cash")).count());
    }

    /**
     * startsWith allows further wording after the status text.
     */
    private static void status(View home, String expected) throws InterruptedException {
        Screens.poll(() -> text(home, R.id.tv_connection_status).startsWith(expected));
    }
}
