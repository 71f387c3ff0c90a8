/*
 * Shows one payment, fetched either by payment reference or by alert event, and lets the user
 * approve or reject it. onCreate reads the two intent extras, wires the views and starts load. The
 * shared load callback stores the payment JSON, the reference and the can_approve/can_reject flags
 * before render fills the views. The busy flag, changed only through setBusy, keeps a second load
 * or decision from starting while one is in flight. decide always ends by calling load again, so
 * the screen shows the server's state after each approve or reject.
 */
package com.sellelio.companion.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.snackbar.Snackbar;
import com.sellelio.companion.R;
import com.sellelio.companion.network.PendingPaymentsClient;
import com.sellelio.companion.util.PrefManager;

import org.json.JSONObject;

public final class PendingPaymentsActivity extends AppCompatActivity {
    /**
     * Intent extra keys. onCreate needs at least one of them, and load uses the payment reference
     * in preference to the alert event.
     */
    public static final String EXTRA_ALERT_EVENT = "payment_alert_event";
    public static final String EXTRA_PAYMENT_REF = "payment_ref";

    /**
     * Alert event id from the intent. load uses it only while reference is null.
     */
    @Nullable
    private String alert;
    /**
     * Starts as the intent extra and is replaced by the server's "ref" after each successful load,
     * so later reloads and decide use the server's value.
     */
    @Nullable
    private String reference;
    private View content;
    private View progress;
    private View actions;
    private TextView feedback;
    private MaterialButton retry;
    private MaterialButton approve;
    private MaterialButton reject;
    private MaterialButton pair;
    /**
     * Stays null when the client constructor throws; load then returns without doing anything.
     */
    private PendingPaymentsClient client;
    /**
     * Last successfully loaded payment. It is null until the first success and is reset to null on
     * PAIR_REQUIRED or FORBIDDEN. While null, setBusy hides the action bar and confirm ignores
     * taps.
     */
    private JSONObject payment;
    private boolean busy;
    /**
     * canApprove and canReject come from the last successful response and keep their old values
     * after a failed load.
     */
    private boolean canApprove;
    private boolean canReject;

