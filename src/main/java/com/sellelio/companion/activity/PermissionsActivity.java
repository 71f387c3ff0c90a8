/*
 * Shows a privacy-policy consent screen and then walks the user through permissions before login.
 * The grant button follows the checkbox state. Tapping it requests whichever of the SMS,
 * phone-state and (API 33+) notification permissions are missing. Whatever the user answers, it
 * then asks for exemption from battery optimization and finally opens LoginActivity and finishes.
 * Control flows requestAppPermissions → onRequestPermissionsResult →
 * checkBatteryOptimizationAndProceed → batteryOptLauncher → proceedToLogin, and each step is
 * skipped when there is nothing to ask.
 */
package com.sellelio.companion.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.sellelio.companion.R;
import com.sellelio.companion.util.PrivacyPolicyDialog;
import com.sellelio.companion.util.UiFeedback;

import java.util.ArrayList;
import java.util.List;

public class PermissionsActivity extends AppCompatActivity {

    /**
     * Matched in onRequestPermissionsResult so that only this request continues the flow.
     */
    private static final int PERMISSION_REQUEST_CODE = 2001;
    private CheckBox cbAgree;

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity starts. The result is not inspected, so login follows whether or not the exemption
     * was granted.
     */
    private final ActivityResultLauncher<Intent> batteryOptLauncher =
        registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> proceedToLogin());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permissions);

        ImageButton btnBack = findViewById(R.id.btn_back);
        cbAgree = findViewById(R.id.cb_agree);
        MaterialButton btnGive = findViewById(R.id.btn_give_permissions);
        TextView tvAgreePolicy = findViewById(R.id.tv_agree_policy);

        if (tvAgreePolicy != null) {
            String fullText = "I understand and agree to the Privacy Policy";
            SpannableString spannable = new SpannableString(fullText);
            // The span covers only the words "Privacy Policy": indexOf gives 30 and the end is 30
            // + 14 = 44, the end of the text.
            int linkStart = fullText.indexOf("Privacy Policy");
            int linkEnd = linkStart + "Privacy Policy".length();
            spannable.setSpan(new ClickableSpan() {
                @Override public void onClick(@NonNull View widget) {
                    PrivacyPolicyDialog.show(PermissionsActivity.this);
                }
                @Override public void updateDrawState(@NonNull TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(0xFF2563EB);
                    ds.setUnderlineText(true);
                }
            }, linkStart, linkEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvAgreePolicy.setText(spannable);
            // LinkMovementMethod is what lets the ClickableSpan receive taps. The transparent
            // highlight removes the colored flash on press.
            tvAgreePolicy.setMovementMethod(LinkMovementMethod.getInstance());
            tvAgreePolicy.setHighlightColor(Color.TRANSPARENT);
            // Toggle the checkbox when the text is tapped outside the link
            tvAgreePolicy.setOnClickListener(v -> {
                // A tap counts as outside the link only when the text has no selection, meaning
                // both selection ends are -1.
                if (tvAgreePolicy.getSelectionStart() == -1 && tvAgreePolicy.getSelectionEnd() == -1) {
                    cbAgree.toggle();
                }
            });
        }

        btnBack.setOnClickListener(v -> finish());

        // The button's starting enabled state comes from the layout; after that it tracks the
        // checkbox.
        cbAgree.setOnCheckedChangeListener((buttonView, isChecked) -> btnGive.setEnabled(isChecked));

        btnGive.setOnClickListener(v -> {
            // The click is guarded again here in case the button is enabled while the box is
            // unchecked.
            if (!cbAgree.isChecked()) {
                UiFeedback.show(this, "Please agree to the Privacy Policy to continue");
                return;
            }
            requestAppPermissions();
        });
    }

    /**
     * Collects only the permissions not yet granted, so the system dialog asks just for those.
     * With none missing, it goes straight to the battery step.
     */
    private void requestAppPermissions() {
        List<String> needed = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED)
            needed.add(Manifest.permission.RECEIVE_SMS);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS) != PackageManager.PERMISSION_GRANTED)
            needed.add(Manifest.permission.READ_SMS);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
            needed.add(Manifest.permission.READ_PHONE_STATE);
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so it is not requested on
        // older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
            && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            needed.add(Manifest.permission.POST_NOTIFICATIONS);

        if (!needed.isEmpty()) {
            ActivityCompat.requestPermissions(this, needed.toArray(new String[0]), PERMISSION_REQUEST_CODE);
        } else {
            checkBatteryOptimizationAndProceed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Grant results are not checked, so a denial still continues to the battery step and
        // login.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            checkBatteryOptimizationAndProceed();
        }
    }

    /**
     * Opens the system exemption prompt only when the app is not already exempt. If there is no
     * PowerManager, or launching throws (for example, no activity handles the intent), it falls
     * through to login.
     */
    private void checkBatteryOptimizationAndProceed() {
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm != null && !pm.isIgnoringBatteryOptimizations(getPackageName())) {
            try {
                Intent intent = new Intent(
                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + getPackageName()));
                batteryOptLauncher.launch(intent);
                return;
            } catch (Exception ignored) {}
        }
        proceedToLogin();
    }

    private void proceedToLogin() {
        // The launcher result can arrive after the activity is finishing, so it avoids starting
        // login twice.
        if (isFinishing() || isDestroyed()) return;
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }
}
