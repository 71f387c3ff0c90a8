/*
 * Goes through the Senders tab after pairing: it switches off the first listed sender, refreshes
 * the list after the portal gains a sender, and adds custom senders through the add dialog. Counts
 * are read both from the adapter and from the tab's "N active" label, and each step checks that
 * PrefManager holds the same change. The add helper types into the open dialog and returns the
 * field's error, which is null once a name is accepted.
 */
package com.sellelio.companion;

import static com.sellelio.companion.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.sellelio.companion.activity.MainActivity;
import com.sellelio.companion.util.PrefManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.PortalStub;

/** Senders tab: the list, a toggle saved, refresh from the portal, a custom sender added. */
@RunWith(RobolectricTestRunner.class)
public class SendersTest {

    @Test
    public void sendersToggleRefreshAndAdd() throws Exception {
        PortalStub portal = TestSupport.portal();
        MainActivity main = Screens.pair(portal);
        PrefManager prefs = new PrefManager(main);
        View tab = Screens.tab(main, R.id.nav_senders);
        RecyclerView list = tab.findViewById(R.id.rv_senders);
        Screens.poll(() -> list.getChildCount() > 0);
        // shown and active are the starting counts that every later count is compared with.
        int shown = list.getAdapter().getItemCount(), active = active(tab);
        View first = list.getChildAt(0);
        String name = ((TextView) first.findViewById(R.id.tv_sender_name)).getText().toString();
        ((CompoundButton) first.findViewById(R.id.switch_sender)).performClick();
        assertFalse(prefs.isSenderActive(name));
        assertEquals(active - 1, active(tab));
        assertTrue(TestSupport.texts(first).contains("Messages from this sender are ignored"));

        portal.addSender("Sure Cash");
        tab.findViewById(R.id.btn_refresh_senders).performClick();
        // The refresh adds the portal's new sender, and the switch turned off earlier must stay
        // off.
        Screens.poll(() -> list.getAdapter().getItemCount() == shown + 1);
        assertTrue(prefs.getAvailableSenders().contains("Sure Cash"));
        assertFalse(prefs.isSenderActive(name));

        tab.findViewById(R.id.btn_add_sender).performClick();
        assertEquals("Enter a sender name", add(""));
        // " b-KASH " is refused as already listed, so matching ignores case, spaces and the
        // hyphen.
        assertEquals("This sender is already in the list", add(" b-KASH "));
        add("Shop Wallet");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(prefs.isSenderActive("Shop Wallet"));
        // Two more rows than at the start: the refreshed sender and Shop Wallet; Shop Wallet being
        // active brings the active count back to its start after the earlier switch-off.
        assertEquals(shown + 2, list.getAdapter().getItemCount());
        assertEquals(active, active(tab));
    }

    /** Types a name into the open add-sender dialog and taps Add; gives the field's error. */
    private static String add(String name) {
        // Idles the main looper so the dialog opened by the tap is showing before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextInputLayout input = dialog.findViewById(R.id.sender_name_input);
        input.getEditText().setText(name);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return input.getError() == null ? null : input.getError().toString();
    }

    private static int active(View tab) {
        // Reads the count by dropping the " active" suffix from the label.
        return Integer.parseInt(text(tab, R.id.tv_senders_count).replace(" active", ""));
    }
}
