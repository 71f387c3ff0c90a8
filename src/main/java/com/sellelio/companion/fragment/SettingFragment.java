/*
 * Shows the signed-in user and keeps a row of switches in step with the app's own settings and
 * with Android's permission, notification and battery states. Where a change needs the user to act
 * in system settings, it opens the right page there. The code sets switches itself from
 * PrefManager, PaymentAlertSync and system services, raising one of two guard flags while it does
 * so that the listeners ignore those changes. All payment-alert controls are redrawn by one
 * method, which the permission result, the listeners, a view-lifecycle observer and onResume call.
 * Clearing local SMS runs on Outbox.IO and posts its result back to the main thread, and logging
 * out stops sync work, clears preferences and restarts at login.
 */
package com.sellelio.companion.fragment;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.sellelio.companion.R;
import com.sellelio.companion.SelleLioApp;
import com.sellelio.companion.activity.LoginActivity;
import com.sellelio.companion.activity.SetupCheckActivity;
import com.sellelio.companion.activity.SyncHistoryActivity;
import com.sellelio.companion.service.PaymentAlertService;
import com.sellelio.companion.service.PaymentAlertSync;
import com.sellelio.companion.service.SelleLioService;
import com.sellelio.companion.sync.Outbox;
import com.sellelio.companion.sync.SyncScheduler;
import com.sellelio.companion.sync.SyncState;
import com.sellelio.companion.util.AppUpdateManager;
import com.sellelio.companion.util.PrefManager;
import com.sellelio.companion.util.UiFeedback;

public class SettingFragment extends Fragment {

