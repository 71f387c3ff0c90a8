/*
 * Shows the privacy policy layout in a Material bottom sheet that opens fully expanded and closes
 * from either of its two buttons.
 */
package com.sellelio.companion.util;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.sellelio.companion.R;

public final class PrivacyPolicyDialog {
    private PrivacyPolicyDialog() {}

    public static void show(Activity activity) {
        // Skips showing a dialog on an activity that is missing or already closing.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return;

        BottomSheetDialog dialog = new BottomSheetDialog(activity);
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_privacy_policy, null);
        dialog.setContentView(view);
        
        // Ensure full height and proper expansion
        View parent = (View) view.getParent();
        // The parent is the sheet container that setContentView placed the layout in. Clearing its
        // background lets the layout's own background show, and skipCollapsed sends a downward
        // drag straight to dismissal instead of a half-height state; a container without a
        // behavior makes from() throw, which is ignored.
        if (parent != null) {
            parent.setBackgroundColor(Color.TRANSPARENT);
            try {
                BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(parent);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                behavior.setSkipCollapsed(true);
            } catch (Exception ignored) {}
        }

        ImageButton btnClose = view.findViewById(R.id.btn_close_policy);
        MaterialButton btnGotIt = view.findViewById(R.id.btn_got_it);

        // Both buttons are null-checked, so a layout lacking either still works.
        if (btnClose != null) btnClose.setOnClickListener(v -> dialog.dismiss());
        if (btnGotIt != null) btnGotIt.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }
}
