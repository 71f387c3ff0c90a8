/*
 * Pairs with a stub portal and walks the home screen: the header, the counts after capturing a
 * payment, a non-payment and an unknown-SIM message, the failed tab and its retry, search with the
 * detail sheet's copy button, the no-match message, and the review card, badge and button that
 * follow a new portal payment. Screens.poll waits for background work, and refresh() sets off a
 * pull-to-refresh by calling the layout's listener directly.
 */
package com.sellelio.companion;

import static com.sellelio.companion.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.sellelio.companion.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import stubs.PortalStub;

/** Home as a paired user sees it: header, status, tabs with counts, search, retry, sync, review card. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test
    public void homeShowsAccountMessagesAndPayments() throws Exception {
        PortalStub portal = TestSupport.portal();
        MainActivity main = Screens.pair(portal);
        View home = main.findViewById(R.id.tv_shop_name).getRootView();
        Screens.poll(() -> text(home, R.id.tv_shop_name).equals(PortalStub.SHOP));
        assertEquals("C", text(home, R.id.tv_avatar));

        Screens.capture(main, "bKash", "You have received Tk 500.00 from 01711000001. TrxID HOME1A", "1");
        Screens.capture(main, "bKash", "Your bKash offer is here", "1");
        Screens.capture(main, "NAGAD", "Received Tk 90 from 01811000002. TrxID HOME1C", "unknown");
        home.findViewById(R.id.btn_sync).performClick();
        Screens.poll(() -> text(home, R.id.count_used).equals("1") && text(home, R.id.count_error).equals("1"));
        assertEquals("3", text(home, R.id.count_pending));
        assertEquals("1", text(home, R.id.count_stored));
        assertEquals("Website connected · 1 waiting", text(home, R.id.tv_connection_status));

        home.findViewById(R.id.tab_error).performClick();
        // The non-payment message is the one listed under the failed tab.
        assertTrue(TestSupport.texts(home.findViewById(R.id.rv_transactions)).contains("offer"));
        int uploads = portal.uploadRequests();
        home.findViewById(R.id.btn_retry_all_failed).performClick();
        // The poll needs both a new upload request and an error count still at 1, so the retried
        // message is sent again and fails again.
        Screens.poll(() -> portal.uploadRequests() > uploads && text(home, R.id.count_error).equals("1"));

        home.findViewById(R.id.tab_pending).performClick();
        ((EditText) home.findViewById(R.id.et_home_search)).setText("HOME1A");
        // Polls until the filter has run and the non-matching offer row is gone.
        Screens.poll(() -> !TestSupport.texts(home.findViewById(R.id.rv_transactions)).contains("offer"));
        RecyclerView rows = home.findViewById(R.id.rv_transactions);
        assertTrue(TestSupport.texts(rows).contains("HOME1A"));
        // Tapping the first row opens its detail sheet as a dialog, whose copy button must put
        // exactly the transaction ID on the clipboard.
        rows.getChildAt(0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_sheet_copy_trx).performClick();
        ClipboardManager clipboard = main.getSystemService(ClipboardManager.class);
        assertEquals("HOME1A", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        ((EditText) home.findViewById(R.id.et_home_search)).setText("Nothing Like It");
        assertEquals("No messages match \"Nothing Like It\"", text(home, R.id.tv_empty_msg));

        Screens.poll(() -> text(home, R.id.home_review_count).matches("\\d+")); // "–" until the portal answers
        int before = Integer.parseInt(text(home, R.id.home_review_count));
        portal.addPayment("bKash", "750", "HOMEPAY1", "01911000003");
        // The new portal payment only appears after a refresh; the card count must then rise by
        // one and the payments badge must carry the same number.
        refresh(home);
        Screens.poll(() -> text(home, R.id.home_review_count).equals(String.valueOf(before + 1)));
        assertEquals("Action needed", text(home, R.id.home_review_chip));
        BottomNavigationView nav = main.findViewById(R.id.bottom_navigation);
        assertEquals(before + 1, nav.getBadge(R.id.nav_payments).getNumber());
        // The card's button must switch the bottom navigation to the payments tab.
        home.findViewById(R.id.btn_pending_payments).performClick();
        assertEquals(R.id.nav_payments, nav.getSelectedItemId());
    }

    /** A pull on the list: SwipeRefreshLayout calls its listener when the pull is released. */
    private static void refresh(View home) throws Exception {
        // mListener is a private field of the library class; if it is renamed, getDeclaredField
        // throws NoSuchFieldException and this helper fails.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(home.findViewById(R.id.swipe_refresh))).onRefresh();
    }
}