  private SwitchMaterial switchService, switchSms, switchNotif, switchBattery, switchSyncNotification;
  private SwitchMaterial switchPaymentAlerts, switchPaymentAmount;
  /**
   * Registered as a field initializer so the launcher exists before the fragment is created, as
   * registerForActivityResult requires. On a grant it turns alerts on with the amount hidden
   * (third argument false) and then redraws. When the view is already gone it does nothing,
   * because the redraw reads views.
   */
  private final ActivityResultLauncher<String> notificationPermission = registerForActivityResult(
      new ActivityResultContracts.RequestPermission(), granted -> {
        if (getView() == null) return;
        if (granted) PaymentAlertSync.set(requireContext(), true, false);
        updatePaymentAlertSwitches();
      });
  /**
   * Raised by deleteLocalSms and lowered only in finishSmsDeletion on the main thread, so while
   * one deletion runs, both the dialog and a second deletion are refused.
   */
  private boolean deletingSms;
  private PrefManager prefManager;
  private TextView tvUserName, tvUserEmail;
  /**
   * updatingSwitches guards the service, SMS, listener, battery and sync-notification switches.
   * updatingPaymentAlerts guards the two payment-alert switches, which updatePaymentAlertSwitches
   * sets.
   */
  private boolean updatingSwitches, updatingPaymentAlerts;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_setting, container, false);
    prefManager = new PrefManager(requireContext());

    tvUserName = v.findViewById(R.id.tv_settings_user_name);
    tvUserEmail = v.findViewById(R.id.tv_settings_user_email);

    switchService = v.findViewById(R.id.switch_service);
    switchSms = v.findViewById(R.id.switch_sms);
    switchNotif = v.findViewById(R.id.switch_notification_listener);
    switchBattery = v.findViewById(R.id.switch_battery);
    switchSyncNotification = v.findViewById(R.id.switch_sync_notification);
    switchPaymentAlerts = v.findViewById(R.id.switch_payment_alerts);
    switchPaymentAmount = v.findViewById(R.id.switch_payment_alert_amount);
    v.findViewById(R.id.payment_alert_android_settings).setOnClickListener(x -> openPaymentAndroidSettings());
    // The channel is ensured here, before any canShow check this fragment makes.
    PaymentAlertService.ensureChannel(requireContext());
    switchPaymentAlerts.setOnCheckedChangeListener((b, checked) -> {
      if (updatingPaymentAlerts) return;
      // When alerts are switched on but cannot be shown, this branch never calls set. On API 33+
      // without POST_NOTIFICATIONS it asks for the permission, and otherwise it opens the settings
      // page. The redraw below therefore puts the switch back to the stored value until the
      // permission result or onResume redraws it.
      if (checked && !PaymentAlertService.canShow(requireContext())) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(requireContext(),
            Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
          notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS);
        else openPaymentAndroidSettings();
      } else {
        // Covers turning alerts off, or on when they can already show, and keeps the current
        // show-amount choice.
        PaymentAlertSync.set(requireContext(), checked, PaymentAlertSync.showAmount(requireContext()));
      }
      updatePaymentAlertSwitches();
    });
    switchPaymentAmount.setOnCheckedChangeListener((b, checked) -> {
      if (updatingPaymentAlerts) return;
      // Always passes enabled as true. That holds because the amount row is visible only while
      // alerts are on.
      PaymentAlertSync.set(requireContext(), true, checked);
      updatePaymentAlertSwitches();
    });
    LinearLayout btnDeleteSms = v.findViewById(R.id.btn_delete_sms);
    LinearLayout btnLogout = v.findViewById(R.id.btn_logout);

    tvUserName.setText(prefManager.getUserName());
    tvUserEmail.setText(prefManager.getUserEmail());

    v.findViewById(R.id.btn_settings_history).setOnClickListener(x ->
        startActivity(new Intent(requireContext(), SyncHistoryActivity.class)));

    v.findViewById(R.id.btn_settings_setup).setOnClickListener(x ->
        startActivity(new Intent(requireContext(), SetupCheckActivity.class)));

    v.findViewById(R.id.btn_settings_reconnect).setOnClickListener(x ->
        startActivity(new Intent(requireContext(), LoginActivity.class).putExtra("reconnect", true)));

    TextView tvVersion = v.findViewById(R.id.tv_settings_version);
    if (tvVersion != null) tvVersion.setText("Current: v1.0.4 \u2022 Tap to check");
    View btnUpdates = v.findViewById(R.id.btn_settings_updates);
    if (btnUpdates != null) btnUpdates.setOnClickListener(x -> {
      if (tvVersion != null) tvVersion.setText("Checking GitHub Releases...");
      // The callback can arrive after the fragment has left its activity, hence the isAdded check.
      // With no info and a null or empty error, the result counts as already up to date.
      AppUpdateManager.checkForUpdate(requireContext(), true, (info, error) -> {
        if (!isAdded() || getActivity() == null) return;
        if (tvVersion != null) tvVersion.setText("Current: v1.0.4 \u2022 Tap to check");
        if (info != null) AppUpdateManager.showUpdateDialog(requireActivity(), info);
        else if (error != null && !error.isEmpty()) UiFeedback.show(requireContext(), "Update check failed: " + error);
        else UiFeedback.show(requireContext(), "You're on the latest version (v1.0.4)");
      });
    });

    setupSwitches();

    switchSyncNotification.setOnCheckedChangeListener((b, checked) -> {
      if (updatingSwitches) return;
      // The switch only mirrors the system state; changes are made in system settings.
      updatingSwitches = true;
      switchSyncNotification.setChecked(isSyncNotificationVisible());
      updatingSwitches = false;

      Intent intent;
      // On API 26+ with app notifications enabled, it opens the sync channel's own page. With them
      // disabled it opens the app-wide notification page instead. Below API 26 it opens the app
      // details page, which is also the fallback when the chosen page has no handler.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        if (NotificationManagerCompat.from(requireContext()).areNotificationsEnabled()) {
          intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
              .putExtra(Settings.EXTRA_APP_PACKAGE, requireContext().getPackageName())
              .putExtra(Settings.EXTRA_CHANNEL_ID, SelleLioApp.CHANNEL_ID);
        } else {
          intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
              .putExtra(Settings.EXTRA_APP_PACKAGE, requireContext().getPackageName());
        }
      } else {
        intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:" + requireContext().getPackageName()));
      }

      try {
        startActivity(intent);
      } catch (ActivityNotFoundException e) {
        startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:" + requireContext().getPackageName())));
      }
    });

    btnDeleteSms.setOnClickListener(x -> showDeleteConfirmDialog());
    btnLogout.setOnClickListener(x -> showLogoutConfirmDialog());

    return v;
  }

  private void setupSwitches() {
    // The stored state is set before the listener is attached, so this first setChecked triggers
    // nothing.
    switchService.setChecked(prefManager.isServiceEnabled());
    switchService.setOnCheckedChangeListener((b, checked) -> {
      if (updatingSwitches) return;
      // The preference is written first. Turning off stops the service and the scheduler. Turning
      // on starts the scheduler and then the foreground service, and any RuntimeException from
      // that start is dropped, leaving the preference and scheduler on.
      prefManager.setServiceEnabled(checked);
      if (!checked) {
        requireContext().stopService(new Intent(requireContext(), SelleLioService.class));
        SyncScheduler.stop(requireContext());
      } else {
        SyncScheduler.start(requireContext());
        try {
          ContextCompat.startForegroundService(requireContext(), new Intent(requireContext(), SelleLioService.class));
        } catch (RuntimeException ignored) {
        }
      }
    });

    boolean smsGranted = ContextCompat.checkSelfPermission(requireContext(),
        Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED;
    // Checked only when RECEIVE_SMS is held and the preference is on; the preference can be on
    // while the permission is missing.
    switchSms.setChecked(smsGranted && prefManager.isSmsEnabled());
    switchSms.setOnCheckedChangeListener((b, checked) -> {
      if (updatingSwitches) return;
      // The preference is stored even without the permission, and the app details page is opened
      // so the user can grant it there. onResume re-evaluates the switch on return.
      prefManager.setSmsEnabled(checked);
      if (checked && ContextCompat.checkSelfPermission(requireContext(),
          Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + requireContext().getPackageName()));
        startActivity(intent);
      }
    });

    // Same pattern as SMS: the switch needs both notification-listener access and the preference,
    // and turning it on without access opens the listener settings page.
    switchNotif.setChecked(isNotificationAccessGranted() && prefManager.isNotificationListenerEnabled());
    switchNotif.setOnCheckedChangeListener((b, checked) -> {
      if (updatingSwitches) return;
      prefManager.setNotificationListenerEnabled(checked);
      if (checked && !isNotificationAccessGranted()) {
        try {
          startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
        } catch (Exception ignored) {
        }
      }
    });

    PowerManager pm = (PowerManager) requireContext().getSystemService(Context.POWER_SERVICE);
    boolean ignoring = pm != null && pm.isIgnoringBatteryOptimizations(requireContext().getPackageName());
    // Reflects only the system battery-optimization exemption; no preference backs it. Toggling
    // either way opens the request page, and onResume sets the real state afterwards.
    switchBattery.setChecked(ignoring);
    switchBattery.setOnCheckedChangeListener((b, checked) -> {
      if (updatingSwitches) return;
      try {
        Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:" + requireContext().getPackageName()));
        startActivity(intent);
      } catch (Exception ignored) {
      }
    });
  }

  private void showDeleteConfirmDialog() {
    if (deletingSms) return;
    LayoutInflater inflater = LayoutInflater.from(requireContext());
    View dialogView = inflater.inflate(R.layout.dialog_delete_sms, null);

    AlertDialog dialog = new MaterialAlertDialogBuilder(requireContext())
        .setView(dialogView)
        .create();

    if (dialog.getWindow() != null)
      dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    CheckBox cbPending = dialogView.findViewById(R.id.cb_del_pending);
    CheckBox cbSynced = dialogView.findViewById(R.id.cb_del_synced);
    CheckBox cbFailed = dialogView.findViewById(R.id.cb_del_failed);

    // Each row toggles its checkbox, so a tap anywhere on the row counts.
    dialogView.findViewById(R.id.row_del_pending).setOnClickListener(x -> cbPending.toggle());
    dialogView.findViewById(R.id.row_del_synced).setOnClickListener(x -> cbSynced.toggle());
    dialogView.findViewById(R.id.row_del_failed).setOnClickListener(x -> cbFailed.toggle());

    dialogView.findViewById(R.id.btn_del_cancel).setOnClickListener(x -> dialog.dismiss());
    dialogView.findViewById(R.id.btn_del_continue).setOnClickListener(x -> {
      boolean pending = cbPending.isChecked();
      boolean synced = cbSynced.isChecked();
      boolean failed = cbFailed.isChecked();
      // With no category chosen, it shows a message and the dialog stays open.
      if (!pending && !synced && !failed) {
        UiFeedback.show(requireContext(), "Choose at least one category.");
        return;
      }
      dialog.dismiss();
      deleteLocalSms(pending, synced, failed);
    });

    dialog.show();
  }

  private void deleteLocalSms(boolean pending, boolean synced, boolean failed) {
    if (deletingSms) return;
    deletingSms = true;
    // The application context and owner are taken on the main thread before the background job, so
    // the job holds no reference to the fragment.
    Context appContext = requireContext().getApplicationContext();
    String owner = SyncState.owner(prefManager);
    Outbox.IO.execute(() -> {
      String msg;
      // The Outbox is closed by try-with-resources. For example, a clear count of 3 gives "Cleared
      // 3 local SMS record(s).", and 0 gives the no-match message.
      try (Outbox outbox = new Outbox(appContext)) {
        int cleared = outbox.clearLocal(owner, pending, synced, failed);
        msg = cleared > 0
            ? "Cleared " + cleared + " local SMS record(s)."
            : "No matching local SMS records found.";
      } catch (RuntimeException ignored) { msg = "Could not clear local SMS history."; }
      // Copies msg into a variable that is assigned once, so the lambda below can capture it.
      String result = msg;
      // Posts to the main looper so that finishSmsDeletion touches views and fragments on the UI
      // thread.
      new Handler(Looper.getMainLooper()).post(() -> finishSmsDeletion(result, true));
    });
  }

  private void finishSmsDeletion(String msg, boolean refreshDashboard) {
    // The flag is lowered before the attachment check, so it clears even when the view no longer
    // exists.
    deletingSms = false;
    if (!isAdded() || getView() == null) return;
    UiFeedback.show(requireContext(), msg);
    if (refreshDashboard) {
      // Looks up the fragment tagged "home" in the same manager and refreshes it only if it is a
      // HomeFragment that is attached and has a view.
      Fragment home = getParentFragmentManager().findFragmentByTag("home");
      if (home instanceof HomeFragment && home.isAdded() && home.getView() != null)
        ((HomeFragment) home).refreshData();
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // The observer is bound to the view lifecycle, so it stops when the view is destroyed. It
    // ignores the states it receives and re-reads everything through the redraw.
    PaymentAlertSync.observe(requireContext(), getViewLifecycleOwner(), states -> updatePaymentAlertSwitches());
    updatePaymentAlertSwitches();
  }

  private void updatePaymentAlertSwitches() {
    View v = getView();
    if (v == null) return;
    Context ctx = requireContext();
    boolean on = PaymentAlertSync.enabled(ctx), canShow = PaymentAlertService.canShow(ctx);
    updatingPaymentAlerts = true;
    switchPaymentAlerts.setChecked(on);
    switchPaymentAmount.setChecked(PaymentAlertSync.showAmount(ctx));
    // The amount row shows only while alerts are on. The Android-settings link shows only when
    // alerts cannot be displayed.
    v.findViewById(R.id.payment_alert_amount_row).setVisibility(on ? View.VISIBLE : View.GONE);
    v.findViewById(R.id.payment_alert_android_settings).setVisibility(canShow ? View.GONE : View.VISIBLE);
    // The guard is lowered before the hint text is set, because setText on a TextView fires no
    // switch listener.
    updatingPaymentAlerts = false;
    // Hint choice: if alerts cannot show, the blocked text wins. If alerts are off, the
    // registration-off text is used. If they are on, the sync state picks the text, and any state
    // not listed keeps the description text.
    int res = on ? R.string.payment_alerts_description : R.string.payment_alert_registration_off;
    if (!canShow) res = R.string.payment_alerts_blocked;
    else if (on) switch (PaymentAlertSync.state(ctx)) {
      case "PAIR_REQUIRED":
        res = R.string.payment_alerts_pair;
        break;
      case "FORBIDDEN":
        res = R.string.payment_alerts_forbidden;
        break;
      case "retry":
        res = R.string.payment_alerts_retry;
        break;
      case "syncing":
        res = R.string.payment_alerts_syncing;
        break;
      case "on":
        res = R.string.payment_alert_registration_ready;
        break;
    }
    ((TextView) v.findViewById(R.id.payment_alert_settings_hint)).setText(res);
  }

  private void openPaymentAndroidSettings() {
    Context ctx = requireContext();
    String packageName = ctx.getPackageName();
    Intent fallback = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.parse("package:" + packageName));
    // Mirrors the sync-notification routing but targets the "payment_alerts" channel. Below API 26
    // it goes straight to app details, and that page is also the fallback when no handler exists.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      startActivity(fallback);
      return;
    }
    boolean enabled = NotificationManagerCompat.from(ctx).areNotificationsEnabled();
    Intent intent = new Intent(enabled
        ? Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS
        : Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, packageName);
    if (enabled) intent.putExtra(Settings.EXTRA_CHANNEL_ID, PaymentAlertService.CHANNEL);
    try {
      startActivity(intent);
    } catch (ActivityNotFoundException e) {
      startActivity(fallback);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Redraws the payment-alert controls after a return from system settings, and re-schedules
    // alert sync while alerts are enabled.
    updatePaymentAlertSwitches();
    if (PaymentAlertSync.enabled(requireContext())) PaymentAlertSync.schedule(requireContext());
    if (switchService == null) return;
    // All five general switches are re-read under the guard, so their listeners neither write
    // preferences nor open settings pages.
    updatingSwitches = true;
    switchService.setChecked(prefManager.isServiceEnabled());
    switchSms.setChecked(prefManager.isSmsEnabled() &&
        ContextCompat.checkSelfPermission(requireContext(),
            Manifest.permission.RECEIVE_SMS) == PackageManager.PERMISSION_GRANTED);
    if (switchNotif != null)
      switchNotif.setChecked(isNotificationAccessGranted() && prefManager.isNotificationListenerEnabled());
    PowerManager pm = (PowerManager) requireContext().getSystemService(Context.POWER_SERVICE);
    switchBattery.setChecked(pm != null && pm.isIgnoringBatteryOptimizations(requireContext().getPackageName()));
    switchSyncNotification.setChecked(isSyncNotificationVisible());
    updatingSwitches = false;
  }

  /**
   * Listener access counts as granted when this package appears among the enabled
   * notification-listener packages.
   */
  private boolean isNotificationAccessGranted() {
    return NotificationManagerCompat.getEnabledListenerPackages(requireContext())
        .contains(requireContext().getPackageName());
  }

  /**
   * Visible means app notifications are enabled and, on API 26+, the sync channel exists with
   * importance other than NONE. Below API 26 only the app-wide check applies.
   */
  private boolean isSyncNotificationVisible() {
    if (!NotificationManagerCompat.from(requireContext()).areNotificationsEnabled()) return false;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager nm = requireContext().getSystemService(NotificationManager.class);
      NotificationChannel channel = nm == null
          ? null : nm.getNotificationChannel(SelleLioApp.CHANNEL_ID);
      return channel != null && channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }
    return true;
  }

  /**
   * Reuses the confirm layout: it rewrites the title, subtitle and button text, hides the summary
   * box and tints the action button red.
   */
  private void showLogoutConfirmDialog() {
    LayoutInflater inflater = LayoutInflater.from(requireContext());
    View dialogView = inflater.inflate(R.layout.dialog_payment_confirm, null);

    AlertDialog dialog = new MaterialAlertDialogBuilder(requireContext())
        .setView(dialogView)
        .create();

    if (dialog.getWindow() != null)
      dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    TextView tvTitle = dialogView.findViewById(R.id.confirm_title);
    TextView tvSub = dialogView.findViewById(R.id.confirm_subtitle);
    View summaryBox = dialogView.findViewById(R.id.confirm_summary_box);
    MaterialButton cancel = dialogView.findViewById(R.id.confirm_cancel_btn);
    MaterialButton logout = dialogView.findViewById(R.id.confirm_action_btn);

    tvTitle.setText("Log out?");
    tvSub.setText("SMS syncing will stop on this device. You can reconnect anytime using a QR code.");
    if (summaryBox != null) summaryBox.setVisibility(View.GONE);
    logout.setText("Log out");
    logout.setBackgroundTintList(ColorStateList.valueOf(0xFFDC2626));

    cancel.setOnClickListener(x -> dialog.dismiss());
    logout.setOnClickListener(x -> {
      dialog.dismiss();
      // Order matters: the service and scheduler stop first, then payment alerts are detached
      // while the preferences still hold their data, and only then is everything cleared. The
      // login screen then starts with NEW_TASK|CLEAR_TASK, which drops the existing back stack.
      requireContext().stopService(new Intent(requireContext(), SelleLioService.class));
      SyncScheduler.stop(requireContext());
      PaymentAlertSync.detach(requireContext(), prefManager);
      prefManager.clear();
      Intent intent = new Intent(requireContext(), LoginActivity.class);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      startActivity(intent);
    });

    dialog.show();
  }
}
