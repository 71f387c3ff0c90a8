/*
 * Dashboard that sends unpaired users to LoginActivity, otherwise starts sync, plus the foreground
 * service when enabled, and hosts five tab fragments switched by the bottom navigation. loadTab
 * keeps each tab's fragment once added, hides the outgoing one capped at STARTED, shows the
 * incoming one at RESUMED, and records it in activeFragment. The EXTRA_OPEN_PAYMENTS extra,
 * whether it arrives in onCreate or onNewIntent, and openPayments all reach the payments tab
 * through the same selection listener. Each resume starts an asynchronous SMS inbox scan.
 */
package com.sellelio.companion.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.sellelio.companion.R;
import com.sellelio.companion.fragment.AnalyticFragment;
import com.sellelio.companion.fragment.HomeFragment;
import com.sellelio.companion.fragment.PaymentsFragment;
import com.sellelio.companion.fragment.SendersFragment;
import com.sellelio.companion.fragment.SettingFragment;
import com.sellelio.companion.service.SelleLioService;
import com.sellelio.companion.sync.SmsInboxScanner;
import com.sellelio.companion.sync.SyncScheduler;
import com.sellelio.companion.util.PrefManager;
import com.sellelio.companion.util.UiFeedback;

/**
 * Main dashboard activity with a bottom navigation bar hosting:
 * Home, Payments, Senders, Analytic and Setting tabs.
 */
public class MainActivity extends AppCompatActivity {

    public static final String EXTRA_OPEN_PAYMENTS = "open_payments";

    private BottomNavigationView bottomNav;
    private Fragment activeFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        PrefManager pref = new PrefManager(this);
        // Returning here leaves bottomNav null, which openPayments and setPaymentBadge check for.
        if (!pref.isLoggedIn()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }

        // Ensure the sync engine is running.
        SyncScheduler.start(this);
        if (pref.isServiceEnabled()) {
            try {
                ContextCompat.startForegroundService(this, new Intent(this, SelleLioService.class));
            } catch (RuntimeException ignored) {
                // Service startup failure must never make the dashboard unavailable.
            }
        }

        bottomNav = findViewById(R.id.bottom_navigation);
        // Re-selecting the active tab does nothing.
        bottomNav.setOnItemReselectedListener(ignoredItem -> {
        });

        // Restore the visible fragment after fragment-manager recreation.
        FragmentManager fm = getSupportFragmentManager();
        // After recreation the fragment manager restores earlier tabs with their hidden state; the
        // last visible one becomes activeFragment, so loadTab hides it rather than showing a
        // second tab over it.
        for (Fragment fragment : fm.getFragments()) {
            if (fragment.isAdded() && !fragment.isHidden()) {
                activeFragment = fragment;
            }
        }

        // Each known menu id maps to a fragment tag; returning true lets the bar mark the item
        // selected, while false for an unknown id leaves the selection as it was.
        bottomNav.setOnItemSelectedListener(item -> {
            int id = item.getItemId();
            if (id == R.id.nav_home) {
                loadTab("home");
                return true;
            } else if (id == R.id.nav_payments) {
                loadTab("payments");
                return true;
            } else if (id == R.id.nav_senders) {
                loadTab("senders");
                return true;
            } else if (id == R.id.nav_analytic) {
                loadTab("analytic");
                return true;
            } else if (id == R.id.nav_setting) {
                loadTab("setting");
                return true;
            }
            return false;
        });

        // Only a fresh start loads Home; after recreation the restored fragment stays on screen.
        if (savedInstanceState == null) {
            loadTab("home");
        }
        if (getIntent().getBooleanExtra(EXTRA_OPEN_PAYMENTS, false)) {
            // Removing the extra keeps a later recreation with the same intent from switching to
            // payments again.
            getIntent().removeExtra(EXTRA_OPEN_PAYMENTS);
            openPayments();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Picks up SMS messages that arrived while the receiver could not handle them.
        SmsInboxScanner.scanAsync(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Handles the extra when a running instance receives a new intent; unlike onCreate, the
        // extra is not removed here.
        if (intent.getBooleanExtra(EXTRA_OPEN_PAYMENTS, false)) {
            openPayments();
        }
    }

    public void openPayments() {
        if (bottomNav != null) {
            // setSelectedItemId fires the selection listener, which calls loadTab with "payments".
            bottomNav.setSelectedItemId(R.id.nav_payments);
        }
    }

    /** Shows the number of payments awaiting review on the payments tab. */
    public void setPaymentBadge(int count) {
        if (bottomNav == null) {
            return;
        }
        // Zero or negative counts remove the badge entirely.
        if (count <= 0) {
            bottomNav.removeBadge(R.id.nav_payments);
            return;
        }
        BadgeDrawable badge = bottomNav.getOrCreateBadge(R.id.nav_payments);
        badge.setContentDescriptionQuantityStringsResource(R.plurals.payment_badge_review);
        badge.setBackgroundColor(ContextCompat.getColor(this, R.color.nav_badge_fill));
        badge.setBadgeTextColor(ContextCompat.getColor(this, R.color.nav_badge_label));
        badge.setVerticalOffset(getResources().getDimensionPixelSize(R.dimen.nav_badge_offset));
        // With three characters at most, the badge caps the shown number at 99; for example, a
        // count of 150 shows as "99+".
        badge.setMaxCharacterCount(3);
        badge.setNumber(count);
    }

    private void loadTab(String tag) {
        FragmentManager fm = getSupportFragmentManager();
        // Committing a transaction after state is saved would throw, so the switch is skipped
        // instead.
        if (fm.isStateSaved()) {
            return;
        }
        Fragment target = fm.findFragmentByTag(tag);
        // Selecting the tab that is already shown changes nothing.
        if (target == activeFragment && target != null) {
            return;
        }
        // Each tab's fragment is created once per tag and reused afterwards; any unknown tag falls
        // back to Home.
        if (target == null) {
            switch (tag) {
                case "payments":
                    target = new PaymentsFragment();
                    break;
                case "senders":
                    target = new SendersFragment();
                    break;
                case "analytic":
                    target = new AnalyticFragment();
                    break;
                case "setting":
                    target = new SettingFragment();
                    break;
                default:
                    target = new HomeFragment();
                    break;
            }
        }

        // Dismiss any snackbar shown by the tab being left.
        UiFeedback.dismiss();
        FragmentTransaction transaction = fm.beginTransaction()
                .setReorderingAllowed(true);
        // Animations are set only when a tab is being left, so the first tab appears without a
        // fade.
        if (activeFragment != null) {
            transaction.setCustomAnimations(R.anim.tab_fade_in, R.anim.tab_fade_out);
            // Capping the hidden tab at STARTED pauses it but keeps its view, so only the visible
            // tab reaches RESUMED.
            transaction.hide(activeFragment)
                    .setMaxLifecycle(activeFragment, Lifecycle.State.STARTED);
        }
        if (target.isAdded()) {
            transaction.show(target);
        } else {
            transaction.add(R.id.fragment_container, target, tag);
        }
        // commitNow applies the change at once, so activeFragment below matches the screen before
        // the next selection is handled.
        transaction.setMaxLifecycle(target, Lifecycle.State.RESUMED)
                .setPrimaryNavigationFragment(target)
                .commitNow();
        activeFragment = target;
    }

    @Override
    protected void onStop() {
        // Clears any snackbar before the dashboard leaves the foreground.
        UiFeedback.dismiss();
        super.onStop();
    }
}
