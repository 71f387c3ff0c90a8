/*
 * Shows a paged, filterable and searchable list of payments fetched through PendingPaymentsClient,
 * with a status banner, a stale-data notice and a way to pair again. Filter chips, the search box,
 * swipe-to-refresh, retry and the paging buttons all lead into load. load stamps each request with
 * a rising id and drops any callback whose id or query no longer matches. Filter, query and page
 * survive recreation through the saved-instance bundle. A connectivity receiver, registered from
 * onStart to onStop, retries a failed load when the network changes. Each successful load also
 * passes the pending count to MainActivity's badge.
 */
package com.sellelio.companion.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.ChipGroup;
import com.sellelio.companion.R;
import com.sellelio.companion.activity.LoginActivity;
import com.sellelio.companion.activity.MainActivity;
import com.sellelio.companion.activity.PendingPaymentsActivity;
import com.sellelio.companion.network.PendingPaymentsClient;
import com.sellelio.companion.util.PrefManager;

import java.text.DateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PaymentsFragment extends Fragment {

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One shared Runnable for the search debounce, so removeCallbacks can cancel a pending reload
     * before a new one is scheduled or a direct load runs.
     */
    private final Runnable searchRefresh = () -> load(1);

    private PendingPaymentsClient client;
    private PaymentRows rows;
    private SwipeRefreshLayout refresh;
    private TextView caption, banner, empty, pageNumber;
    private MaterialButton retry, pair, previous, next;

    private final BroadcastReceiver connection = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reloads the current page only when the last load failed with a retryable error, no
            // load is running and the fragment is resumed.
            if (stale && !loading && isResumed()) load(page);
        }
    };

    private String filter = "pending";
    private String query = "";

    /**
     * Filter and query that the rows on screen belong to. load compares them with the current ones
     * to decide whether to clear the old rows first. They start empty, so the first load always
     * clears.
     */
    private String loadedFilter = "";
    private String loadedQuery = "";
    private int page = 1;
    private int pages = 1;
    /**
     * Rises with every load and in onDestroyView. A callback whose captured id differs from it is
     * ignored.
     */
    private int request;
    private boolean loading;
    /**
     * True after a failure whose code is neither PAIR_REQUIRED nor FORBIDDEN. It shows the retry
     * button and lets the connectivity receiver reload.
     */
    private boolean stale;
    /**
     * Wall-clock milliseconds of the last successful load. 0 means none yet, which suppresses the
     * timestamped stale message.
     */
    private long lastUpdated;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, @Nullable Bundle state) {
        return inflater.inflate(R.layout.fragment_payments, parent, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle state) {
        super.onViewCreated(view, state);

        // Restores the filter, query and page saved by onSaveInstanceState. Defaults apply when a
        // key is missing.
        if (state != null) {
            filter = state.getString("payment_filter", "pending");
            query = state.getString("payment_query", "");
            page = state.getInt("payment_page", 1);
        }

        caption = view.findViewById(R.id.payment_list_caption);
        banner = view.findViewById(R.id.payment_list_status);
        empty = view.findViewById(R.id.payment_list_empty);
        retry = view.findViewById(R.id.payment_list_retry);
        pair = view.findViewById(R.id.payment_list_pair);
        previous = view.findViewById(R.id.payment_list_previous);
        next = view.findViewById(R.id.payment_list_next);
        pageNumber = view.findViewById(R.id.payment_list_page);
        refresh = view.findViewById(R.id.payment_list_swipe);

        rows = new PaymentRows();
        RecyclerView list = view.findViewById(R.id.payment_list_rows);
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        list.setAdapter(rows);

        // Refresh and retry reload the current page. Previous on page 1 asks for page 0, which
        // load rejects.
        refresh.setOnRefreshListener(() -> load(page));
        retry.setOnClickListener(v -> load(page));
        previous.setOnClickListener(v -> load(page - 1));
        next.setOnClickListener(v -> load(page + 1));
        pair.setOnClickListener(v -> startActivity(new Intent(requireContext(), LoginActivity.class)
                .putExtra("reconnect", true)
                .putExtra(LoginActivity.EXTRA_START_WITH_QR, true)));

        ChipGroup chips = view.findViewById(R.id.payment_filters);
        // Selects the chip that matches the filter. Any value other than completed or canceled
        // selects the review chip, which maps back to "pending".
        chips.check("completed".equals(filter) ? R.id.payment_filter_completed
                : "canceled".equals(filter) ? R.id.payment_filter_canceled
                : R.id.payment_filter_review);
        chips.setOnCheckedStateChangeListener((group, checked) -> {
            // An empty selection leaves the filter unchanged and triggers no load.
            if (checked.isEmpty()) return;
            int id = checked.get(0);
            filter = id == R.id.payment_filter_completed ? "completed"
                    : id == R.id.payment_filter_canceled ? "canceled" : "pending";
            page = 1;
            // Cancels any pending search debounce so it does not fire a second load after this
            // one.
            handler.removeCallbacks(searchRefresh);
            load(1);
        });

        SearchView search = view.findViewById(R.id.payment_list_search);
        View searchPlate = search.findViewById(androidx.appcompat.R.id.search_plate);
        // Clears the search plate's background when the support SearchView provides that child.
        if (searchPlate != null) searchPlate.setBackgroundColor(Color.TRANSPARENT);
        // Restores the saved query without submitting. This runs before the listener is attached,
        // so no reload is triggered.
        search.setQuery(query, false);
        search.clearFocus();
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override public boolean onQueryTextSubmit(String text) {
                handler.removeCallbacks(searchRefresh);
                query = text.trim();
                load(1);
                search.clearFocus();
                return true;
            }

            @Override public boolean onQueryTextChange(String text) {
                String next = text.trim();
                // Trimmed text equal to the current query, such as an added trailing space, causes
                // no reload.
                if (query.equals(next)) return true;
                query = next;
                page = 1;
                handler.removeCallbacks(searchRefresh);
                // Debounce typing before reloading
                handler.postDelayed(searchRefresh, 280L);
                return true;
            }
        });

        // If the client constructor throws IllegalArgumentException, client stays null, so every
        // later load returns early and the message is shown with the pair button.
        try {
            client = new PendingPaymentsClient(new PrefManager(requireContext()));
        } catch (IllegalArgumentException e) {
            banner.setText(e.getMessage());
            banner.setVisibility(View.VISIBLE);
            pair.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered not exported through ContextCompat. It is unregistered in onStop, so it is
        // live only while the fragment is started.
        ContextCompat.registerReceiver(requireContext(), connection,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle state) {
        state.putString("payment_filter", filter);
        state.putString("payment_query", query);
        state.putInt("payment_page", page);
        super.onSaveInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the current page on each resume unless a load is already running or no client
        // could be built.
        if (!loading && client != null) load(page);
    }

    @Override
    public void onStop() {
        requireContext().unregisterReceiver(connection);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // Raising request makes any in-flight callback fail its id check. Clearing client makes
        // later load calls return early.
        request++;
        loading = false;
        client = null;
        handler.removeCallbacks(searchRefresh);
        super.onDestroyView();
    }

    private void load(int requestedPage) {
        // requestedPage below 1 comes from pressing previous on the first page and is ignored.
        if (client == null || requestedPage < 1 || getView() == null) return;
        int id = ++request;
        String currentFilter = filter, currentQuery = query;
        // When filter or query differ from what is on screen, the old rows are cleared at once so
        // they never appear under the new criteria.
        boolean sameView = loadedFilter.equals(currentFilter) && loadedQuery.equals(query);
        if (!sameView) {
            rows.set(new JSONArray());
            empty.setVisibility(View.GONE);
        }
        loading = true;
        refresh.setRefreshing(true);
        retry.setVisibility(View.GONE);
        pair.setVisibility(View.GONE);
        // Paging buttons stay disabled while loading. Only a successful response enables them
        // again.
        previous.setEnabled(false);
        next.setEnabled(false);
        client.load(requestedPage, currentFilter, query, result -> {
            // Ignore responses superseded by a newer request or query
            if (getView() == null || request != id || !currentQuery.equals(query)) return;
            loading = false;
            refresh.setRefreshing(false);
            if (!result.optBoolean("status")) {
                String code = result.optString("code");
                // PAIR_REQUIRED and FORBIDDEN clear the rows and offer no retry. Any other failure
                // marks the list stale, keeps the current rows and shows retry.
                boolean accessLost = "PAIR_REQUIRED".equals(code) || "FORBIDDEN".equals(code);
                stale = !accessLost;
                if (accessLost) rows.set(new JSONArray());
                String message = result.optString("message",
                        getString(R.string.pending_payments_load_failed));
                // The server message is replaced by a stale notice with the last success time only
                // when the rows on screen still match this filter and query.
                if (stale && sameView && lastUpdated > 0L) {
                    message = getString(R.string.payment_list_stale,
                            DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(lastUpdated)));
                }
                // The caption stays only when stale rows from the same view remain visible.
                caption.setVisibility(sameView && stale ? View.VISIBLE : View.GONE);
                empty.setVisibility(View.GONE);
                banner.setText(message);
                banner.setVisibility(View.VISIBLE);
                retry.setVisibility(stale ? View.VISIBLE : View.GONE);
                pair.setVisibility("PAIR_REQUIRED".equals(code) ? View.VISIBLE : View.GONE);
                previous.setVisibility(View.GONE);
                next.setVisibility(View.GONE);
                pageNumber.setVisibility(View.GONE);
                return;
            }
            stale = false;
            banner.setVisibility(View.GONE);
            lastUpdated = System.currentTimeMillis();
            loadedFilter = currentFilter;
            loadedQuery = currentQuery;
            // Page and page count come from the response, defaulting to 1, so the server's page
            // number replaces the one requested.
            page = result.optInt("page", 1);
            pages = result.optInt("pages", 1);
            JSONArray payments = result.optJSONArray("payments");
            rows.set(payments != null ? payments : new JSONArray());
            // Falls back to the "pending" field, then to 0, when "count" is absent.
            int count = result.optInt("count", result.optInt("pending"));
            caption.setText(getString(R.string.payment_list_caption,
                    result.optString("brand"),
                    getResources().getQuantityString(R.plurals.payment_list_results, count, count)));
            caption.setVisibility(View.VISIBLE);
            // A non-empty query gets the no-matches text. Otherwise the pending filter has its own
            // empty text and other filters share the generic one.
            empty.setText(!currentQuery.isEmpty() ? R.string.payment_list_no_matches
                    : "pending".equals(currentFilter) ? R.string.payment_list_empty_pending
                    : R.string.payment_list_empty);
            empty.setVisibility(rows.getItemCount() == 0 ? View.VISIBLE : View.GONE);
            previous.setVisibility(pages > 1 ? View.VISIBLE : View.GONE);
            next.setVisibility(pages > 1 ? View.VISIBLE : View.GONE);
            // For example, page 2 of 3 enables both buttons, while page 3 of 3 disables next. With
            // one page, both buttons and the page label are hidden.
            previous.setEnabled(page > 1);
            next.setEnabled(page < pages);
            pageNumber.setText(getString(R.string.payment_list_page, page, pages));
            pageNumber.setVisibility(pages > 1 ? View.VISIBLE : View.GONE);
            // -1 when the response has no "pending" field. The cast requires the host activity to
            // be MainActivity.
            int pendingCount = result.optInt("pending", -1);
            ((MainActivity) requireActivity()).setPaymentBadge(pendingCount);
        });
    }

    /**
     * Holds the current JSONArray, replaced whole by set, which redraws every row.
     */
    private final class PaymentRows extends RecyclerView.Adapter<PaymentRows.Row> {
        private JSONArray items = new JSONArray();

        void set(JSONArray next) {
            items = next;
            notifyDataSetChanged();
        }

        @Override public int getItemCount() { return items.length(); }

        @NonNull @Override
        public Row onCreateViewHolder(@NonNull ViewGroup parent, int type) {
            return new Row(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_payment_review, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull Row row, int index) {
            // Entries that are not JSON objects are skipped and the row is left as it was.
            JSONObject item = items.optJSONObject(index);
            if (item == null) return;
            row.amount.setText(item.optString("amount"));
            // Gateway defaults to a dash when absent. A blank value shows "Payment".
            String gateway = item.optString("gateway", "—").trim();
            String date = item.optString("date", "").trim();
            String trxId = item.optString("trx_id", "").trim();
            String ref = item.optString("ref", "").trim();
            row.meta.setText(gateway.isEmpty() ? "Payment" : gateway);
            if (row.trx != null) {
                // Empty, "—" or "--" transaction ids count as missing, so the row falls back to
                // the reference and then to a tap prompt.
                if (!trxId.isEmpty() && !"—".equals(trxId) && !"--".equals(trxId))
                    row.trx.setText("TrxID: " + trxId);
                else if (!ref.isEmpty())
                    row.trx.setText("Ref: " + ref);
                else
                    row.trx.setText("Tap to view details");
            }
            if (row.date != null) row.date.setText(date);
            // A missing payment_status falls back to the current filter name.
            PendingPaymentsActivity.applyStatus(
                    row.status, item.optString("payment_status", filter));
            // Opens the detail screen for this row's reference, which may be an empty string.
            row.itemView.setOnClickListener(v ->
                    startActivity(new Intent(requireContext(), PendingPaymentsActivity.class)
                            .putExtra(PendingPaymentsActivity.EXTRA_PAYMENT_REF, ref)));
        }

        /**
         * The trx and date views are checked for null in onBindViewHolder before use.
         */
        final class Row extends RecyclerView.ViewHolder {
            final TextView amount, meta, status, trx, date;
            Row(@NonNull View view) {
                super(view);
                amount = view.findViewById(R.id.payment_row_amount);
                meta = view.findViewById(R.id.payment_row_meta);
                status = view.findViewById(R.id.payment_row_status);
                trx = view.findViewById(R.id.payment_row_trx);
                date = view.findViewById(R.id.payment_row_date);
            }
        }
    }
}