    @Override
    protected void onCreate(@Nullable Bundle state) {
        super.onCreate(state);
        alert = getIntent().getStringExtra(EXTRA_ALERT_EVENT);
        reference = getIntent().getStringExtra(EXTRA_PAYMENT_REF);
        // With neither extra there is nothing to fetch. CLEAR_TOP with SINGLE_TOP brings an
        // existing MainActivity forward instead of stacking a new one. The return skips
        // setContentView, so none of the view fields are set.
        if (alert == null && reference == null) {
            // No payment to show: open the payment list instead.
            startActivity(new Intent(this, MainActivity.class)
                    .putExtra(MainActivity.EXTRA_OPEN_PAYMENTS, true)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            finish();
            return;
        }

        setContentView(R.layout.activity_payment_details);
        MaterialToolbar toolbar = findViewById(R.id.payment_detail_toolbar);
        toolbar.setTitle(R.string.payment_alert_details);
        toolbar.setNavigationIcon(androidx.appcompat.R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationContentDescription(R.string.payment_detail_back);
        toolbar.setNavigationOnClickListener(v -> finish());

        content = findViewById(R.id.payment_detail_content);
        progress = findViewById(R.id.payment_detail_progress);
        actions = findViewById(R.id.payment_detail_actions);
        feedback = findViewById(R.id.payment_detail_feedback);
        retry = findViewById(R.id.payment_detail_retry);
        approve = findViewById(R.id.payment_detail_approve);
        reject = findViewById(R.id.payment_detail_reject);
        pair = findViewById(R.id.payment_detail_pair);
        // A retry tap during a request is ignored by load's busy guard.
        retry.setOnClickListener(v -> load());
        pair.setOnClickListener(v -> startActivity(new Intent(this, LoginActivity.class)
                .putExtra("reconnect", true)
                .putExtra(LoginActivity.EXTRA_START_WITH_QR, true)));
        approve.setOnClickListener(v -> confirm(true));
        reject.setOnClickListener(v -> confirm(false));

        // If the client constructor throws IllegalArgumentException, client stays null and the
        // failure is shown as a pairing failure, so the pair button appears instead of retry.
        try {
            client = new PendingPaymentsClient(new PrefManager(this));
            load();
        } catch (IllegalArgumentException e) {
            showFailure(e.getMessage(), true);
        }
    }

    /**
     * Fetches the payment and routes the result into either render or showFailure. It does nothing
     * while busy or without a client.
     */
    private void load() {
        if (busy || client == null) {
            return;
        }
        setBusy(true);
        // Both recovery buttons are hidden while loading; showFailure brings back exactly one of
        // them if the load fails.
        retry.setVisibility(View.GONE);
        pair.setVisibility(View.GONE);
        final PendingPaymentsClient.Callback callback = result -> {
            // The response can arrive after the user has left the screen, so the views are not
            // touched then.
            if (isFinishing() || isDestroyed()) {
                return;
            }
            JSONObject loaded = result.optJSONObject("payment");
            // Success needs both a true "status" and a "payment" object; either one alone counts
            // as a failure.
            if (result.optBoolean("status") && loaded != null) {
                payment = loaded;
                reference = loaded.optString("ref");
                canApprove = result.optBoolean("can_approve");
                canReject = result.optBoolean("can_reject");
                // payment and the permission flags are set before setBusy(false), so the action
                // bar visibility is recomputed from the new data.
                render();
                setBusy(false);
                return;
            }
            String code = result.optString("code");
            // Only these two codes clear the payment and hide the details. Other failures leave
            // the previously rendered payment visible. Only PAIR_REQUIRED swaps retry for the pair
            // button.
            if ("PAIR_REQUIRED".equals(code) || "FORBIDDEN".equals(code)) {
                payment = null;
                content.setVisibility(View.GONE);
            }
            // showFailure runs after setBusy, so its hiding of the action bar overrides what
            // setBusy just computed.
            setBusy(false);
            // The fallback string is used only when the response has no "message" key.
            showFailure(result.optString("message", getString(R.string.pending_payments_load_failed)),
                    "PAIR_REQUIRED".equals(code));
        };
        // The reference wins over the alert event. After one successful load, reference is set, so
        // retries go through detail.
        if (reference != null) {
            client.detail(reference, callback);
        } else {
            client.loadAlert(alert, callback);
        }
    }

    /**
     * optString yields an empty string for a missing key, so absent fields render blank. A missing
     * status falls to applyStatus's unknown case.
     */
    private void render() {
        setText(R.id.payment_detail_amount, payment.optString("amount"));
        applyStatus(findViewById(R.id.payment_detail_status), payment.optString("payment_status"));
        setText(R.id.payment_detail_gateway, payment.optString("gateway"));
        setText(R.id.payment_detail_ref, payment.optString("ref"));
        setText(R.id.payment_detail_sender, payment.optString("sender"));
        setText(R.id.payment_detail_trx, payment.optString("trx_id"));
        setText(R.id.payment_detail_time, payment.optString("date"));

        // Every customer field is optional.
        renderCustomerSection();

        // The SMS card is hidden when there is no SMS text.
        String sms = payment.optString("sms");
        // The SMS card's visibility is set before its text, so an empty SMS leaves an empty,
        // hidden text view.
        findViewById(R.id.payment_detail_sms_card).setVisibility(sms.isEmpty() ? View.GONE : View.VISIBLE);
        setText(R.id.payment_detail_sms, sms);
        // Clears any failure message left from an earlier load.
        feedback.setVisibility(View.GONE);
        content.setVisibility(View.VISIBLE);
    }

    /**
     * Each field is normalized by cleanField, and the whole card is hidden when all four are
     * empty. A divider shows above a row only when that row and some earlier row are both visible.
     * For example, with only email and source, the email divider stays hidden (no name), and the
     * source divider shows because the email row precedes it.
     */
    private void renderCustomerSection() {
        String name    = cleanField(payment.optString("customer_name", ""));
        String email   = cleanField(payment.optString("customer_email", ""));
        String phone   = cleanField(payment.optString("customer_phone", ""));
        String source  = cleanField(payment.optString("source", ""));

        boolean hasName   = !name.isEmpty();
        boolean hasEmail  = !email.isEmpty();
        boolean hasPhone  = !phone.isEmpty();
        boolean hasSource = !source.isEmpty();

        boolean anyCustomer = hasName || hasEmail || hasPhone || hasSource;
        View card = findViewById(R.id.payment_detail_customer_card);
        // If the layout has no customer card, the section is skipped entirely.
        if (card == null) return;
        card.setVisibility(anyCustomer ? View.VISIBLE : View.GONE);
        if (!anyCustomer) return;

        // Row 1 — Name
        findViewById(R.id.row_customer_name).setVisibility(hasName ? View.VISIBLE : View.GONE);
        if (hasName) setText(R.id.payment_detail_customer_name, name);

        // Row 2 — Email (with divider)
        findViewById(R.id.div_customer_email).setVisibility(hasName && hasEmail ? View.VISIBLE : View.GONE);
        findViewById(R.id.row_customer_email).setVisibility(hasEmail ? View.VISIBLE : View.GONE);
        if (hasEmail) {
            setText(R.id.payment_detail_customer_email, email);
            View btnCopyEmail = findViewById(R.id.btn_copy_customer_email);
            if (btnCopyEmail != null) {
                // The listener captures this render's cleaned value; a later render replaces it.
                btnCopyEmail.setOnClickListener(v -> copyToClipboard("Customer Email", email, "Email copied"));
            }
        }

        // Row 3 — Phone (with divider)
        findViewById(R.id.div_customer_phone).setVisibility((hasName || hasEmail) && hasPhone ? View.VISIBLE : View.GONE);
        findViewById(R.id.row_customer_phone).setVisibility(hasPhone ? View.VISIBLE : View.GONE);
        if (hasPhone) {
            setText(R.id.payment_detail_customer_phone, phone);
            View btnCopyPhone = findViewById(R.id.btn_copy_customer_phone);
            if (btnCopyPhone != null) {
                btnCopyPhone.setOnClickListener(v -> copyToClipboard("Customer Phone", phone, "Phone copied"));
            }
            View btnCallPhone = findViewById(R.id.btn_call_customer_phone);
            if (btnCallPhone != null) {
                btnCallPhone.setOnClickListener(v -> {
                    try {
                        // ACTION_DIAL opens the dialer with the number filled in and does not
                        // place the call. Uri.encode escapes characters that would otherwise break
                        // the tel: URI.
                        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(phone)));
                        // An ActivityNotFoundException when no dialer exists is a
                        // RuntimeException, so the catch below turns it into a no-op.
                        startActivity(dial);
                    } catch (RuntimeException ignored) {
                    }
                });
            }
        }

        // Row 4 — Source (with divider)
        findViewById(R.id.div_customer_source).setVisibility((hasName || hasEmail || hasPhone) && hasSource ? View.VISIBLE : View.GONE);
        findViewById(R.id.row_customer_source).setVisibility(hasSource ? View.VISIBLE : View.GONE);
        if (hasSource) setText(R.id.payment_detail_source, source);
    }

