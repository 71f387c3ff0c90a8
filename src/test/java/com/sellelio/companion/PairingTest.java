/*
 * Drives LoginActivity the way a user pairs a device against a PortalStub: by typing a URL and a
 * pairing key, or by scanning a QR whose text the test feeds straight into the scanner's decode
 * callback. setUp gets providers and a fresh portal ready before it builds the activity, so each
 * test starts unpaired. The helpers type, field and dialogText write and read the login screen,
 * while scan and frame go through the QR button, the QrScanActivity started for a result, and the
 * result handed back. Success is judged by MainActivity being started and by the saved login
 * state; refusals by a field error or the latest dialog's message.
 */
package com.sellelio.companion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.sellelio.companion.activity.LoginActivity;
import com.sellelio.companion.activity.MainActivity;
import com.sellelio.companion.activity.QrScanActivity;
import com.sellelio.companion.util.PrefManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import stubs.PortalStub;

/** Pairing as a user does it on LoginActivity: URL + key, the QR path and each refusal. */
@RunWith(RobolectricTestRunner.class)
public class PairingTest {
    private PortalStub portal;
    private LoginActivity login;

    @Before
    public void setUp() throws Exception {
        TestSupport.providers();
        portal = TestSupport.portal();
        // setup() takes the activity through create, start and resume, so its views and click
        // handlers exist before type or scan touch them.
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @Test
    public void urlAndKeyPairAndOpenHome() throws Exception {
        type(portal.baseUrl(), portal.newPairingKey());
        // peek leaves the started intent queued instead of taking it off the queue.
        TestSupport.await(() -> shadowOf(login).peekNextStartedActivity() != null);
        MainActivity home = TestSupport.next(login, MainActivity.class).get();
        assertTrue(new PrefManager(home).isLoggedIn());
        // The shop name is awaited rather than asserted at once, since the home screen may show it
        // only after the activity has started.
        TestSupport.await(() -> TestSupport.texts(home.getWindow().getDecorView()).contains(PortalStub.SHOP));
    }

    @Test
    public void scannedQrPairs() throws Exception {
        // The QR text joins base URL, admin path and key with "----".
        scan(portal.baseUrl() + "----" + PortalStub.ADMIN_PATH + "----" + portal.newPairingKey());
        TestSupport.await(() -> shadowOf(login).peekNextStartedActivity() != null);
        TestSupport.next(login, MainActivity.class);
    }

    @Test
    public void qrOfAnotherFormIsRefused() throws Exception {
        // A URL with no separators must be refused with a dialog and leave the device unpaired.
        scan("https://shop.example/menu");
        assertTrue(dialogText().contains("not a valid device pairing QR"));
        assertFalse(new PrefManager(login).isLoggedIn());
    }

    @Test
    public void emptyFieldsShowTheirErrors() {
        // Each empty field gets its own EditText error; the second call fills in the URL, so only
        // the key's error is expected.
        type("", "KEY");
        assertEquals("Please enter Payment Panel URL", field(R.id.et_url).getError().toString());
        type("https://shop.example", "");
        assertEquals("Please enter Pairing Key", field(R.id.et_otp).getError().toString());
        // Field errors alone must not open any dialog.
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void badAddressShowsPortalAddressMessage() {
        type("http://shop.example", "KEY");
        assertTrue(dialogText().contains("Plain http:// is not supported."));
    }

    @Test
    public void usedKeyShowsThePortalsRefusal() throws Exception {
        String key = portal.newPairingKey();
        type(portal.baseUrl(), key);
        // get takes the first pairing's MainActivity intent off the queue, so the closing peek is
        // null only if the second attempt starts nothing.
        TestSupport.await(() -> shadowOf(login).getNextStartedActivity() != null);
        // A new LoginActivity submits the same key again after the portal has already accepted it
        // once.
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(portal.baseUrl(), key);
        // The portal's refusal is shown after a "Login failed: " prefix.
        TestSupport.await(() -> dialogText().startsWith("Login failed: "));
        assertEquals(null, shadowOf(login).peekNextStartedActivity());
    }

    /**
     * Fills both fields and taps the login button, as a user would submit the form.
     */
    private void type(String url, String key) {
        field(R.id.et_url).setText(url);
        field(R.id.et_otp).setText(key);
        login.findViewById(R.id.btn_login).performClick();
    }

    private EditText field(int id) {
        return login.findViewById(id);
    }

    private static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // No dialog, or a dismissed one, reads as empty text, so contains and startsWith checks
        // fail instead of throwing.
        if (dialog == null || !dialog.isShowing()) return "";
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /** The QR button, then the scanner; its camera-permission request is left unanswered. */
    private void scan(String text) throws Exception {
        login.findViewById(R.id.btn_qr_scan).performClick();
        // The intent of the scanner started for a result is used both to build QrScanActivity and
        // to deliver its result back.
        Intent scan = shadowOf(login).getNextStartedActivityForResult().intent;
        QrScanActivity scanner = Robolectric.buildActivity(QrScanActivity.class, scan).setup().get();
        shadowOf(scanner).clearNextStartedActivities(); // the scanner and its permission request
        frame(scanner, text);
        // The decoded frame must make the scanner finish before its result is handed to the login
        // screen.
        assertTrue(scanner.isFinishing());
        // Passes the scanner's result code and data to LoginActivity as the platform would deliver
        // an activity result.
        shadowOf(login).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
    }

    /** The camera's part: one decoded frame handed to the scanner's callback. */
    private static void frame(Activity scanner, String text) throws Exception {
        BarcodeView view = ((DecoratedBarcodeView) scanner.findViewById(R.id.barcode_scanner)).getBarcodeView();
        // The callback field of BarcodeView is read through reflection; if the library renames it,
        // getDeclaredField throws and the test fails.
        Field callback = BarcodeView.class.getDeclaredField("callback");
        callback.setAccessible(true);
        ((BarcodeCallback) callback.get(view)).barcodeResult(
                new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null));
    }
}
