/*
 * Displays the phone's outbox history of payment SMS receipts for the current connection owner,
 * with per-state counts, a state filter, and actions to retry failed items or reconnect. While the
 * screen is resumed, a self-reposting Runnable reloads every 2.5 seconds. Each reload reads the
 * outbox on Outbox.IO and posts the results to the main thread, which refreshes the rows, counters
 * and the visibility of bars and buttons. Tapping a row opens a details dialog. Retrying from
 * there checks the owner, the reconnect state and the SIM before re-queuing the item and kicking
 * SyncScheduler.
 */
package com.sellelio.companion.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.ChipGroup;
import com.sellelio.companion.R;
import com.sellelio.companion.sync.Outbox;
import com.sellelio.companion.sync.SyncScheduler;
import com.sellelio.companion.sync.SyncState;
import com.sellelio.companion.util.PrefManager;
import com.sellelio.companion.util.UiFeedback;
import com.sellelio.companion.view.FeatureUi;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SyncHistoryActivity extends AppCompatActivity {

    private TextView subtitle, statPending, statSent, statFailed, emptyTitle, emptyDesc;
    private MaterialButton retryButton;
    private MaterialButton reconnectButton;
    private MaterialButton previousButton;
    private RecyclerView list;
    private View filterBar, actionBar;
    private LinearLayout emptyState;
    /**
     * Backs the adapter. It is replaced only on the main thread, inside reload's result callback,
     * and is then followed by notifyDataSetChanged.
     */
    private final List<Outbox.Item> rows = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Adapter adapter = new Adapter();
    /**
     * Holds one of "all", "pending", "sent" or "failed". The chip listener sets it and reload
     * passes it to Outbox.history.
     */
    private String selectedFilter = "all";
    /**
     * When true, history also includes items from previous owners, and retry actions are hidden.
     */
    private boolean showAllConnections = false;
    /**
     * Stops reloads from overlapping. A reload skipped because of this flag is not queued, so a
     * filter change made meanwhile shows up on the next poll within 2.5 seconds.
     */
    private boolean loading = false;

    /**
     * Reposts itself after each reload. onResume starts it and onPause removes it, so polling runs
     * only while the screen is in the foreground.
     */
    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            reload();
            handler.postDelayed(this, 2500);
        }
    };

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync_history);
        findViewById(R.id.btn_back).setOnClickListener(view -> finish());
        subtitle = findViewById(R.id.tv_sync_subtitle);
        statPending = findViewById(R.id.tv_stat_pending);
        statSent = findViewById(R.id.tv_stat_sent);
        statFailed = findViewById(R.id.tv_stat_failed);
        filterBar = findViewById(R.id.sync_filter_bar);
        actionBar = findViewById(R.id.sync_action_bar);
        emptyState = findViewById(R.id.sync_empty_state);
        emptyTitle = findViewById(R.id.tv_empty_title);
        emptyDesc = findViewById(R.id.tv_empty_desc);
        retryButton = findViewById(R.id.btn_retry_failed);
        reconnectButton = findViewById(R.id.btn_reconnect);
        previousButton = findViewById(R.id.btn_previous_connections);
        list = findViewById(R.id.rv_sync_history);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        ChipGroup chips = findViewById(R.id.sync_filter_chips);
        // An empty id list is ignored and the previous filter stays. Otherwise the first checked
        // chip picks the filter, and any unrecognised id falls back to "all".
        chips.setOnCheckedStateChangeListener((group, ids) -> {
            if (ids.isEmpty()) return;
            int id = ids.get(0);
            if (id == R.id.chip_sync_pending) selectedFilter = "pending";
            else if (id == R.id.chip_sync_sent) selectedFilter = "sent";
            else if (id == R.id.chip_sync_failed) selectedFilter = "failed";
            else selectedFilter = "all";
            reload();
        });
        retryButton.setOnClickListener(view -> {
            // If a reconnect is required, the button opens login instead of touching the outbox.
            if (SyncState.reconnect(this)) { reconnect(); return; }
            // The owner is read on the main thread before the background task, so the retry
            // applies only to that owner's failed items.
            final String currentOwner = SyncState.owner(new PrefManager(this));
            Outbox.IO.execute(() -> {
                try (Outbox outbox = new Outbox(this)) {
                    outbox.retryFailed(currentOwner);
                    SyncScheduler.kick(this, true);
                    // reload is posted to the UI thread because it reads and writes the loading
                    // flag and the views.
                    runOnUiThread(this::reload);
                } catch (RuntimeException e) {
                    runOnUiThread(() -> UiFeedback.show(this, "Could not update history. Check phone storage."));
                }
            });
        });
        reconnectButton.setOnClickListener(view -> reconnect());
        previousButton.setOnClickListener(view -> {
            showAllConnections = !showAllConnections;
            // The label names the view a tap switches to: "Current" while all connections are
            // shown.
            previousButton.setText(showAllConnections ? "Current" : "Previous");
            reload();
        });
    }

    /**
     * Posting immediately refreshes the list as soon as the user returns, for example from
     * LoginActivity.
     */
    @Override protected void onResume() { super.onResume(); handler.post(poll); }
    @Override protected void onPause() { handler.removeCallbacks(poll); super.onPause(); }

    private void reconnect() {
        startActivity(new Intent(this, LoginActivity.class).putExtra("reconnect", true));
    }

    private void reload() {
        // Skips the reload when one is already in flight or the activity is closing.
        if (loading || isFinishing()) return;
        loading = true;
        // Owner, filter and mode are captured on the main thread so the background query uses one
        // consistent set even if the user taps again mid-load.
        final String currentOwner = SyncState.owner(new PrefManager(this));
        final String filter = selectedFilter;
        final boolean previousOwners = showAllConnections;
        Outbox.IO.execute(() -> {
            try (Outbox outbox = new Outbox(this)) {
                final List<Outbox.Item> items = outbox.history(currentOwner, filter, previousOwners);
                // Counts cover the current owner only and ignore the filter and the previous-owner
                // mode, so the stat row stays the same across filters.
                final int pending = outbox.count(currentOwner, "pending");
                final int sent = outbox.count(currentOwner, "sent");
                final int failed = outbox.count(currentOwner, "failed");
                // Example: pending 2, sent 5, failed 0 gives a total of 7. If the "failed" filter
                // then returns no rows, the empty state reads "No matching messages" rather than
                // "No messages yet".
                final int total = pending + sent + failed;
                final boolean previousAvailable = outbox.hasPrevious(currentOwner);
                final boolean reconnectNeeded = SyncState.reconnect(this);
                runOnUiThread(() -> {
                    // The flag is cleared before the finishing check so polling can resume even if
                    // the views are no longer updated.
                    loading = false;
                    if (isFinishing() || isDestroyed()) return;
                    rows.clear(); rows.addAll(items); adapter.notifyDataSetChanged();
                    statPending.setText(String.valueOf(pending));
                    statSent.setText(String.valueOf(sent));
                    statFailed.setText(String.valueOf(failed));
                    boolean empty = items.isEmpty();
                    emptyState.setVisibility(empty ? View.VISIBLE : View.GONE);
                    list.setVisibility(empty ? View.GONE : View.VISIBLE);
                    // The filter bar stays visible in previous-owner mode even when the current
                    // owner has no messages, so the user can still switch back.
                    filterBar.setVisibility(total > 0 || previousOwners ? View.VISIBLE : View.GONE);
                    // Retry-all appears only for the current owner's failures. The action bar
                    // shows whenever retry or reconnect is visible.
                    boolean showActions = failed > 0 && !previousOwners;
                    retryButton.setVisibility(showActions ? View.VISIBLE : View.GONE);
                    reconnectButton.setVisibility(reconnectNeeded ? View.VISIBLE : View.GONE);
                    actionBar.setVisibility(showActions || reconnectNeeded ? View.VISIBLE : View.GONE);
                    previousButton.setVisibility(previousAvailable || previousOwners ? View.VISIBLE : View.GONE);
                    emptyTitle.setText(total > 0 ? "No matching messages" : "No messages yet");
                    emptyDesc.setText(total > 0 ? "Try another filter to view your messages." : "Incoming payment SMS receipts will appear here.");
                    subtitle.setText(reconnectNeeded ? "Reconnect required before sending" : items.size() + " shown (latest 150)");
                });
            } catch (Exception e) {
                // Clears loading on failure too; otherwise every later reload would return early.
                runOnUiThread(() -> { loading = false; subtitle.setText("Could not open history. Check phone storage."); });
            }
        });
    }

    private void details(Outbox.Item item) {
        // syncTime drops zero or negative timestamps, so steps that never happened add no line. A
        // reason is appended only when it is non-empty.
        String detail = item.body + "\n\nStatus: " + label(item)
                + "\nSIM: " + item.sim
                + "\nSource: " + item.source
                + syncTime("Received", item.received)
                + syncTime("Saved to phone", item.savedAt)
                + syncTime("Upload scheduled", item.enqueuedAt)
                + syncTime("Last upload attempt", item.lastAttempt)
                + syncTime("Server confirmed", item.acceptedAt)
                + "\nAttempts: " + item.attempts
                + "\nPortal: " + item.portal
                + (item.reason == null || item.reason.isEmpty() ? "" : "\n\n" + item.reason);
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(item.sender).setMessage(detail).setNegativeButton("Close", null);
        // Sent items get only Close. needs_sim items get "Choose SIM"; every other state gets
        // "Retry".
        if (!"sent".equals(item.state)) {
            builder.setPositiveButton("needs_sim".equals(item.state) ? "Choose SIM" : "Retry", (dialog, which) -> retry(item));
        }
        builder.show();
    }


    private static String syncTime(String label, long value) {
        // A value of zero or less means the step never happened, so it yields an empty string.
        if (value <= 0) return "";
        return "\n" + label + ": " + DateFormat.format("dd MMM yyyy, hh:mm:ss a", new Date(value));
    }

    private void retry(Outbox.Item item) {
        String currentOwner = SyncState.owner(new PrefManager(this));
        // Checks run in order: owner mismatch, then reconnect required, then SIM choice, then a
        // plain retry.
        if (!currentOwner.equals(item.owner)) {
            new AlertDialog.Builder(this).setTitle("Previous connection")
                    .setMessage("This message belongs to a previous connection. Reconnect to its original portal and choose to resume that queue before retrying.")
                    .setPositiveButton("OK", null).show();
            return;
        }
        if (SyncState.reconnect(this)) { reconnect(); return; }
        if ("needs_sim".equals(item.state)) {
            new AlertDialog.Builder(this).setTitle("Which SIM received this message?")
                    .setItems(new String[]{"SIM 1", "SIM 2"}, (dialog, which) -> retrySaved(item, String.valueOf(which + 1)))
                    .setNegativeButton("Cancel", null)
                    .show();
            return;
        }
        // A null SIM is passed for every state other than needs_sim.
        retrySaved(item, null);
    }

    private void retrySaved(Outbox.Item item, String sim) {
        Outbox.IO.execute(() -> {
            try (Outbox outbox = new Outbox(this)) {
                // item.owner is passed; retry has already checked that it equals the current
                // owner.
                outbox.retry(item.id, item.owner, sim);
                SyncScheduler.kick(this, true);
                runOnUiThread(() -> {
                    UiFeedback.show(this, "Queued for retry. Turn on Service Status if sync is paused.");
                    reload();
                });
            } catch (RuntimeException e) {
                runOnUiThread(() -> UiFeedback.show(this, "Could not queue retry. Check phone storage."));
            }
        });
    }

    private static String label(Outbox.Item item) {
        if ("needs_sim".equals(item.state)) return "Choose SIM";
        // Capitalises the first letter: "failed" becomes "Failed", while a null or empty state
        // shows "Pending".
        return item.state == null || item.state.isEmpty() ? "Pending" : item.state.substring(0,1).toUpperCase(Locale.ROOT) + item.state.substring(1);
    }

    private void applyBadge(TextView view, String state) {
        int bg, text;
        // The final else branch colours pending and any other unrecognised state the same way.
        if ("sent".equals(state)) { bg = Color.parseColor("#ECFDF5"); text = Color.parseColor("#059669"); }
        else if ("failed".equals(state)) { bg = Color.parseColor("#FEF2F2"); text = Color.parseColor("#DC2626"); }
        else if ("needs_sim".equals(state)) { bg = Color.parseColor("#EFF6FF"); text = Color.parseColor("#2563EB"); }
        else { bg = Color.parseColor("#FFFBEB"); text = Color.parseColor("#D97706"); }
        GradientDrawable drawable = new GradientDrawable();
        // Corner radius is 20 dp, converted by FeatureUi.dp, giving a pill shape.
        drawable.setColor(bg); drawable.setCornerRadius(FeatureUi.dp(this,20)); view.setBackground(drawable); view.setTextColor(text);
    }

    private class Adapter extends RecyclerView.Adapter<Holder> {
        @Override public Holder onCreateViewHolder(ViewGroup parent, int type) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sync_history, parent, false);
            return new Holder(view);
        }
        @Override public void onBindViewHolder(Holder row, int index) {
            Outbox.Item item = rows.get(index);
            row.sender.setText(item.sender);
            row.status.setText(label(item));
            applyBadge(row.status, item.state);
            row.body.setText(item.body);
            // The list shows received time without the year; the details dialog uses the full date
            // with seconds.
            String time = DateFormat.format("dd MMM, hh:mm a", new Date(item.received)).toString();
            row.meta.setText(time + " \u00b7 " + item.attempts + (item.attempts == 1 ? " try" : " tries"));
            // A SIM of "unknown" shows as "SIM ?"; any other value is shown as stored.
            row.sim.setText("unknown".equals(item.sim) ? "SIM ?" : "SIM " + item.sim);
            // The listener captures the item bound at this position and is replaced each time the
            // holder is rebound.
            row.itemView.setOnClickListener(view -> details(item));
        }
        @Override public int getItemCount() { return rows.size(); }
    }

    private static class Holder extends RecyclerView.ViewHolder {
        final TextView sender, status, body, meta, sim;
        Holder(View view) {
            super(view);
            sender = view.findViewById(R.id.tv_sync_sender);
            status = view.findViewById(R.id.tv_sync_status);
            body = view.findViewById(R.id.tv_sync_body);
            meta = view.findViewById(R.id.tv_sync_meta);
            sim = view.findViewById(R.id.tv_sync_sim);
        }
    }
}
