/*
 * Tallies outbox history items by state on a background executor and shows the totals in a donut
 * chart, three count labels, a grand total and a success rate. Each loadAnalytics call reads the
 * owner value from preferences on the main thread and counts items on Outbox.IO. It then posts the
 * numbers back through a main-looper handler, which checks again that the fragment still has a
 * view before touching any widget. Loads run from onCreateView, on every resume and whenever the
 * fragment is shown again after being hidden.
 */
package com.sellelio.companion.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.sellelio.companion.R;
import com.sellelio.companion.sync.Outbox;
import com.sellelio.companion.sync.SyncState;
import com.sellelio.companion.util.PrefManager;
import com.sellelio.companion.view.DonutChartView;

public class AnalyticFragment extends Fragment {

    private PrefManager prefManager;
    private DonutChartView donutChart;
    private TextView tvCountSynced; // Maps to 'SENT'
    private TextView tvCountPending; // Maps to 'PENDING'
    private TextView tvCountFailed; // Maps to 'FAILED'
    private TextView tvSuccessRate;
    private TextView tvTotalSynced;
    /**
     * Handler on the main looper, used to return the background counts to the UI thread, where the
     * views may be changed.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_analytic, container, false);

        prefManager = new PrefManager(requireContext());

        // Bind Views
        donutChart = view.findViewById(R.id.donut_chart);
        tvCountSynced = view.findViewById(R.id.tv_count_stored);    // Tied to SYNCED
        tvCountPending = view.findViewById(R.id.tv_count_used);     // Tied to PENDING
        tvCountFailed = view.findViewById(R.id.tv_count_error);     // Tied to FAILED
        tvSuccessRate = view.findViewById(R.id.tv_success_rate);
        tvTotalSynced = view.findViewById(R.id.tv_total_synced);

        loadAnalytics();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadAnalytics();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) loadAnalytics();
    }

    private void loadAnalytics() {
        // Returns without work when the fragment is detached or has no view, because the posted
        // result writes into views that must exist.
        if (!isAdded() || getView() == null) return;
        // Only the application context goes into the background task, so the task holds no
        // reference to the activity while it runs.
        Context appContext = requireContext().getApplicationContext();
        // Read on the main thread before the task starts and passed as the first history argument,
        // so only that owner's items are counted.
        String owner = SyncState.owner(prefManager);
        Outbox.IO.execute(() -> {
            int sent = 0;
            int pending = 0;
            int failed = 0;
            try (Outbox outbox = new Outbox(appContext)) {
                // "needs_sim" items count as pending. Any state other than the four named here is
                // left out of every bucket and out of the total.
                for (Outbox.Item item : outbox.history(owner, "all", false)) {
                    if ("sent".equals(item.state)) sent++;
                    else if ("pending".equals(item.state) || "needs_sim".equals(item.state)) {
                        pending++;
                    } else if ("failed".equals(item.state)) failed++;
                }
            } catch (RuntimeException ignored) {
                // Show whatever was counted before the outbox failed
            }
            // Copied into final locals because the posted lambda can only capture effectively
            // final variables.
            int finalSent = sent;
            int finalPending = pending;
            int finalFailed = failed;
            mainHandler.post(() -> {
                // Checked again because the fragment may have been detached or lost its view while
                // the outbox was being read.
                if (!isAdded() || getView() == null) return;
                donutChart.setData(finalSent, finalPending, finalFailed);
                tvCountSynced.setText(String.valueOf(finalSent));
                tvCountPending.setText(String.valueOf(finalPending));
                tvCountFailed.setText(String.valueOf(finalFailed));
                tvTotalSynced.setText(String.valueOf(finalSent + finalPending + finalFailed));
                // Pending items are left out of the rate. For example, 3 sent, 1 failed and 5
                // pending give attempted 4, rate round(3 / 4 * 100) = 75, so "75%" is shown, while
                // the total label shows 9.
                int attempted = finalSent + finalFailed;
                if (attempted > 0) {
                    int rate = Math.round((float) finalSent / attempted * 100);
                    tvSuccessRate.setText(rate + "%");
                } else {
                    // With nothing sent or failed there is no rate to compute, so a dash is shown
                    // instead of dividing by zero.
                    tvSuccessRate.setText("—");
                }
            });
        });
    }
}
