/*
 * Phone setup check: one page, built in code with FeatureUi, that lists what message capture needs
 * and whether this phone has it: SMS permission, notification access for the payment-app listener,
 * exemption from battery optimisation, a working internet connection, the sync service setting
 * and the pairing with the website. Each line shows its state and, when it fails, a button that
 * fixes it or opens the system page where the user can. The page is rebuilt on every resume, so
 * returning from a settings page shows the new state. isNetworkConnected is shared with
 * HomeFragment's status line.
 */
package com.sellelio.companion.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.sellelio.companion.service.MfsNotificationListenerService;
import com.sellelio.companion.service.SelleLioService;
import com.sellelio.companion.sync.SyncScheduler;
import com.sellelio.companion.sync.SyncState;
import com.sellelio.companion.util.PrefManager;
import com.sellelio.companion.util.UiFeedback;
import com.sellelio.companion.view.FeatureUi;

public class SetupCheckActivity extends AppCompatActivity {

    private static final String[] SMS_PERMISSIONS = {
            Manifest.permission.RECEIVE_SMS, Manifest.permission.READ_SMS};
    private static final int COLOR_OK = Color.parseColor("#16A34A");
    private static final int COLOR_FAIL = Color.parseColor("#DC2626");

    private PrefManager prefManager;

