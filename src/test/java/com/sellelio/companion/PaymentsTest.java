/*
 * Tests the Payments tab and the payment screen against a PortalStub after pairing through
 * Screens.pair. The list test adds 11 payments so that a search spans two pages of 10. It checks
 * the tab badge against the caption's count, approves one payment through PendingPaymentsClient,
 * filters for completed payments, and then searches for a payment that does not exist. The detail
 * test opens a payment from the list, copies and dials the customer's phone and approves it; a
 * second payment, opened by reference, is rejected. Screens load their data asynchronously, so
 * each check goes through Screens.poll, which idles the main looper for 3 s before every try.
 */
package com.sellelio.companion;

import static com.sellelio.companion.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.sellelio.companion.activity.MainActivity;
import com.sellelio.companion.activity.PendingPaymentsActivity;
import com.sellelio.companion.network.PendingPaymentsClient;
import com.sellelio.companion.util.PrefManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.PortalStub;

/** Payments tab (filters, search, pages, empty result, badge) and the payment screen's actions. */
@RunWith(RobolectricTestRunner.class)
public class PaymentsTest {

    @Test
    public void listFiltersSearchesAndPages() throws Exception {
        PortalStub portal = TestSupport.portal();
        MainActivity main = Screens.pair(portal);
        String last = "";
        // Amounts are i + "00", from 100 to 1100; last keeps the eleventh payment's reference for
        // the approval made later.
        for (int i = 1; i <= 11; i++) last = portal.addPayment("NAGAD", i + "00", "PAGED" + i, "0170000000" + i);
        View list = Screens.tab(main, R.id.nav_payments);
        Screens.poll(() -> text(list, R.id.payment_list_caption).startsWith(PortalStub.SHOP));
        // Keeps only the digits of the caption, which is the pending count the list shows.
        String pending = text(list, R.id.payment_list_caption).replaceAll("\\D", "");
        BottomNavigationView nav = main.findViewById(R.id.bottom_navigation);
        // Home's review card sets the badge too; its answer may have been counted before the payments.
        Screens.poll(() -> pending.equals(String.valueOf(nav.getBadge(R.id.nav_payments).getNumber())));

        search(list, "paged");
        // The list before the search may also have two pages.
        Screens.poll(() -> text(list, R.id.payment_list_page).equals("Page 1 of 2")
                && text(list, R.id.payment_list_caption).equals(PortalStub.SHOP + " · 11 payments"));
        // 11 matching payments give 10 rows on page 1 and the remaining 1 on page 2.
        assertEquals(10, rows(list).getAdapter().getItemCount());
        assertFalse(list.findViewById(R.id.payment_list_previous).isEnabled());
        list.findViewById(R.id.payment_list_next).performClick();
        Screens.poll(() -> text(list, R.id.payment_list_page).equals("Page 2 of 2"));
        assertEquals(1, rows(list).getAdapter().getItemCount());
        assertFalse(list.findViewById(R.id.payment_list_next).isEnabled());

        // A one-element array lets the callback lambda set a flag that the poll can read.
        boolean[] decided = new boolean[1];
        // The eleventh payment is approved outside the UI, so the Completed filter is expected to
        // show exactly one row.
        new PendingPaymentsClient(new PrefManager(main)).decide(last, "approved", r -> decided[0] = true);
        Screens.poll(() -> decided[0]);
        list.findViewById(R.id.payment_filter_completed).performClick();
        // The caption uses the singular "1 payment", and the row shows status and method on
        // separate lines.
        Screens.poll(() -> text(list, R.id.payment_list_caption).endsWith(" 1 payment")
                && TestSupport.texts(rows(list)).contains("Completed\nNAGAD"));

        search(list, "no such payment");
        Screens.poll(() -> list.findViewById(R.id.payment_list_empty).getVisibility() == View.VISIBLE);
        assertEquals("No payments match your search.", text(list, R.id.payment_list_empty));
    }

    @Test
    public void paymentScreenApprovesRejectsCopiesAndCalls() throws Exception {
        PortalStub portal = TestSupport.portal();
        MainActivity main = Screens.pair(portal);
        // This amount already has a comma and decimals, unlike the unformatted amounts in the list
        // test.
        String ref = portal.addPayment("bKash", "1,250.50", "DETAIL1", "01712345678");
        View list = Screens.tab(main, R.id.nav_payments);
        search(list, "DETAIL1");
        // Searching by the transaction id narrows the list to this one row before it is tapped.
        Screens.poll(() -> rows(list).getChildCount() == 1);
        rows(list).getChildAt(0).performClick();
        PendingPaymentsActivity detail = TestSupport.next(main, PendingPaymentsActivity.class).get();
        // Approve is waited on until it is enabled, so no action is tapped before the payment has
        // loaded.
        Screens.poll(() -> detail.findViewById(R.id.payment_detail_approve).isEnabled());
        assertEquals(ref, text(detail.getWindow().getDecorView(), R.id.payment_detail_ref));

        detail.findViewById(R.id.btn_copy_customer_phone).performClick();
        ClipboardManager clipboard = detail.getSystemService(ClipboardManager.class);
        assertEquals("01712345678", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        detail.findViewById(R.id.btn_call_customer_phone).performClick();
        // The call button opens the dialer with a tel: URI rather than placing the call.
        Intent dial = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:01712345678", dial.getDataString());

        decide(detail, R.id.payment_detail_approve);
        // Both the portal's stored status and the hidden action bar are awaited, because the
        // screen changes only after the portal answers.
        Screens.poll(() -> "completed".equals(portal.paymentStatus(ref))
                && detail.findViewById(R.id.payment_detail_actions).getVisibility() == View.GONE);
        assertEquals("Completed", text(detail.getWindow().getDecorView(), R.id.payment_detail_status));

        String other = portal.addPayment("bKash", "80", "DETAIL2", "01712345679");
        // The second payment is opened straight from an intent carrying its reference, without
        // going through the list.
        PendingPaymentsActivity second = Robolectric.buildActivity(PendingPaymentsActivity.class,
                new Intent(main, PendingPaymentsActivity.class).putExtra(PendingPaymentsActivity.EXTRA_PAYMENT_REF, other)).setup().get();
        Screens.poll(() -> second.findViewById(R.id.payment_detail_reject).isEnabled());
        decide(second, R.id.payment_detail_reject);
        // Rejecting is expected to leave the portal status "canceled".
        Screens.poll(() -> "canceled".equals(portal.paymentStatus(other)));
    }

    /**
     * Taps an action and then the confirm button of the dialog that the action opens.
     */
    private static void decide(PendingPaymentsActivity detail, int button) {
        detail.findViewById(button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_action_btn).performClick();
    }

    /**
     * With submit false the query is only set, so the list must react to the text change itself.
     */
    private static void search(View list, String query) {
        ((SearchView) list.findViewById(R.id.payment_list_search)).setQuery(query, false);
    }

    private static RecyclerView rows(View list) {
        return list.findViewById(R.id.payment_list_rows);
    }
}
