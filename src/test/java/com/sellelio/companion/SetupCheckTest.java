/*
 * Opens the phone setup page from a paired Home and checks its text before and after the user
 * fixes SMS and notification access. TestSupport.texts flattens the page's views into one string,
 * so each check is matched as its title and status joined by a newline. Pausing and resuming the
 * page plays the user's return from system settings, after which the page must show the new state.
 */
package com.sellelio.companion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;


import com.sellelio.companion.activity.MainActivity;
import com.sellelio.companion.activity.SetupCheckActivity;
import com.sellelio.companion.service.MfsNotificationListenerService;
import com.sellelio.companion.util.PrefManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The phone setup page, opened from Home: each check shows the phone's state and turns ok once fixed. */
@RunWith(RobolectricTestRunner.class)
public class SetupCheckTest {

    @Test
    public void eachCheckShowsThePhonesStateAndTurnsOkOnReturn() throws Exception {
        TestSupport.providers();
        MainActivity home = TestSupport.pairedHome();
        // Intents Home started while opening are cleared, so the setup page the button opens is
        // the next one found.
        shadowOf(home).clearNextStartedActivities();
        home.findViewById(R.id.btn_phone_setup).performClick();
        ActivityController<SetupCheckActivity> page = TestSupport.next(home, SetupCheckActivity.class);
        SetupCheckActivity setup = page.get();
        String before = TestSupport.texts(setup.getWindow().getDecorView());
        // Before any fix three checks need attention, while internet and pairing already pass; the
        // pairing line must name the saved base URL.
        assertTrue(before, before.contains("3 items need attention")
                && before.contains("SMS access\nNot allowed.")
                && before.contains("Payment app notifications\nNotification access is off")
                && before.contains("Internet\nConnected.")
                && before.contains("Website pairing\nPaired with " + new PrefManager(setup).getBaseUrl() + ".\nCheck again"));

        // The user taps the fix and allows SMS in Android's dialog, then turns on notification
        // access; back on the page both lines are ok.
        button(setup.getWindow().getDecorView(), "Allow SMS access").performClick();
        // The fix must ask for both SMS permissions in one request, RECEIVE_SMS before READ_SMS.
        assertArrayEquals(new String[] {Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS},
                shadowOf(setup).getLastRequestedPermission().requestedPermissions);
        // No system dialog runs here: granting on the application's shadow and writing the
        // listener component into the secure setting enabled_notification_listeners play the
        // user's two answers.
        shadowOf(setup.getApplication()).grantPermissions(Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS);
        Settings.Secure.putString(setup.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(setup, MfsNotificationListenerService.class).flattenToString());
        // The pause and resume make the page check again; three items minus the two fixed leaves
        // the one counted afterwards.
        page.pause().resume();

        String after = TestSupport.texts(setup.getWindow().getDecorView());
        assertTrue(after, after.contains("1 item needs attention")
                && after.contains("SMS access\nAllowed.")
                && after.contains("Payment app notifications\nAllowed.")
                && after.contains("Battery optimisation\nOn."));
    }

    /**
     * Depth-first search for the first Button whose text equals label, or null; contentEquals
     * compares with the CharSequence text without converting it to a String.
     */
    private static Button button(View view, String label) {
        if (view instanceof Button && label.contentEquals(((Button) view).getText())) return (Button) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = button(((ViewGroup) view).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }
}
