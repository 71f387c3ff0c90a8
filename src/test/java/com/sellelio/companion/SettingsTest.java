/*
 * Drives the Settings tab of a paired MainActivity in one test. Two SMS are captured with an
 * unknown SIM. Then the service and SMS switches, the delete-records dialog, the history and setup
 * buttons and logout are pressed in turn. Each step is checked against PrefManager, WorkManager,
 * the Outbox or the intent the activity started. All steps share one activity and its preferences,
 * so their order matters: the delete step expects exactly the two captured rows, and logout comes
 * last because it ends the login the other steps rely on.
 */
package com.sellelio.companion;

import static com.sellelio.companion.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.sellelio.companion.activity.LoginActivity;
import com.sellelio.companion.activity.MainActivity;
import com.sellelio.companion.activity.SetupCheckActivity;
import com.sellelio.companion.activity.SyncHistoryActivity;
import com.sellelio.companion.sync.Outbox;
import com.sellelio.companion.sync.SyncState;
import com.sellelio.companion.util.PrefManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.PortalStub;

/** Settings tab: switches saved, local SMS records deleted, history and setup opened, logout. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void settingsSaveSwitchesDeleteOpenAndLogOut() throws Exception {
        // Screens.pair returns a Home already paired with the portal from TestSupport.portal();
        // prefs reads the same stored values the app uses.
        MainActivity main = Screens.pair(TestSupport.portal());
        PrefManager prefs = new PrefManager(main);
        // Both rows use SIM "unknown", and they are the only captures here, which is why the
        // delete step later expects "Cleared 2" records.
        Screens.capture(main, "bKash", "Received Tk 40 from 01700000004. TrxID SET1", "unknown");
        Screens.capture(main, "bKash", "Received Tk 50 from 01700000005. TrxID SET2", "unknown");
        // Home saves the shop's name once the portal's account answer arrives.
        TestSupport.await(() -> PortalStub.SHOP.equals(prefs.getUserName()));
        // The tab is opened only after the wait, so its name view is filled after the shop name
        // has been saved.
        View tab = Screens.tab(main, R.id.nav_setting);
        assertEquals(PortalStub.SHOP, text(tab, R.id.tv_settings_user_name));

        // One click must leave the service disabled, and every WorkInfo recorded under the unique
        // name "outbox-sync-periodic" must then be CANCELLED.
        tab.findViewById(R.id.switch_service).performClick();
        assertFalse(prefs.isServiceEnabled());
        for (WorkInfo work : WorkManager.getInstance(main).getWorkInfosForUniqueWork("outbox-sync-periodic").get()) {
            assertEquals(WorkInfo.State.CANCELLED, work.getState());
        }
        // Turning SMS on saves the flag and opens the app's details page in system settings;
        // started() skips permission-request intents to reach it.
        tab.findViewById(R.id.switch_sms).performClick();
        assertTrue(prefs.isSmsEnabled());
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started(main).getAction());

        // In the delete dialog the pending row is chosen before continuing; the result message
        // appears on Home's window, so the wait searches the activity's whole decor view.
        tab.findViewById(R.id.btn_delete_sms).performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        dialog.findViewById(R.id.row_del_pending).performClick();
        dialog.findViewById(R.id.btn_del_continue).performClick();
        TestSupport.await(() -> TestSupport.texts(main.getWindow().getDecorView()).contains("Cleared 2 local SMS record(s)."));
        // The count uses SyncState.owner(prefs), the current connection's owner key, and must find
        // no pending rows left.
        try (Outbox outbox = new Outbox(main)) {
            assertEquals(0, outbox.count(SyncState.owner(prefs), "pending"));
        }

        // The history and setup buttons each start their own activity, compared by class name of
        // the started intent.
        tab.findViewById(R.id.btn_settings_history).performClick();
        assertEquals(SyncHistoryActivity.class.getName(), started(main).getComponent().getClassName());
        tab.findViewById(R.id.btn_settings_setup).performClick();
        assertEquals(SetupCheckActivity.class.getName(), started(main).getComponent().getClassName());

        // Logout goes through a confirm dialog; afterwards prefs reports logged out, and
        // LoginActivity is started with FLAG_ACTIVITY_CLEAR_TASK set, tested by masking the flags.
        tab.findViewById(R.id.btn_logout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_action_btn).performClick();
        assertFalse(prefs.isLoggedIn());
        Intent login = started(main);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    /** The activity the app started last, skipping permission prompts of other screens. */
    private static Intent started(MainActivity main) {
        // getNextStartedActivity consumes intents in order; the loop drops those whose action
        // contains REQUEST_PERMISSIONS and returns the first other one, or null once none are
        // left.
        Intent intent;
        do intent = shadowOf(main).getNextStartedActivity();
        while (intent != null && intent.getAction() != null && intent.getAction().contains("REQUEST_PERMISSIONS"));
        return intent;
    }
}
