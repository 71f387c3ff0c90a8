/*
 * Pairs the device with a payment panel, either from a typed URL and key or from a scanned QR.
 * Both paths feed performLogin, which normalizes the address and asks ApiClient to exchange the
 * key for a token. A successful token is saved, then sync state, default payment alerts, the sync
 * scheduler and, if enabled, the foreground service are started before the task is replaced by the
 * main screen. The connecting flag drops new attempts while one is in flight. Parse, scan, save
 * and network failures are all reported through the same alert dialog.
 */
package com.sellelio.companion.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.sellelio.companion.R;
import com.sellelio.companion.network.ApiClient;
import com.sellelio.companion.network.PortalAddress;
import com.sellelio.companion.service.SelleLioService;
import com.sellelio.companion.service.PaymentAlertSync;
import com.sellelio.companion.sync.SyncScheduler;
import com.sellelio.companion.sync.SyncState;
import com.sellelio.companion.util.PrefManager;

public class LoginActivity extends AppCompatActivity {

    /**
     * When true on a fresh creation, the QR scanner opens on its own as soon as the screen
     * appears.
     */
    public static final String EXTRA_START_WITH_QR = "start_with_qr";

    private EditText etUrl, etOtp;
    private PrefManager prefManager;
    private ProgressDialog progressDialog;
    /**
     * Set before the API call and cleared on an error or a failed save. It is not cleared on
     * success because the activity finishes, so double taps and late QR results cannot start a
     * second connection.
     */
    private boolean connecting;
    /**
     * Registered as a field initializer because registerForActivityResult must be called before
     * the activity reaches STARTED.
     */
    private final ActivityResultLauncher<Intent> qrScanLauncher =
        registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            String error = null;
            if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                String raw = result.getData().getStringExtra("scanned_qr_content");
                // Falls back to a second extra name when the scanner did not set the first one.
                if (raw == null) raw = result.getData().getStringExtra("SCAN_RESULT");
                if (raw != null) {
                    String url = "";
                    // Used as the admin path when the QR carries only a URL and a key.
                    String admin = "admin";
                    String key = "";
                    // QR format: url----adminPath----key, or url----key
                    String[] parts = raw.split("----", -1);
                    if (parts.length == 3) {
                        url = parts[0].trim();
                        admin = parts[1].trim();
                        key = parts[2].trim();
                    } else if (parts.length == 2) {
                        url = parts[0].trim();
                        key = parts[1].trim();
                    }
                    if (!url.isEmpty() && !key.isEmpty()) {
                        etUrl.setText(url);
                        etOtp.setText(key);
                        performLogin(url, admin, key);
                        return;
                    }
                    error = "The QR was read, but it is not a valid device pairing QR. Generate a fresh QR in the website Devices section.";
                } else {
                    error = "The scanner returned no QR content. Please scan the Devices QR again.";
                }
            } else {
                // For a cancelled or failed scan, the scanner's own scan_error message is
                // preferred over the generic text.
                String scanError = result.getData() == null ? null : result.getData().getStringExtra("scan_error");
                error = scanError != null
                    ? scanError
                    : "Scanning ended without returning a QR code. Check camera permission and scan the Devices QR again.";
            }
            showConnectionError(error);
        });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        prefManager = new PrefManager(this);
        ImageButton btnBack = findViewById(R.id.btn_back);
        etUrl = findViewById(R.id.et_url);
        etOtp = findViewById(R.id.et_otp);
        String savedUrl = prefManager.getBaseUrl();
        // An empty saved URL, or one containing the old portal host, is replaced by the default
        // portal address.
        String defaultUrl = (savedUrl.isEmpty() || savedUrl.contains("old-portal.example"))
            ? "https://portal.example" : savedUrl;
        etUrl.setText(defaultUrl);

        Button btnLogin = findViewById(R.id.btn_login);
        ImageButton btnQrScan = findViewById(R.id.btn_qr_scan);

        if (btnBack != null) {
            btnBack.setOnClickListener(v -> finish());
        }

        if (btnLogin != null) {
            btnLogin.setOnClickListener(v -> {
                if (etUrl == null || etOtp == null) return;
                String url = etUrl.getText().toString().trim();
                String key = etOtp.getText().toString().trim();
                if (url.isEmpty()) {
                    etUrl.setError("Please enter Payment Panel URL");
                    etUrl.requestFocus();
                    return;
                }
                if (key.isEmpty()) {
                    etOtp.setError("Please enter Pairing Key");
                    etOtp.requestFocus();
                    return;
                }
                // Reuses the saved admin path only when the typed URL matches the saved base URL,
                // ignoring case. Any other URL gets "admin".
                String admin = url.equalsIgnoreCase(prefManager.getBaseUrl()) ? prefManager.getAdminPath() : "admin";
                performLogin(url, admin, key);
            });
        }

        if (btnQrScan != null) {
            btnQrScan.setOnClickListener(v -> {
                Intent intent = new Intent(this, QrScanActivity.class);
                qrScanLauncher.launch(intent);
            });
            // Checking savedInstanceState == null limits the automatic scan to the first creation,
            // so a recreated activity does not reopen the scanner. post runs the click after
            // onCreate returns.
            if (savedInstanceState == null && getIntent().getBooleanExtra(EXTRA_START_WITH_QR, false)) {
                btnQrScan.post(btnQrScan::performClick);
            }
        }

    }

    private void performLogin(String baseUrl, String adminPath, String deviceKey) {
        if (connecting) return;
        try {
            // parse throws IllegalArgumentException for a bad address, and its message is shown as
            // is. Only the normalized base URL and admin path are sent and later saved.
            PortalAddress address = PortalAddress.parse(baseUrl, adminPath);
            performLoginNormalized(address.baseUrl, address.adminPath, deviceKey.trim());
        } catch (IllegalArgumentException e) {
            showConnectionError(e.getMessage());
        }
    }

    private void performLoginNormalized(String baseUrl, String adminPath, String deviceKey) {
        connecting = true;
        // A single non-cancellable ProgressDialog is created once and reused for later attempts.
        runOnUiThread(() -> {
            if (isFinishing() || isDestroyed()) return;
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(this);
                progressDialog.setCancelable(false);
            }
            progressDialog.setMessage("Connecting to " + baseUrl + "...");
            progressDialog.show();
        });

        // Both callbacks do their UI work through runOnUiThread, so they do not depend on the
        // thread ApiClient uses.
        ApiClient.getInstance(this).connectDevice(baseUrl, adminPath, deviceKey, new ApiClient.ApiCallback<String>() {
            @Override
            public void onSuccess(String token) {
                runOnUiThread(() -> {
                    // Dismissed before the finishing check so the dialog never outlives the
                    // attempt.
                    if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                    if (isFinishing() || isDestroyed()) return;
                    // Runs while prefManager still holds the previous connection, before
                    // saveConnection overwrites it.
                    PaymentAlertSync.detach(LoginActivity.this, prefManager);
                    // A failed save clears connecting so the user can retry with a new key.
                    if (!prefManager.saveConnection(baseUrl, adminPath, token)) {
                        connecting = false;
                        showConnectionError("Could not save the connection. Generate a new key and retry.");
                        return;
                    }
                    SyncState.paired(LoginActivity.this);
                    PaymentAlertSync.enableDefault(LoginActivity.this);
                    finishPairing();
                });
            }
            @Override
            public void onError(String msg) {
                connecting = false;
                runOnUiThread(() -> {
                    if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
                    if (isFinishing() || isDestroyed()) return;
                    showConnectionError("Login failed: " + msg);
                });
            }
        });
    }

    /**
     * Also checks for finishing because it runs after the save and must not start services or
     * navigate from a dead activity.
     */
    private void finishPairing() {
        if (isFinishing() || isDestroyed()) return;
        SyncScheduler.start(this);
        if (prefManager.isServiceEnabled()) {
            try {
                ContextCompat.startForegroundService(this, new Intent(this, SelleLioService.class));
            } catch (RuntimeException ignored) {}
        }
        Intent in = new Intent(this, MainActivity.class);
        // Clearing the task removes this screen, so Back from the main screen does not return to
        // login.
        in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(in);
        finish();
    }

    @Override
    protected void onDestroy() {
        // Dismissing here avoids leaking the dialog window. Any exception from a window that is
        // already gone is ignored.
        if (progressDialog != null && progressDialog.isShowing()) {
            try { progressDialog.dismiss(); } catch (Exception ignored) {}
        }
        progressDialog = null;
        super.onDestroy();
    }

    private void showConnectionError(String message) {
        // Skips the dialog when the activity is finishing or destroyed, since a late callback can
        // arrive after the user leaves.
        if (isFinishing() || isDestroyed()) return;
        new AlertDialog.Builder(this)
            .setTitle("Connection not completed")
            .setMessage(message)
            .setPositiveButton("OK", null)
            .show();
    }

}