    /**
     * Registered as a field initializer, as result launchers must be. When the answer still lacks
     * a permission and Android would no longer show its dialog ("don't ask again"), the app's
     * settings page is opened instead, where the permission can still be granted.
     */
    private final ActivityResultLauncher<String[]> smsPermission = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                if (!hasSmsPermission(this) && !canStillAskSms()) {
                    open(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + getPackageName())), null);
                }
                build();
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefManager = new PrefManager(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        build();
    }

    /**
     * True when the active network has internet access that Android has validated, so a captive
     * portal or a network without a route out counts as offline. Missing services or a missing
     * ACCESS_NETWORK_STATE permission count as offline too.
     */
    public static boolean isNetworkConnected(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return false;
            Network network = cm.getActiveNetwork();
            if (network == null) return false;
            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            return caps != null
                    && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Replaces the whole page with the current state of every check, a summary line on top and a
     * "Check again" link at the bottom.
     */
    private void build() {
        boolean sms = hasSmsPermission(this);
        boolean listener = isListenerEnabled();
        boolean battery = isIgnoringBatteryOptimizations();
        boolean online = isNetworkConnected(this);
        boolean service = prefManager.isServiceEnabled();
        boolean loggedIn = prefManager.isLoggedIn();
        boolean reconnect = loggedIn && SyncState.reconnect(this);
        boolean paired = loggedIn && !reconnect;

        LinearLayout page = FeatureUi.page(this, "Phone setup");
        // page makes the column the content view; it is moved into a scroll view so every card
        // stays reachable on short screens.
        ((ViewGroup) page.getParent()).removeView(page);
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.addView(page);
        setContentView(scroll);

        int failing = 0;
        for (boolean ok : new boolean[] {sms, listener, battery, online, service, paired}) {
            if (!ok) failing++;
        }
        page.addView(FeatureUi.text(this, failing == 0
                ? "Everything is ready. Payment messages on this phone are captured and sent to your website."
                : failing + (failing == 1 ? " item needs" : " items need")
                        + " attention. Fix them below so no payment message is missed.", false));

        addCheck(page, "SMS access", sms,
                "Allowed. Payment SMS are read as they arrive.",
                "Not allowed. Payment SMS can't be captured.",
                "Allow SMS access", () -> smsPermission.launch(SMS_PERMISSIONS));

        addCheck(page, "Payment app notifications", listener,
                "Allowed. Payment app notifications are captured.",
                "Notification access is off, so payment app notifications are missed.",
                "Open notification access", () -> open(
                        new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS),
                        new Intent(Settings.ACTION_SETTINGS)));

        addCheck(page, "Battery optimisation", battery,
                "Off for this app, so capture keeps running in the background.",
                "On. Android may stop capture while the phone is idle.",
                "Stop optimising", () -> open(
                        new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                                Uri.parse("package:" + getPackageName())),
                        new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)));

        addCheck(page, "Internet", online,
                "Connected.",
                "No working internet connection. Messages are kept on this phone and sent when it returns.",
                "Open network settings", () -> open(
                        new Intent(Settings.ACTION_WIRELESS_SETTINGS),
                        new Intent(Settings.ACTION_SETTINGS)));

        addCheck(page, "Sync service", service,
                "On. Captured messages are sent to your website.",
                "Paused. Captured messages are not sent.",
                "Turn on sync", this::startSyncService);

        String pairing;
        if (paired) {
            pairing = "Paired with " + prefManager.getBaseUrl() + ".";
        } else if (reconnect) {
            String reason = SyncState.reason(this);
            pairing = "The website no longer accepts this phone."
                    + (reason.isEmpty() ? "" : " " + reason);
        } else {
            pairing = "This phone is not paired with a website yet.";
        }
        addCheck(page, "Website pairing", paired, pairing, pairing,
                reconnect ? "Reconnect" : "Pair this phone",
                () -> startActivity(new Intent(this, LoginActivity.class).putExtra("reconnect", reconnect)));

        page.addView(FeatureUi.link(this, "Check again", this::build));
    }

    /**
     * Adds one card: the check's name, its state in green or red, and the fix button only while
     * the check fails.
     */
    private void addCheck(LinearLayout page, String title, boolean ok, String okText,
                          String failText, String fixLabel, Runnable fix) {
        LinearLayout card = FeatureUi.card(this);
        card.addView(FeatureUi.text(this, title, true));
        TextView state = FeatureUi.text(this, ok ? okText : failText, false);
        state.setTextColor(ok ? COLOR_OK : COLOR_FAIL);
        card.addView(state);
        if (!ok) card.addView(FeatureUi.button(this, fixLabel, fix));
        page.addView(card);
    }

    private static boolean hasSmsPermission(Context context) {
        for (String permission : SMS_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * After a denial Android keeps showing the dialog only while it would show a rationale for a
     * missing permission; when none would, the user chose not to be asked again.
     */
    private boolean canStillAskSms() {
        for (String permission : SMS_PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the system list of enabled notification listeners, colon-separated component names,
     * and looks for this app's own listener service.
     */
    private boolean isListenerEnabled() {
        String enabled = Settings.Secure.getString(getContentResolver(), "enabled_notification_listeners");
        if (enabled == null || enabled.isEmpty()) return false;
        ComponentName mine = new ComponentName(this, MfsNotificationListenerService.class);
        for (String flat : enabled.split(":")) {
            if (mine.equals(ComponentName.unflattenFromString(flat))) return true;
        }
        return false;
    }

    private boolean isIgnoringBatteryOptimizations() {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        return pm != null && pm.isIgnoringBatteryOptimizations(getPackageName());
    }

    /**
     * Turns sync on the way the other screens do: preference, scheduler, then the foreground
     * service, whose start failure is ignored because the scheduler still uploads.
     */
    private void startSyncService() {
        prefManager.setServiceEnabled(true);
        SyncScheduler.start(this);
        try {
            ContextCompat.startForegroundService(this, new Intent(this, SelleLioService.class));
        } catch (RuntimeException ignored) {
        }
        UiFeedback.show(this, "Sync turned on");
        build();
    }

    /**
     * Opens a system page, trying the fallback when the phone has no screen for the first one.
     */
    private void open(Intent intent, Intent fallback) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException e) {
            if (fallback != null) {
                open(fallback, null);
            } else {
                UiFeedback.show(this, "This phone has no settings page for that. Open it from the Settings app.");
            }
        }
    }
}
