/*
 * Scans one QR code with a camera barcode view and returns its text to the caller. A decoded code
 * finishes with RESULT_OK and the text in the extras; a camera error or a denied permission
 * finishes with RESULT_CANCELED and a "scan_error" message. The completed flag makes the first
 * outcome the only one reported and stops the scanner from resuming afterwards. On first creation
 * it requests camera permission if missing, and onResume restarts the preview whenever permission
 * is held.
 */
package com.sellelio.companion.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.CameraPreview;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.sellelio.companion.R;

public class QrScanActivity extends AppCompatActivity {

    private DecoratedBarcodeView scanner;
    /**
     * Tracks the torch state last requested successfully.
     */
    private boolean torchOn;
    /**
     * Set once, by the first success or failure. Later results, permission callbacks and onResume
     * all check it.
     */
    private boolean completed;

    private final ActivityResultLauncher<String> cameraPermission =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
                // Resuming here starts the preview even if onResume ran earlier without
                // permission, unless a result was already set.
                if (granted) {
                    if (!completed && !isFinishing()) {
                        scanner.resume();
                    }
                    return;
                }
                fail("Camera permission is required to scan the pairing QR. Enable Camera permission in app settings and try again.");
            });

    @Override
    protected void onCreate(@Nullable Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_qr_scan);
        scanner = findViewById(R.id.barcode_scanner);
        // Hide the scanner's default status text.
        scanner.setStatusText("");

        findViewById(R.id.btn_close).setOnClickListener(v -> finish());
        View torch = findViewById(R.id.btn_torch);
        // Without flash hardware the torch button is disabled.
        torch.setEnabled(getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH));
        torch.setOnClickListener(v -> {
            try {
                // The flag flips before the call and flips back if the call throws, so it keeps
                // matching the real torch state.
                torchOn = !torchOn;
                if (torchOn) scanner.setTorchOn();
                else scanner.setTorchOff();
            } catch (RuntimeException ignored) {
                torchOn = !torchOn;
            }
        });

        // Only cameraError acts; the other callbacks are empty because the listener interface
        // requires them.
        scanner.getBarcodeView().addStateListener(new CameraPreview.StateListener() {
            @Override
            public void previewSized() {
            }

            @Override
            public void previewStarted() {
            }

            @Override
            public void previewStopped() {
            }

            @Override
            public void cameraError(Exception error) {
                // Return a failure instead of leaving the user in a dead scanner view.
                fail("Could not open the camera. Close other camera apps, then scan again.");
            }

            @Override
            public void cameraClosed() {
            }
        });

        // decodeSingle delivers at most one decode to this callback.
        scanner.decodeSingle(new BarcodeCallback() {
            @Override
            public void barcodeResult(BarcodeResult result) {
                // Ignores a result after completion or one without text.
                if (completed || result == null || result.getText() == null) return;
                completed = true;
                playScanSuccessFeedback();
                // Return the scanned text unchanged; the caller validates it.
                Intent data = new Intent();
                data.putExtra("scanned_qr_content", result.getText());
                // The same text is stored under two keys, so callers can read either.
                data.putExtra("SCAN_RESULT", result.getText());
                setResult(RESULT_OK, data);
                // The camera is paused before finish so the preview stops at once.
                scanner.pause();
                finish();
            }
        });

        // A null state means first creation, so recreation (for example, after rotation) does not
        // show the permission dialog again.
        if (state == null && !hasCameraPermission()) {
            cameraPermission.launch(Manifest.permission.CAMERA);
        }
    }

    /**
     * Plays a success sound unless the ringer is silent, falling back to a beep if the media
     * player cannot be created or throws. It then vibrates for 60 ms, using VibratorManager on API
     * 31+ and the Vibrator service before that. Failures are swallowed so feedback never blocks
     * returning the result.
     */
    private void playScanSuccessFeedback() {
        // The application context is used because the activity finishes right after this call
        // while the sound is still playing.
        Context applicationContext = getApplicationContext();
        try {
            // Stay quiet in silent mode; otherwise play the bundled success sound at full player volume.
            AudioManager audioManager = (AudioManager) applicationContext.getSystemService(Context.AUDIO_SERVICE);
            // A missing AudioManager is treated as not silent. Vibrate mode still plays the sound,
            // since only silent mode suppresses it.
            if (audioManager == null || audioManager.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
                MediaPlayer mediaPlayer = MediaPlayer.create(applicationContext, R.raw.pos_success);
                if (mediaPlayer != null) {
                    mediaPlayer.setVolume(1f, 1f);
                    // The player releases itself when the sound ends, since nothing else keeps a
                    // reference to it.
                    mediaPlayer.setOnCompletionListener(MediaPlayer::release);
                    mediaPlayer.setOnErrorListener((player, errorType, extra) -> {
                        // Release the player so a media failure cannot leak it.
                        player.release();
                        return true;
                    });
                    mediaPlayer.start();
                } else {
                    playFallbackBeep();
                }
            }
        } catch (RuntimeException ignored) {
            playFallbackBeep();
        }

        try {
            Vibrator vibrator;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                VibratorManager manager = (VibratorManager) applicationContext.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                vibrator = manager != null ? manager.getDefaultVibrator() : null;
            } else {
                vibrator = (Vibrator) applicationContext.getSystemService(Context.VIBRATOR_SERVICE);
            }
            if (vibrator != null && vibrator.hasVibrator()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // A one-shot effect is used from API 26; older devices use the deprecated
                    // duration overload.
                    vibrator.vibrate(VibrationEffect.createOneShot(60, VibrationEffect.DEFAULT_AMPLITUDE));
                } else {
                    vibrator.vibrate(60);
                }
            }
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Plays a 150 ms beep at volume 90 (of 100) on the music stream. The generator is released 250
     * ms later, after the tone has ended.
     */
    private void playFallbackBeep() {
        try {
            ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_MUSIC, 90);
            tone.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
            new Handler(Looper.getMainLooper()).postDelayed(tone::release, 250);
        } catch (RuntimeException ignored) {
        }
    }

    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Only the first failure is reported; it does nothing once a result is set or the activity is
     * finishing.
     */
    private void fail(String message) {
        if (completed || isFinishing()) return;
        completed = true;
        setResult(RESULT_CANCELED, new Intent().putExtra("scan_error", message));
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The preview restarts only with permission and no result yet, so returning to a finished
        // scan does not reopen the camera.
        if (hasCameraPermission() && !completed) {
            scanner.resume();
        }
    }

    @Override
    protected void onPause() {
        // The camera is paused before super.onPause so it is released whenever the activity leaves
        // the foreground.
        scanner.pause();
        super.onPause();
    }
}
