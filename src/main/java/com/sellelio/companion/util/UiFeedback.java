/*
 * Shows short Snackbar messages on the activity behind a Context. A repeat of the same text within
 * three seconds is dropped, and a bar still on screen is reused instead of stacking a new one. The
 * static fields hold the last text, its time and the visible bar for all callers.
 */
package com.sellelio.companion.util;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.SystemClock;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;
import com.sellelio.companion.R;

public final class UiFeedback {
    private static final int WINDOW_MS = 3000;
    private static String lastMessage = "";
    private static long lastShown;
    private static Snackbar visible;

    public static void show(Context ctx, String message) {
        Activity activity = null;
        // Unwraps ContextWrapper layers until an Activity is found; an application context has
        // none, so nothing is shown.
        for (Context c = ctx; c instanceof ContextWrapper; c = ((ContextWrapper) c).getBaseContext())
            if (c instanceof Activity) { activity = (Activity) c; break; }
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;

        long now = SystemClock.elapsedRealtime();
        // If "Saved" is shown at 0 ms, another "Saved" at 2000 ms is dropped, and one at 3500 ms
        // goes through.
        if (message.equals(lastMessage) && now - lastShown < WINDOW_MS) return;
        lastMessage = message; lastShown = now;

        if (visible != null && visible.isShownOrQueued()) { visible.setText(message); return; }
        Snackbar bar = Snackbar.make(activity.findViewById(android.R.id.content), message, 2400);
        View dock = activity.findViewById(R.id.bottom_navigation);
        if (dock != null) bar.setAnchorView(dock);
        bar.setAnimationMode(Snackbar.ANIMATION_MODE_FADE);
        bar.setBackgroundTint(0xFF252431);
        bar.setTextColor(0xFFFFFFFF);
        bar.setTextMaxLines(3);
        // Clears the reference only if it still points to this bar, so a newer bar is not
        // forgotten.
        bar.addCallback(new Snackbar.Callback() { @Override public void onDismissed(Snackbar s, int e) { if (visible == s) visible = null; } });
        visible = bar; bar.show();
    }

    public static void dismiss() { if (visible != null) { visible.dismiss(); visible = null; } }
}
