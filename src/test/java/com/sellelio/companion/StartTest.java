/*
 * Checks a first start: LauncherActivity opens the welcome screen, and its continue button starts
 * PermissionsActivity, compared by the class name of the next started intent.
 */
package com.sellelio.companion;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sellelio.companion.activity.GetStartedActivity;
import com.sellelio.companion.activity.LauncherActivity;
import com.sellelio.companion.activity.PermissionsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void newInstallReachesWelcomeThenPermissions() {
        // setup() takes the launcher through create, start and resume, so the intent for the
        // welcome screen is already recorded when TestSupport.next reads it.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        GetStartedActivity welcome = TestSupport.next(launcher, GetStartedActivity.class).get();
        welcome.findViewById(R.id.btn_continue).performClick();
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertEquals(PermissionsActivity.class.getName(), next.getComponent().getClassName());
    }
}
