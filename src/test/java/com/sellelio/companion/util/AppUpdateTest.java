package com.sellelio.companion.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.sellelio.companion.R;
import com.sellelio.companion.TestSupport;
import com.sellelio.companion.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.ReleaseFeedStub;

/** The update check: Home's banner, Settings' check and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private ReleaseFeedStub feed;

    @Before
    public void setUp() throws Exception {
        TestSupport.providers();
        feed = ReleaseFeedStub.start(0, "1.0.5", 5_242_880L);
        app.getSharedPreferences("app_update", Context.MODE_PRIVATE).edit().putString("feed_url", feed.url()).commit();
    }

    @After
    public void tearDown() {
        feed.stop();
    }

    @Test
    public void homeOffersTheNewVersionUntilDismissedAndSettingsShowsTheDialog() throws Exception {
        MainActivity home = TestSupport.pairedHome();
        View banner = home.findViewById(R.id.card_update_banner);
        TestSupport.await(() -> banner.getVisibility() == View.VISIBLE);
        assertEquals("New version v1.0.5\n5.0 MB • Ready to install\nLater\nUpdate\n", TestSupport.texts(banner));
        home.findViewById(R.id.btn_update_later).performClick();
        assertEquals(View.GONE, banner.getVisibility());

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        checked(); // Home's own check ran before this one
        assertEquals(View.GONE, again.findViewById(R.id.card_update_banner).getVisibility());

        settingsCheck(again);
        TestSupport.await(() -> dialogText().contains("Update available"));
        assertTrue(dialogText().contains("Version v1.0.5 is available (5.0 MB). This phone has v1.0.4."));
    }

    @Test
    public void settingsSaysLatestOrWhyTheCheckFailed() throws Exception {
        feed.setVersion("v1.0.4");
        MainActivity home = TestSupport.pairedHome();
        settingsCheck(home);
        TestSupport.await(() -> screen(home).contains("You're on the latest version (v1.0.4)"));
        feed.setDown(true);
        home.findViewById(R.id.btn_settings_updates).performClick();
        TestSupport.await(() -> screen(home).contains("Update check failed: The release server answered HTTP 503."));
        feed.stop();
        home.findViewById(R.id.btn_settings_updates).performClick();
        TestSupport.await(() -> screen(home).contains("Update check failed: Could not reach the release server ("));
    }

    @Test
    public void versionsCompareNumericallyPartByPart() {
        assertTrue(AppUpdateManager.compareVersions("1.0.5", "1.0.4") > 0);
        assertTrue(AppUpdateManager.compareVersions("v1.0.10", "1.0.9") > 0);
        assertTrue(AppUpdateManager.compareVersions("1.0.4", "1.0.5") < 0);
        assertTrue(AppUpdateManager.compareVersions("0.9.9", "1.0") < 0);
        assertEquals(0, AppUpdateManager.compareVersions("1.1", "1.1.0"));
        assertEquals(0, AppUpdateManager.compareVersions("V1.0.5-beta", "1.0.5"));
        assertTrue(AppUpdateManager.compareVersions("2", "1.9.9") > 0);
    }

    @Test
    public void onlyTheLastDismissedVersionStaysDismissed() {
        assertFalse(AppUpdateManager.isDismissed(app, "1.0.5"));
        AppUpdateManager.dismissVersion(app, "v1.0.5");
        assertTrue(AppUpdateManager.isDismissed(app, "1.0.5"));
        assertFalse(AppUpdateManager.isDismissed(app, "1.0.6"));
        AppUpdateManager.dismissVersion(app, "1.0.6");
        assertTrue(AppUpdateManager.isDismissed(app, "v1.0.6"));
        assertFalse(AppUpdateManager.isDismissed(app, "1.0.5"));
    }

    /** Checks run one after another, so when this one answers, every earlier one has. */
    private void checked() throws Exception {
        boolean[] done = {false};
        AppUpdateManager.checkForUpdate(app, false, (info, error) -> done[0] = true);
        TestSupport.await(() -> done[0]);
    }

    private static void settingsCheck(MainActivity home) throws Exception {
        ((BottomNavigationView) home.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_setting);
        TestSupport.await(() -> home.findViewById(R.id.btn_settings_updates) != null);
        home.findViewById(R.id.btn_settings_updates).performClick();
    }

    private static String screen(MainActivity activity) {
        return TestSupport.texts(activity.getWindow().getDecorView());
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? "" : TestSupport.texts(dialog.getWindow().getDecorView());
    }
}
