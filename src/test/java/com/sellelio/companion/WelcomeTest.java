package com.sellelio.companion;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.CheckBox;

import com.sellelio.companion.activity.GetStartedActivity;
import com.sellelio.companion.activity.LoginActivity;
import com.sellelio.companion.activity.PermissionsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Welcome's privacy link, and Permissions: agree, each system prompt, then on to LoginActivity. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeTest {

    @Test
    public void privacyLinkOpensThePolicySheet() {
        GetStartedActivity welcome = Robolectric.buildActivity(GetStartedActivity.class).setup().get();
        welcome.findViewById(R.id.tv_privacy_policy).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        assertTrue(TestSupport.texts(sheet.getWindow().getDecorView()).contains("Privacy policy"));
        sheet.findViewById(R.id.btn_got_it).performClick();
        assertFalse(sheet.isShowing());
    }

    @Test
    public void permissionsAskEachThenBatteryThenLogin() {
        PermissionsActivity screen = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        assertFalse(screen.findViewById(R.id.btn_give_permissions).isEnabled());
        ((CheckBox) screen.findViewById(R.id.cb_agree)).setChecked(true);
        screen.findViewById(R.id.btn_give_permissions).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        String[] all = {Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.POST_NOTIFICATIONS};
        assertArrayEquals(all, asked.requestedPermissions);
        shadowOf(screen.getApplication()).grantPermissions(all);
        int[] granted = new int[all.length];
        java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        screen.onRequestPermissionsResult(asked.requestCode, all, granted);
        Intent battery = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        assertEquals("package:" + screen.getPackageName(), battery.getDataString());
        shadowOf(screen).receiveResult(battery, Activity.RESULT_CANCELED, null);
        TestSupport.next(screen, LoginActivity.class);
        assertTrue(screen.isFinishing());
    }
}