    /**
     * Copies the value and confirms it with a snackbar; if there is no clipboard service, neither
     * happens.
     */
    private void copyToClipboard(String label, String value, String snackbarText) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText(label, value));
            Snackbar.make(findViewById(R.id.payment_detail_root), snackbarText, Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Maps null, blank, "—", "--" and "null" in any letter case to an empty string, so
     * placeholders count as missing. org.json's optString returns the text "null" for a JSON null,
     * which this also catches. Example: " NULL " trims to "NULL" and returns "".
     */
    @NonNull
    private static String cleanField(@Nullable String value) {
        if (value == null) return "";
        String v = value.trim();
        return "—".equals(v) || "--".equals(v) || "null".equalsIgnoreCase(v) ? "" : v;
    }

    /**
     * The id must name a TextView in the current layout, or the cast throws.
     */
    private void setText(int id, String value) {
        ((TextView) findViewById(id)).setText(value);
    }

    /**
     * The only place busy changes. It also recomputes the action bar and button visibility from
     * the current payment and flags. During a request the buttons stay visible but disabled.
     */
    private void setBusy(boolean active) {
        busy = active;
        progress.setVisibility(active ? View.VISIBLE : View.GONE);
        // The action bar needs a loaded payment and at least one permitted action.
        actions.setVisibility(payment != null && (canApprove || canReject) ? View.VISIBLE : View.GONE);
        approve.setVisibility(canApprove ? View.VISIBLE : View.GONE);
        reject.setVisibility(canReject ? View.VISIBLE : View.GONE);
        approve.setEnabled(!active);
        reject.setEnabled(!active);
    }

    /**
     * pairingFailure picks which recovery button appears: pair when true, retry otherwise. The
     * action bar is always hidden.
     */
    private void showFailure(String message, boolean pairingFailure) {
        feedback.setText(message);
        feedback.setVisibility(View.VISIBLE);
        retry.setVisibility(pairingFailure ? View.GONE : View.VISIBLE);
        pair.setVisibility(pairingFailure ? View.VISIBLE : View.GONE);
        actions.setVisibility(View.GONE);
    }

    /**
     * Ignores taps while a request runs or before a payment has loaded. It builds a custom
     * confirmation dialog whose action button calls decide.
     */
    private void confirm(boolean approved) {
        if (busy || payment == null) return;

        View dialogView = getLayoutInflater().inflate(R.layout.dialog_payment_confirm, null);
        AlertDialog dialog = new MaterialAlertDialogBuilder(this)
                .setView(dialogView)
                .create();

        // The transparent window background lets the inflated layout's own background show.
        // getWindow can return null, hence the check.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        TextView tvTitle = dialogView.findViewById(R.id.confirm_title);
        TextView tvSubtitle = dialogView.findViewById(R.id.confirm_subtitle);
        TextView tvAmountGateway = dialogView.findViewById(R.id.confirm_amount_gateway);
        TextView tvTrxRef = dialogView.findViewById(R.id.confirm_trx_ref);
        MaterialButton btnCancel = dialogView.findViewById(R.id.confirm_cancel_btn);
        MaterialButton btnAction = dialogView.findViewById(R.id.confirm_action_btn);

        if (approved) {
            tvTitle.setText("Approve payment?");
            tvSubtitle.setText("This marks the payment as completed and notifies the merchant.");
            btnAction.setText("Approve");
            btnAction.setBackgroundTintList(ColorStateList.valueOf(0xFF059669));
        } else {
            tvTitle.setText("Reject payment?");
            tvSubtitle.setText("This cancels the payment and cannot be undone.");
            btnAction.setText("Reject");
            btnAction.setBackgroundTintList(ColorStateList.valueOf(0xFFDC2626));
        }

        String amount = payment.optString("amount", "").trim();
        String gateway = payment.optString("gateway", "").trim();
        // The gateway is appended only when it is neither empty nor a dash placeholder. For
        // example, amount "500" and gateway "card" give "500 • card".
        tvAmountGateway.setText(gateway.isEmpty() || "—".equals(gateway) || "--".equals(gateway)
                ? amount
                : amount + " • " + gateway);

        String trxId = payment.optString("trx_id", "").trim();
        String customerName = cleanField(payment.optString("customer_name", ""));
        // The transaction id is preferred. Without one, the payment reference is shown, and a
        // cleaned customer name is prefixed when present.
        String identifier = trxId.isEmpty() || "—".equals(trxId) || "--".equals(trxId)
                ? "Ref: " + reference
                : "TrxID: " + trxId;
        tvTrxRef.setText(customerName.isEmpty() ? identifier : customerName + " • " + identifier);

        btnCancel.setOnClickListener(v -> dialog.dismiss());
        btnAction.setOnClickListener(v -> {
            // The dialog closes before the request starts; decide re-checks busy itself.
            dialog.dismiss();
            decide(approved);
        });

        dialog.show();
    }

    /**
     * Sends "approved" or "canceled" for the current reference. A snackbar shows either the
     * localized success text or the server's message. The payment is then reloaded, which
     * refreshes the status and the allowed actions.
     */
    private void decide(boolean approved) {
        if (busy) return;
        setBusy(true);
        client.decide(reference, approved ? "approved" : "canceled", result -> {
            if (isFinishing() || isDestroyed()) return;
            // busy must be cleared before load is called at the end, or load's busy guard would
            // skip the reload.
            setBusy(false);
            String message = result.optBoolean("status")
                    ? getString(approved ? R.string.pending_payments_approved : R.string.pending_payments_rejected)
                    : result.optString("message", getString(R.string.pending_payments_decision_failed));
            Snackbar.make(findViewById(R.id.payment_detail_root),
                    message, Snackbar.LENGTH_LONG).show();
            // Reload the payment state after every decision, successful or not.
            load();
        });
    }

    /**
     * Maps a status string to a label, a text color and a background tint. Any unlisted value,
     * including an empty string, gets the unknown label with neutral colors. "pending" is labelled
     * with the review string.
     */
    public static void applyStatus(TextView view, String status) {
        int textRes;
        int colorRes;
        int tintRes;
        switch (status) {
            case "initiated":
                textRes = R.string.payment_status_initiated;
                colorRes = R.color.text_secondary;
                tintRes = R.color.background;
                break;
            case "pending":
                textRes = R.string.payment_filter_review;
                colorRes = R.color.payment_review_ink;
                tintRes = R.color.payment_review_bg;
                break;
            case "completed":
                textRes = R.string.payment_filter_completed;
                colorRes = R.color.payment_completed_ink;
                tintRes = R.color.payment_completed_bg;
                break;
            case "canceled":
                textRes = R.string.payment_filter_canceled;
                colorRes = R.color.payment_canceled_ink;
                tintRes = R.color.payment_canceled_bg;
                break;
            case "refunded":
                textRes = R.string.payment_status_refunded;
                colorRes = R.color.text_secondary;
                tintRes = R.color.background;
                break;
            default:
                textRes = R.string.payment_status_unknown;
                colorRes = R.color.text_secondary;
                tintRes = R.color.background;
                break;
        }
        view.setText(textRes);
        view.setTextColor(ContextCompat.getColor(view.getContext(), colorRes));
        view.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(view.getContext(), tintRes)));
    }
}
