/*
 * Home screen that lists captured payment messages from a local outbox, grouped into all, pending,
 * synced and failed tabs, with a search filter, a sync-status line, an account header and a
 * payments review card. While the fragment is resumed, statusHandler runs updateSyncStatus every
 * 2.5 seconds. Each run reads the outbox on the Outbox.IO executor, copies the rows into the four
 * local lists on the main thread, and then calls displayCategoryData to filter them by tab and
 * query. refreshData fetches account details through ApiClient and drives the Sync button label.
 * refreshPendingPaymentsCount fills the review card from PendingPaymentsClient, trying a summary
 * call first and falling back to a payments listing. Background results always come back through
 * the main-looper handler and check isAdded or the current view before touching any widget.
 */
package com.sellelio.companion.fragment;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.button.MaterialButton;
import com.sellelio.companion.R;
import com.sellelio.companion.activity.LoginActivity;
import com.sellelio.companion.activity.MainActivity;
import com.sellelio.companion.activity.SetupCheckActivity;
import com.sellelio.companion.activity.SyncHistoryActivity;
import com.sellelio.companion.adapter.TransactionAdapter;
import com.sellelio.companion.model.AccountInfo;
import com.sellelio.companion.model.TransactionItem;
import com.sellelio.companion.network.ApiClient;
import com.sellelio.companion.network.PendingPaymentsClient;
import com.sellelio.companion.service.SelleLioService;
import com.sellelio.companion.sync.Outbox;
import com.sellelio.companion.sync.SmsInboxScanner;
import com.sellelio.companion.sync.SyncScheduler;
import com.sellelio.companion.sync.SyncState;
import com.sellelio.companion.util.AppUpdateManager;
import com.sellelio.companion.util.PrefManager;
import com.sellelio.companion.util.UiFeedback;
import com.sellelio.companion.view.FeatureUi;
import com.sellelio.companion.view.MessageSwipeLayout;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeFragment extends Fragment {
    /**
     * Bundle key for the selected tab, so the tab survives recreation; onSaveInstanceState writes
     * it and onCreateView reads it back.
     */
    private static final String STATE_CATEGORY = "message_category";

    private TextView tvGreeting, tvShopName;
    private MaterialButton syncButton;
    private TextView tvAvatar;
    private ImageView ivAvatarLogo;
    /**
     * URL of the logo bitmap currently shown. It is set only after a successful download, so a
     * failed load is tried again on the next call.
     */
    private String loadedLogoUrl = "";
    private View searchBox;
    private EditText etHomeSearch;
    private View btnClearSearch;
    private View btnRetryAllFailed;
    /**
     * Search text, trimmed and lower-cased in Locale.US. An empty string means no filtering.
     */
    private String searchQuery = "";
    private View skeleton;
    private ObjectAnimator skeletonAnim;
    private LinearLayout tabAll, tabPending, tabSynced, tabFailed;
    private RecyclerView rvTransactions;
    private LinearLayout layoutEmpty;
    private TextView tvEmptyMsg, tvEmptyHint;
    private TextView countAll, countPending, countSynced, countFailed;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Guards refreshData against overlapping account fetches. It is set before the request and
     * cleared first thing in both callbacks, even when the fragment is gone.
     */
    private boolean refreshing;
    private TransactionAdapter adapter;
    private PrefManager prefManager;
    private AccountInfo currentAccountInfo;
    /**
     * One of "all", "pending", "synced" or "failed". selectTab, the swipe handler and
     * displayCategoryDataCore all compare against these exact strings.
     */
    private String activeCategory = "all";
    /**
     * Posted 1.5 s after finishSyncUi to put the button back to its idle "Sync" label. It checks
     * for null because onDestroyView clears syncButton.
     */
    private final Runnable syncResetRunnable = () -> {
        if (syncButton == null) {
            return;
        }
        syncButton.setEnabled(true);
        syncButton.setText("Sync");
    };

    /**
     * Every posted callback in this class runs on the main thread through this handler, so the
     * fields below are only changed on that thread.
     */
    private final Handler statusHandler = new Handler(Looper.getMainLooper());
    /**
     * True while an outbox read is in flight. Without it, the 2.5 s poll could start a second read
     * before the first one returns.
     */
    private boolean statusLoading;
    /**
     * Stays false until the first outbox read lands. Until then displayCategoryData shows the
     * skeleton instead of an empty list.
     */
    private boolean firstLoadDone;
    /**
     * Badge numbers for the four tabs. pendingCount may be higher than the pending list size;
     * updateSyncStatus shows why.
     */
    private int allCount, pendingCount, syncedCount, failedCount;
    /**
     * Snapshots of the outbox, replaced as a whole on each status poll. The display code copies
     * from them and never changes them.
     */
    private final List<TransactionItem> localAll = new ArrayList<>();
    private final List<TransactionItem> localPending = new ArrayList<>();
    private final List<TransactionItem> localSynced = new ArrayList<>();
    private final List<TransactionItem> localFailed = new ArrayList<>();
    /**
     * Polling loop: it runs once, then reposts itself every 2500 ms until onPause removes it.
     * onResume starts it.
     */
    private final Runnable statusPoll = new Runnable() {
        @Override
        public void run() {
            updateSyncStatus();
            statusHandler.postDelayed(this, 2500L);
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        prefManager = new PrefManager(requireContext());

        view.findViewById(R.id.btn_pending_payments).setOnClickListener(v ->
                ((MainActivity) requireActivity()).openPayments());

        tvGreeting = view.findViewById(R.id.tv_greeting);
        tvShopName = view.findViewById(R.id.tv_shop_name);
        syncButton = view.findViewById(R.id.btn_sync);
        tvAvatar = view.findViewById(R.id.tv_avatar);
        ivAvatarLogo = view.findViewById(R.id.iv_avatar_logo);
        searchBox = view.findViewById(R.id.home_search_box);
        skeleton = view.findViewById(R.id.layout_skeleton);
        tabAll = view.findViewById(R.id.tab_pending);
        tabPending = view.findViewById(R.id.tab_stored);
        tabSynced = view.findViewById(R.id.tab_used);
        tabFailed = view.findViewById(R.id.tab_error);
        countAll = view.findViewById(R.id.count_pending);
        countPending = view.findViewById(R.id.count_stored);
        countSynced = view.findViewById(R.id.count_used);
        countFailed = view.findViewById(R.id.count_error);
        swipeRefresh = view.findViewById(R.id.swipe_refresh);

        // The swipe layout is cast from the refresh view, so the layout must use
        // MessageSwipeLayout for that id.
        MessageSwipeLayout messageSwipe = (MessageSwipeLayout) swipeRefresh;
        messageSwipe.setOnCategorySwipe(direction -> {
            String[] categories = new String[]{"all", "pending", "synced", "failed"};
            // Moves one tab left or right in this fixed order. For example, from "synced" (index
            // 2) a direction of -1 selects "pending". From "failed" (index 3) a direction of +1
            // gives 4, which is out of range, so the swipe is ignored.
            int index = Arrays.asList(categories).indexOf(activeCategory);
            int next = index + direction;
            if (next < 0 || next >= categories.length) {
                return;
            }
            selectTab(categories[next]);
            // rvTransactions is assigned further down, but this lambda only reads it when a swipe
            // happens, after onCreateView has finished.
            rvTransactions.scrollToPosition(0);
            // Animates whichever of the list or the empty state is visible, sliding it in 20 dp
            // from the swipe side while it fades from half to full opacity over 180 ms.
            View animated = rvTransactions.getVisibility() == View.VISIBLE ? rvTransactions : layoutEmpty;
            animated.animate().cancel();
            animated.setAlpha(0.5f);
            animated.setTranslationX(direction * FeatureUi.dp(requireContext(), 20));
            animated.animate()
                    .alpha(1f)
                    .translationX(0f)
                    .setDuration(180L)
                    .start();
        });
        rvTransactions = view.findViewById(R.id.rv_transactions);
        layoutEmpty = view.findViewById(R.id.layout_empty);
        tvEmptyMsg = view.findViewById(R.id.tv_empty_msg);
        tvEmptyHint = view.findViewById(R.id.tv_empty_hint);
        etHomeSearch = view.findViewById(R.id.et_home_search);
        btnClearSearch = view.findViewById(R.id.btn_clear_home_search);
        btnRetryAllFailed = view.findViewById(R.id.btn_retry_all_failed);
        if (etHomeSearch != null) {
            etHomeSearch.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Each keystroke re-filters the current tab at once; the clear button appears
                    // only while the query has content.
                    searchQuery = s == null ? "" : s.toString().trim().toLowerCase(Locale.US);
                    if (btnClearSearch != null) {
                        btnClearSearch.setVisibility(searchQuery.isEmpty() ? View.GONE : View.VISIBLE);
                    }
                    displayCategoryData();
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }
        if (btnClearSearch != null) {
            btnClearSearch.setOnClickListener(v -> {
                if (etHomeSearch != null) {
                    // Clearing the field fires onTextChanged with empty text, which resets
                    // searchQuery and hides this button.
                    etHomeSearch.setText("");
                }
            });
        }
        if (btnRetryAllFailed != null) {
            btnRetryAllFailed.setOnClickListener(v -> {
                // The application context and owner are taken on the main thread before the work
                // moves to Outbox.IO, so the background task needs no fragment context.
                Context appContext = requireContext().getApplicationContext();
                String owner = SyncState.owner(prefManager);
                // The outbox is opened and closed in the background task. A RuntimeException from
                // retryFailed is swallowed, and the follow-up on the main thread runs either way.
                Outbox.IO.execute(() -> {
                    try (Outbox outbox = new Outbox(appContext)) {
                        outbox.retryFailed(owner);
                    } catch (RuntimeException ignored) {
                    }
                    // The fragment may have been detached while the outbox work ran, so the
                    // main-thread step checks isAdded before using requireContext.
                    statusHandler.post(() -> {
                        if (!isAdded()) {
                            return;
                        }
                        SyncScheduler.kick(requireContext(), true);
                        UiFeedback.show(requireContext(), "Retrying all failed messages…");
                        updateSyncStatus();
                    });
                });
            });
        }

        rvTransactions.setLayoutManager(new LinearLayoutManager(requireContext()));
        adapter = new TransactionAdapter();
        rvTransactions.setAdapter(adapter);

        // Fills the header from stored preferences right away; refreshData overwrites it later
        // with the fetched account data.
        updateGreeting();

        view.findViewById(R.id.btn_sync_history).setOnClickListener(v -> startActivity(
                new Intent(requireContext(), SyncHistoryActivity.class)));
        view.findViewById(R.id.btn_phone_setup).setOnClickListener(v -> startActivity(
                new Intent(requireContext(), SetupCheckActivity.class)));
        view.findViewById(R.id.btn_reconnect).setOnClickListener(v -> startActivity(
                new Intent(requireContext(), LoginActivity.class).putExtra("reconnect", true)));
        View runServiceButton = view.findViewById(R.id.btn_run_service);
        if (runServiceButton != null) {
            // Turns sync on: it sets the service preference, starts the scheduler and starts the
            // foreground service. A RuntimeException from starting the service is ignored, and the
            // toast, status poll and refresh still run.
            runServiceButton.setOnClickListener(v -> {
                prefManager.setServiceEnabled(true);
                SyncScheduler.start(requireContext());
                try {
                    ContextCompat.startForegroundService(requireContext(), new Intent(requireContext(), SelleLioService.class));
                } catch (RuntimeException ignored) {
                }
                UiFeedback.show(requireContext(), "Sync Service Started & Running!");
                updateSyncStatus();
                refreshData();
            });
        }
        // setSyncing(true) disables the button, and finishSyncUi later re-enables it only when
        // refreshData's callback returns. If a refresh is already in flight, refreshData returns
        // early and that request's callback restores the button.
        syncButton.setOnClickListener(v -> {
            setSyncing(true);
            // The service is started here only when it is off; otherwise the tap just rescans the
            // inbox and kicks the scheduler with true.
            if (!prefManager.isServiceEnabled()) {
                prefManager.setServiceEnabled(true);
                SyncScheduler.start(requireContext());
                try {
                    ContextCompat.startForegroundService(requireContext(), new Intent(requireContext(), SelleLioService.class));
                } catch (RuntimeException ignored) {
                }
            }
            SmsInboxScanner.scanAsync(requireContext());
            SyncScheduler.kick(requireContext(), true);
            refreshData();
        });
        // Pull-to-refresh rescans the SMS inbox and refreshes the account data, but it does not
        // touch the Sync button label.
        swipeRefresh.setOnRefreshListener(() -> {
            SmsInboxScanner.scanAsync(requireContext());
            refreshData();
        });

        // Tabs map to keys in the same order as the arrays in selectTab: the first tab selects
        // "all", the second "pending", the third "synced" and the fourth "failed".
        tabAll.setOnClickListener(v -> selectTab("all"));
        tabPending.setOnClickListener(v -> selectTab("pending"));
        tabSynced.setOnClickListener(v -> selectTab("synced"));
        tabFailed.setOnClickListener(v -> selectTab("failed"));
        
        // Restores the tab saved by onSaveInstanceState, falling back to "all".
        if (savedInstanceState != null) {
            activeCategory = savedInstanceState.getString(STATE_CATEGORY, "all");
        }
        // Runs before any outbox data exists, so displayCategoryData shows the skeleton until the
        // first status poll finishes.
        selectTab(activeCategory);
        // Tapping the status line shows the stored reason, or a default explanation when there is
        // none, followed by the last sync time or a note that nothing has synced yet.
        view.findViewById(R.id.tv_connection_status).setOnClickListener(v -> {
            String stored = SyncState.reason(requireContext());
            String message = stored.isEmpty() ? "Messages are saved on this phone until the website accepts them. Open history for delivery details." : stored;
            long last = SyncState.lastSync(requireContext());
            if (last != 0L) {
                message += "\n\nLast sync: " + DateFormat.format("dd MMM, hh:mm a", new Date(last));
            } else {
                message += "\n\nNo messages synced yet.";
            }
            new AlertDialog.Builder(requireContext())
                    .setTitle("Sync status")
                    .setMessage(message)
                    .setPositiveButton("History", (dialog, which) -> startActivity(new Intent(requireContext(), SyncHistoryActivity.class)))
                    .setNegativeButton("Close", null)
                    .show();
        });

        // Starts the account fetch and the review-card load, which draws into the returned view
        // once onCreateView has handed it over.
        refreshData();
        checkAppUpdate(view);
        return view;
    }

    /**
     * Shows the update banner when AppUpdateManager reports a newer version that the user has not
     * dismissed. Each banner part is checked for null separately, so layouts without a title,
     * subtitle or buttons still work.
     */
    private void checkAppUpdate(@NonNull View root) {
        View banner = root.findViewById(R.id.card_update_banner);
        TextView title = root.findViewById(R.id.tv_update_title);
        TextView subtitle = root.findViewById(R.id.tv_update_sub);
        View btnLater = root.findViewById(R.id.btn_update_later);
        View btnNow = root.findViewById(R.id.btn_update_now);
        // Without the banner container there is nothing to show, so no update check is made.
        if (banner == null || getContext() == null) return;

        AppUpdateManager.checkForUpdate(requireContext(), false,
                (info, err) -> {
                    // An error or a null info leaves the banner hidden, and so does a result that
                    // arrives after the fragment was detached.
                    if (!isAdded() || getActivity() == null || info == null) return;
                    if (AppUpdateManager.isDismissed(requireContext(), info.version)) return;

                    if (title != null) {
                        title.setText("New version v" + info.version);
                    }
                    if (subtitle != null) {
                        // Bytes are converted to MiB with one decimal. For example, 5,242,880 /
                        // (1024 × 1024) = 5.0 gives "5.0 MB • Ready to install". A size of zero or
                        // less drops the size part.
                        if (info.sizeBytes > 0) {
                            subtitle.setText(String.format(Locale.US, "%.1f MB • Ready to install",
                                    info.sizeBytes / (1024d * 1024d)));
                        } else {
                            subtitle.setText("Ready to install");
                        }
                    }
                    banner.setVisibility(View.VISIBLE);

                    if (btnLater != null) {
                        // "Later" records the dismissal for this version only, so the isDismissed
                        // check above hides this banner but not a later version's.
                        btnLater.setOnClickListener(v -> {
                            AppUpdateManager.dismissVersion(requireContext(), info.version);
                            banner.setVisibility(View.GONE);
                        });
                    }
                    if (btnNow != null) {
                        btnNow.setOnClickListener(v -> AppUpdateManager.showUpdateDialog(requireActivity(), info));
                    }
                });
    }

    /**
     * Picks the greeting from the device clock, then fills the name, the letter avatar and the
     * cached logo from preferences.
     */
    private void updateGreeting() {
        Calendar cal = Calendar.getInstance();
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        String greeting;
        // Hour ranges are half-open. Hours 5 to 11 are morning, 12 to 16 afternoon and 17 to 20
        // evening. Anything else, such as hour 4 or 21, falls through to night.
        if (hour >= 5 && hour < 12) greeting = "Good Morning,";
        else if (hour >= 12 && hour < 17) greeting = "Good Afternoon,";
        else if (hour >= 17 && hour < 21) greeting = "Good Evening,";
        else greeting = "Good Night,";
        tvGreeting.setText(greeting);
        String name = prefManager.getUserName();
        tvShopName.setText(name);
        setAvatar(name);
        loadBrandLogo(prefManager.getBrandLogo());
    }

    /**
     * Marks only the matching tab as selected and redraws the list. A key outside the four known
     * ones leaves every tab unselected.
     */
    private void selectTab(@NonNull String key) {
        activeCategory = key;
        View[] tabs = {tabAll, tabPending, tabSynced, tabFailed};
        String[] keys = {"all", "pending", "synced", "failed"};
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setSelected(activeCategory.equals(keys[i]));
        }
        displayCategoryData();
    }

    /**
     * Fills the four badges from the counts that updateSyncStatus sets. The failed badge gets red
     * text and a red tint only when there is at least one failure.
     */
    private void updateTabCounts() {
        tabCount(countAll, "All", allCount);
        tabCount(countPending, "Pending", pendingCount);
        tabCount(countSynced, "Synced", syncedCount);
        tabCount(countFailed, "Failed", failedCount);
        if (failedCount > 0) {
            countFailed.setTextColor(Color.parseColor("#DC2626"));
            countFailed.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#FEE2E2")));
        }
    }

    /**
     * Badge text caps at "99+", so a count of 150 shows "99+" while its accessibility text still
     * reads "150 messages". A count of zero hides the badge.
     */
    private void tabCount(@NonNull TextView view, @NonNull String label, int count) {
        view.setText(count > 99 ? "99+" : Integer.toString(count));
        view.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        ((View) view.getParent()).setContentDescription(label + ", " + count + " messages");
        view.setContentDescription(label + ", " + count + " messages");
    }

    /**
     * Fetches account info from the saved base URL, admin path and token, then updates the header
     * and the cached name, email and logo.
     */
    public void refreshData() {
        // The review card reloads on every call, even when an account fetch is already running and
        // the rest is skipped.
        refreshPendingPaymentsCount();
        if (refreshing) {
            return;
        }
        refreshing = true;
        // false is passed here; the explicit Sync and retry actions pass true.
        SyncScheduler.kick(requireContext(), false);
        swipeRefresh.setRefreshing(true);

        ApiClient.getInstance(requireContext()).fetchAccountInfo(prefManager.getBaseUrl(), prefManager.getAdminPath(), prefManager.getToken(),
                new ApiClient.ApiCallback<AccountInfo>() {
                    @Override
                    public void onSuccess(AccountInfo data) {
                        // The flag is cleared before the isAdded check, so a response that arrives
                        // after the view is gone still lets the next refresh run.
                        refreshing = false;
                        if (!isAdded() || getView() == null) {
                            return;
                        }
                        swipeRefresh.setRefreshing(false);
                        currentAccountInfo = data;
                        // finishSyncUi only changes the button when a Sync tap disabled it, so
                        // background refreshes leave the label alone.
                        finishSyncUi(true);
                        // An empty or missing name keeps the stored name; the email is stored
                        // whenever it is non-null, even if empty.
                        if (data.getFullName() != null && !data.getFullName().isEmpty()) {
                            prefManager.setUserName(data.getFullName());
                            tvShopName.setText(data.getFullName());
                            setAvatar(data.getFullName());
                        }
                        if (data.getEmail() != null) {
                            prefManager.setUserEmail(data.getEmail());
                        }
                        // The logo URL is saved and loaded only when the server sends a non-empty
                        // one, so an empty value keeps the previous logo.
                        if (data.getBrandLogo() != null && !data.getBrandLogo().isEmpty()) {
                            prefManager.setBrandLogo(data.getBrandLogo());
                            loadBrandLogo(data.getBrandLogo());
                        }
                        displayCategoryData();
                    }

                    @Override
                    public void onError(String message) {
                        refreshing = false;
                        if (!isAdded() || getView() == null) {
                            return;
                        }
                        swipeRefresh.setRefreshing(false);
                        finishSyncUi(false);
                        if (isResumed() && !isHidden() && !SyncState.reconnect(requireContext())) {
                            UiFeedback.show(requireContext(), message);                        }
                    }
                });
    }

    /**
     * Redraws the list area. It shows the skeleton until the first outbox read, then shows the
     * filtered rows and decides whether the search box and empty-state hint appear.
     */
    private void displayCategoryData() {
        // Before the first read the list, empty state and search box are all hidden, and the
        // badges show their initial zero counts.
        if (!firstLoadDone) {
            showSkeleton(true);
            rvTransactions.setVisibility(View.GONE);
            layoutEmpty.setVisibility(View.GONE);
            if (searchBox != null) {
                searchBox.setVisibility(View.GONE);
            }
            updateTabCounts();
            return;
        }
        showSkeleton(false);
        displayCategoryDataCore();
        // Checks the unfiltered "all" list, not the current tab, so the search box stays available
        // whenever any message exists.
        boolean noSearchRows = localAll.isEmpty();
        if (searchBox != null) {
            // The box also stays visible while a query is set, even with no rows, so the user can
            // still clear it.
            searchBox.setVisibility(noSearchRows && searchQuery.isEmpty() ? View.GONE : View.VISIBLE);
        }
        // The extra hint appears only on the "all" tab, when that tab is empty, no search is
        // active and the outbox has no rows at all.
        if (tvEmptyHint != null) {
            tvEmptyHint.setVisibility(layoutEmpty.getVisibility() == View.VISIBLE
                    && "all".equals(activeCategory)
                    && searchQuery.isEmpty()
                    && noSearchRows
                    ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Copies the active tab's list, optionally filters it by the query, then shows either the
     * adapter or the empty layout. The stored lists are never changed here.
     */
    private void displayCategoryDataCore() {
        updateTabCounts();
        List<TransactionItem> displayItems = new ArrayList<>();

        // An unknown category leaves displayItems empty and tvEmptyMsg unchanged, so the empty
        // layout shows.
        if ("all".equals(activeCategory)) {
            displayItems = new ArrayList<>(localAll);
            tvEmptyMsg.setText("No payment messages detected yet");
        } else if ("pending".equals(activeCategory)) {
            displayItems = new ArrayList<>(localPending);
            tvEmptyMsg.setText("No messages waiting to sync");
        } else if ("synced".equals(activeCategory)) {
            displayItems = new ArrayList<>(localSynced);
            tvEmptyMsg.setText("No synced messages yet");
        } else if ("failed".equals(activeCategory)) {
            displayItems = new ArrayList<>(localFailed);
            tvEmptyMsg.setText("No failed messages");
        }

        // "Retry all" shows only on the failed tab and only when there is at least one failed row.
        if (btnRetryAllFailed != null) {
            btnRetryAllFailed.setVisibility("failed".equals(activeCategory) && !localFailed.isEmpty()
                    ? View.VISIBLE : View.GONE);
        }

        if (!searchQuery.isEmpty()) {
            List<TransactionItem> searched = new ArrayList<>();
            for (TransactionItem item : displayItems) {
                // Matches the query as a substring of sender, message, reason and formatted
                // timestamp joined by spaces. For example, "bank" matches a sender "MyBank". The
                // haystack is lower-cased the same way as the query, and null fields count as
                // empty.
                String haystack = ((item.getSender() == null ? "" : item.getSender()) + " "
                        + (item.getMessage() == null ? "" : item.getMessage()) + " "
                        + (item.getReason() == null ? "" : item.getReason()) + " "
                        + (item.getTimestamp() == null ? "" : item.getTimestamp()))
                        .toLowerCase(Locale.US);
                if (haystack.contains(searchQuery)) {
                    searched.add(item);
                }
            }
            displayItems = searched;
            if (displayItems.isEmpty()) {
                // The no-match message uses the field's own trimmed text, so it keeps the user's
                // capitals instead of the lower-cased query.
                tvEmptyMsg.setText("No messages match \"" + (etHomeSearch != null
                        ? etHomeSearch.getText().toString().trim()
                        : searchQuery) + "\"");
            }
        }

        // The adapter is updated only when there are rows; an empty result just hides the list,
        // leaving its previous data in place.
        if (displayItems.isEmpty()) {
            layoutEmpty.setVisibility(View.VISIBLE);
            rvTransactions.setVisibility(View.GONE);
        } else {
            layoutEmpty.setVisibility(View.GONE);
            rvTransactions.setVisibility(View.VISIBLE);
            adapter.setData(displayItems);
        }
    }

    /**
     * Saves the tab so it comes back after a configuration change or process restore.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_CATEGORY, activeCategory);
    }

    /**
     * Starts polling at once with an immediate run, and reloads the review card each time the
     * screen returns.
     */
    @Override
    public void onResume() {
        super.onResume();
        statusHandler.post(statusPoll);
        refreshPendingPaymentsCount();
    }

    /**
     * Fills the review card with the pending count and today's received amounts. It tries a
     * summary response first and, if that is not accepted, a payment listing whose amounts for
     * today are summed per currency.
     */
    private void refreshPendingPaymentsCount() {
        View root = getView();
        if (root == null) {
            return;
        }
        TextView countView = root.findViewById(R.id.home_review_count);
        TextView todayView = root.findViewById(R.id.home_today_received);
        // Each call takes a new id. Callbacks compare it with the latest id and compare the view
        // with the one captured here, so answers that arrive out of order or after the view was
        // recreated are dropped.
        final int requestId = ++paymentCountRequest;

        PendingPaymentsClient client;
        // An IllegalArgumentException from the client constructor shows the "unavailable" text in
        // both fields and skips the network call.
        try {
            client = new PendingPaymentsClient(prefManager);
        } catch (IllegalArgumentException e) {
            countView.setText(R.string.payment_amount_unavailable);
            setAmount(todayView, R.string.payment_amount_unavailable);
            return;
        }

        client.summary(response -> {
            if (getView() != root || paymentCountRequest != requestId) {
                return;
            }
            // Accepts either a JSON boolean true or the string "true" (any case) as success.
            if (response.optBoolean("status")
                    || "true".equalsIgnoreCase(response.optString("status"))) {
                int pending = response.optInt("pending");
                countView.setText(String.valueOf(pending));
                applyReviewState(pending);
                root.findViewById(R.id.btn_pending_payments)
                        .setContentDescription(
                                getString(R.string.payment_count_accessibility, pending));
                ((MainActivity) requireActivity()).setPaymentBadge(pending);
                // Each element of "today" becomes one line of the amount text. A missing or empty
                // array shows the zero-today string.
                JSONArray today = response.optJSONArray("today");
                List<String> entries = new ArrayList<>();
                if (today != null) {
                    for (int i = 0; i < today.length(); i++) {
                        entries.add(today.optString(i));
                    }
                }
                setAmount(todayView, entries.isEmpty()
                        ? getString(R.string.payment_zero_today)
                        : TextUtils.join("\n", entries));
                return;
            }
            // When the summary response fails, this loads with 1, "completed" and an empty string,
            // and builds the same card data from that listing.
            client.load(1, "completed", "", detail -> {
                if (getView() != root || paymentCountRequest != requestId) {
                    return;
                }
                // A listing that also fails shows the "unavailable" text in both fields.
                if (!detail.optBoolean("status") && !"true".equalsIgnoreCase(detail.optString("status"))) {
                    countView.setText(R.string.payment_amount_unavailable);
                    setAmount(todayView, R.string.payment_amount_unavailable);
                    return;
                }
                int pending = detail.optInt("pending");
                countView.setText(String.valueOf(pending));
                applyReviewState(pending);
                root.findViewById(R.id.btn_pending_payments)
                        .setContentDescription(
                                getString(R.string.payment_count_accessibility, pending));
                ((MainActivity) requireActivity()).setPaymentBadge(pending);
                // Today's payments are recognised by a "date" that starts with the current date in
                // "MMM dd, yyyy" form, formatted in Locale.US; any other format is skipped.
                String todayPrefix = new SimpleDateFormat("MMM dd, yyyy", Locale.US).format(new Date());
                Map<String, Double> totals = new LinkedHashMap<>();
                JSONArray payments = detail.optJSONArray("payments");
                if (payments != null) {
                    for (int i = 0; i < payments.length(); i++) {
                        JSONObject payment = payments.optJSONObject(i);
                        // Null entries, payments from other days and blank amounts are skipped.
                        if (payment == null || !payment.optString("date", "").startsWith(todayPrefix)) {
                            continue;
                        }
                        String raw = payment.optString("amount", "").trim();
                        if (raw.isEmpty()) {
                            continue;
                        }
                        // Splits the amount into a number and an optional currency at the first
                        // run of whitespace. For example, "1,250.00 USD" gives number "1,250.00"
                        // and currency "USD".
                        String[] parts = raw.split("\\s+", 2);
                        try {
                            // Thousands commas are removed before parsing. A value that still does
                            // not parse is skipped by the catch below without affecting the other
                            // totals.
                            double amount = Double.parseDouble(parts[0].replace(",", ""));
                            String currency = parts.length > 1 ? parts[1].trim() : "";
                            // Sums per currency key, with amounts that have no currency grouped
                            // under "". The LinkedHashMap keeps the order in which currencies
                            // first appear.
                            totals.put(currency, (totals.containsKey(currency) ? totals.get(currency) : 0d) + amount);
                        } catch (NumberFormatException ignored) {
                        }
                    }
                }
                // No usable amounts for today shows the zero-today string.
                if (totals.isEmpty()) {
                    setAmount(todayView, getString(R.string.payment_zero_today));
                } else {
                    List<String> lines = new ArrayList<>();
                    for (Map.Entry<String, Double> total : totals.entrySet()) {
                        // Each total gets thousands separators and two decimals, so 1250.5 becomes
                        // "1,250.50". The currency follows after a space when it is not empty.
                        String line = String.format(Locale.US, "%,.2f", total.getValue());
                        if (!total.getKey().isEmpty()) {
                            line += " " + total.getKey();
                        }
                        lines.add(line);
                    }
                    setAmount(todayView, TextUtils.join("\n", lines));
                }
            });
        });
    }

    /**
     * Stops the polling loop while the screen is not in the foreground; onResume restarts it.
     */
    @Override
    public void onPause() {
        statusHandler.removeCallbacks(statusPoll);
        super.onPause();
    }

    /**
     * Drops the pending button reset and stops the skeleton animator, since both belong to the
     * view being destroyed.
     */
    @Override
    public void onDestroyView() {
        statusHandler.removeCallbacks(syncResetRunnable);
        if (skeletonAnim != null) {
            skeletonAnim.cancel();
            skeletonAnim = null;
        }
        // Clearing this makes setSyncing, finishSyncUi and the reset runnable do nothing until a
        // new view is created.
        syncButton = null;
        super.onDestroyView();
    }

    /**
     * Any pending reset is cancelled first, so a label that is still showing "Synced" is not
     * reverted while a new sync is running.
     */
    private void setSyncing(boolean syncing) {
        if (syncButton == null) {
            return;
        }
        statusHandler.removeCallbacks(syncResetRunnable);
        syncButton.setEnabled(!syncing);
        syncButton.setText(syncing ? "Syncing…" : "Sync");
    }

    /**
     * Shows the outcome briefly, then reverts after 1.5 s.
     */
    private void finishSyncUi(boolean success) {
        // An enabled button means no Sync tap is waiting, so account refreshes from polling or
        // pull-to-refresh do not flash a result here.
        if (syncButton == null || syncButton.isEnabled()) {
            return;
        }
        syncButton.setEnabled(true);
        syncButton.setText(success ? "Synced" : "Try again");
        statusHandler.removeCallbacks(syncResetRunnable);
        statusHandler.postDelayed(syncResetRunnable, 1500);
    }

    /**
     * Downloads the logo on Outbox.IO and swaps it in for the letter avatar. A null, blank or
     * failed load keeps whatever avatar is currently showing.
     */
    private void loadBrandLogo(@Nullable String url) {
        if (ivAvatarLogo == null || url == null || url.trim().isEmpty()) {
            return;
        }
        final String target = url.trim();
        // Skips the download when this URL is already loaded and visible; the trimmed URL is what
        // gets compared.
        if (target.equals(loadedLogoUrl) && ivAvatarLogo.getVisibility() == View.VISIBLE) {
            return;
        }
        Outbox.IO.execute(() -> {
            Bitmap bitmap = null;
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(target).openConnection();
                conn.setConnectTimeout(6000);
                conn.setReadTimeout(6000);
                conn.setInstanceFollowRedirects(true);
                // Only an HTTP 200 response is decoded. Redirects are followed, and connect and
                // read each time out after 6 s.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    try (InputStream in = conn.getInputStream()) {
                        bitmap = BitmapFactory.decodeStream(in);
                    }
                }
            } catch (Exception ignored) {
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
            // Any failure, or a stream that does not decode, leaves decoded null, so the
            // main-thread step makes no change.
            final Bitmap decoded = bitmap;
            statusHandler.post(() -> {
                if (isAdded() && ivAvatarLogo != null && decoded != null) {
                    // The URL is recorded only after a successful decode, so a failed attempt does
                    // not block a later retry.
                    loadedLogoUrl = target;
                    ivAvatarLogo.setImageBitmap(decoded);
                    ivAvatarLogo.setVisibility(View.VISIBLE);
                    if (tvAvatar != null) {
                        tvAvatar.setVisibility(View.GONE);
                    }
                }
            });
        });
    }

    /**
     * Shows the first character of the trimmed name, upper-cased in Locale.US, so "  anna" shows
     * "A". A null or blank name shows "P".
     */
    private void setAvatar(@Nullable String name) {
        if (tvAvatar == null) {
            return;
        }
        String clean = name == null ? "" : name.trim();
        tvAvatar.setText(clean.isEmpty() ? "P" : clean.substring(0, 1).toUpperCase(Locale.US));
    }

    /**
     * Shows or hides the loading placeholder, pulsing its alpha while it is visible.
     */
    private void showSkeleton(boolean show) {
        if (skeleton == null) {
            return;
        }
        skeleton.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            // The animator is created once and reused. It fades between 1 and 0.45 over 800 ms
            // each way and repeats until it is cancelled.
            if (skeletonAnim == null) {
                skeletonAnim = ObjectAnimator.ofFloat(skeleton, "alpha", 1f, 0.45f);
                skeletonAnim.setDuration(800L);
                skeletonAnim.setRepeatMode(ValueAnimator.REVERSE);
                skeletonAnim.setRepeatCount(ValueAnimator.INFINITE);
            }
            if (!skeletonAnim.isStarted()) {
                skeletonAnim.start();
            }
        } else if (skeletonAnim != null) {
            skeletonAnim.cancel();
            // Alpha is reset because cancelling stops the fade wherever it is, which could leave
            // the placeholder half transparent the next time it shows.
            skeleton.setAlpha(1f);
        }
    }

    /**
     * Switches the review card between its "All clear" and "Action needed" looks. A count of zero
     * or below counts as clear.
     */
    private void applyReviewState(int count) {
        View root = getView();
        if (root == null) {
            return;
        }
        boolean clear = count <= 0;
        TextView chip = root.findViewById(R.id.home_review_chip);
        TextView countView = root.findViewById(R.id.home_review_count);
        View card = root.findViewById(R.id.btn_pending_payments);
        if (chip != null) {
            chip.setText(clear ? "All clear" : "Action needed");
            chip.setTextColor(Color.parseColor(clear ? "#059669" : "#B45309"));
            chip.setBackgroundResource(clear ? R.drawable.bg_chip_success : R.drawable.bg_chip_warning);
        }
        if (countView != null) {
            countView.setTextColor(Color.parseColor(clear ? "#2563EB" : "#B45309"));
        }
        if (card != null) {
            card.setBackgroundResource(clear ? R.drawable.ref_card : R.drawable.ref_card_alert);
        }
    }

    /**
     * Resolves a string resource and styles it like any other amount text.
     */
    private void setAmount(@NonNull TextView view, int resId) {
        setAmount(view, getString(resId));
    }

    /**
     * Shows amount text with the last word of each line, usually the currency, drawn smaller and
     * grey.
     */
    private void setAmount(@NonNull TextView view, @NonNull CharSequence value) {
        String text = String.valueOf(value);
        SpannableStringBuilder styled = new SpannableStringBuilder(text);
        // The -1 limit keeps empty trailing lines, so the offsets stay in step with the original
        // text.
        String[] lines = text.split("\n", -1);
        int offset = 0;
        for (String line : lines) {
            // The styled span starts at the last space. In "1,250.00 USD" the space is at 8, so
            // the 4 characters " USD" are styled. A line whose only space is first or last, or
            // that has no space, is left plain.
            int gap = line.lastIndexOf(' ');
            if (gap > 0 && gap < line.length() - 1) {
                int start = offset + gap;
                int end = offset + line.length();
                styled.setSpan(new RelativeSizeSpan(0.62f), start, end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                styled.setSpan(new ForegroundColorSpan(Color.parseColor("#64748B")),
                        start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // The extra 1 skips the newline that split removed, so the next line's offset points
            // into the full text.
            offset += line.length() + 1;
        }
        view.setText(styled);
    }

    /**
     * Reads the outbox in the background, then on the main thread refreshes the lists, the badges,
     * the status line, the status dot, the last-sync text and which action buttons are visible.
     */
    private void updateSyncStatus() {
        // Skips a run while a read is already in progress, so the 2.5 s poll never stacks reads.
        if (!isAdded() || getView() == null || statusLoading) {
            return;
        }
        statusLoading = true;
        // The owner is captured now and checked again after the read, so rows for one account are
        // never shown after a switch to another.
        Context appContext = requireContext().getApplicationContext();
        String owner = SyncState.owner(prefManager);
        Outbox.IO.execute(() -> {
            List<TransactionItem> all = new ArrayList<>();
            List<TransactionItem> pendingRows = new ArrayList<>();
            List<TransactionItem> syncedRows = new ArrayList<>();
            List<TransactionItem> failedRows = new ArrayList<>();
            int count = 0;
            try (Outbox outbox = new Outbox(appContext)) {
                // The pending count is read separately from the history rows, and the larger of
                // the two is used later.
                count = outbox.count(owner, "pending");
                for (Outbox.Item item : outbox.history(owner, "all", false)) {
                    TransactionItem transaction = new TransactionItem();
                    transaction.setId(item.id);
                    transaction.setSender(item.sender);
                    transaction.setMessage(item.body);
                    transaction.setReason(item.reason);
                    transaction.setSimSlot(item.sim);
                    // "sent" rows are shown with the status "synced". The tab sorting below still
                    // tests the raw state.
                    String normalizedState = "sent".equals(item.state) ? "synced" : item.state;
                    transaction.setStatus(normalizedState);
                    transaction.setTimestamp(DateFormat.format("dd MMM, hh:mm a", new Date(item.received)).toString());
                    all.add(transaction);
                    // "needs_sim" rows count as pending. Any state other than these four appears
                    // only under "all".
                    if ("pending".equals(item.state) || "needs_sim".equals(item.state)) {
                        pendingRows.add(transaction);
                    } else if ("sent".equals(item.state)) {
                        syncedRows.add(transaction);
                    } else if ("failed".equals(item.state)) {
                        failedRows.add(transaction);
                    }
                }
            } catch (RuntimeException ignored) {
                // Storage errors leave whatever rows were read so far.
            }
            // The count is copied into an effectively final local so the posted lambda can use it.
            int waiting = count;
            statusHandler.post(() -> {
                // The loading flag is cleared before any early return, so a detached fragment or
                // an owner change does not block later polls.
                statusLoading = false;
                // A result for an owner that is no longer current is thrown away.
                if (!isAdded() || getView() == null || !owner.equals(SyncState.owner(prefManager))) {
                    return;
                }
                firstLoadDone = true;
                localAll.clear(); localAll.addAll(all);
                localPending.clear(); localPending.addAll(pendingRows);
                localSynced.clear(); localSynced.addAll(syncedRows);
                localFailed.clear(); localFailed.addAll(failedRows);
                allCount = all.size();
                // Uses the larger of the outbox pending count and the pending rows listed. For
                // example, a count of 3 against 5 listed rows, 2 of them needs_sim, shows 5.
                pendingCount = Math.max(waiting, pendingRows.size());
                syncedCount = syncedRows.size();
                failedCount = failedRows.size();
                updateTabCounts();

                boolean reconnect = SyncState.reconnect(appContext);
                boolean online = SetupCheckActivity.isNetworkConnected(appContext);
                String reason = SyncState.reason(appContext);
                long verifiedAt = SyncState.lastVerified(appContext);
                String status;
                // The first matching condition wins, in this order: reconnect, sync paused,
                // offline, a stored reason, verified within the last 5 minutes (300,000 ms), and
                // otherwise still checking.
                if (reconnect) {
                    status = "Reconnect required";
                } else if (!prefManager.isServiceEnabled()) {
                    status = "Sync paused";
                } else if (!online) {
                    status = "Offline — messages saved";
                } else if (!reason.isEmpty()) {
                    status = "Connection needs attention";
                } else if (System.currentTimeMillis() - verifiedAt < 5 * 60_000L) {
                    status = "Website connected";
                } else {
                    status = "Checking website connection…";
                }

                TextView statusText = getView().findViewById(R.id.tv_connection_status);
                statusText.setText(status + (waiting > 0 ? " · " + waiting + " waiting" : ""));
                View dot = getView().findViewById(R.id.view_connection_dot);
                if (dot != null && dot.getBackground() instanceof GradientDrawable) {
                    // The dot is red when a reconnect is needed or the phone is offline. It is
                    // green only when the service is on, no reason is stored and the last check
                    // was within 5 minutes. In every other case it is amber.
                    int color = reconnect || !online ? Color.parseColor("#DC2626")
                            : prefManager.isServiceEnabled() && reason.isEmpty()
                            && System.currentTimeMillis() - verifiedAt < 5 * 60_000L
                            ? Color.parseColor("#16A34A") : Color.parseColor("#D97706");
                    ((GradientDrawable) dot.getBackground().mutate()).setColor(color);
                }
                long last = SyncState.lastSync(appContext);
                // A last-sync value of 0 means nothing has synced yet; during a reconnect the line
                // shows the reconnect prompt instead of a time.
                String lastText = last == 0 ? "No recent sync"
                        : DateFormat.format("dd MMM, hh:mm a", new Date(last)).toString();
                TextView connectionText = getView().findViewById(R.id.tv_last_sync);
                connectionText.setText(reconnect ? "Reconnect to resume sending."
                        : last == 0 ? lastText : "Last sync · " + lastText);
                boolean hasSmsPermission = ContextCompat.checkSelfPermission(appContext, Manifest.permission.RECEIVE_SMS)
                        == PackageManager.PERMISSION_GRANTED;
                boolean isServiceActive = prefManager.isServiceEnabled();
                
                View runSyncBtn = getView().findViewById(R.id.btn_run_service);
                if (runSyncBtn != null) {
                    runSyncBtn.setVisibility(isServiceActive ? View.GONE : View.VISIBLE);
                }
                
                View setupBtn = getView().findViewById(R.id.btn_phone_setup);
                // The setup shortcut hides only when SMS permission is granted, the phone is
                // online and the service is on; if any one is missing it shows.
                setupBtn.setVisibility(hasSmsPermission && online && isServiceActive ? View.GONE : View.VISIBLE);
                View reconnectBtn = getView().findViewById(R.id.btn_reconnect);
                reconnectBtn.setVisibility(reconnect ? View.VISIBLE : View.GONE);
                displayCategoryData();
            });
        });
    }

    /**
     * Counter of review-card requests, used by refreshPendingPaymentsCount to ignore every
     * response but the most recent.
     */
    private int paymentCountRequest;
}
