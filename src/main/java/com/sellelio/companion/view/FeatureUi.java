/*
 * Static helpers that build styled Android views in code instead of XML layouts. page turns an
 * activity into a grey vertical column topped by a back button and a title. It makes that column
 * the content view and returns it so callers can add cards, text and buttons below. card, text,
 * button and link each return one configured view, and all their sizes pass through dp.
 */
package com.sellelio.companion.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.button.MaterialButton;
import com.sellelio.companion.R;

public final class FeatureUi {

    /**
     * Converts density-independent pixels to whole pixels, rounding to the nearest; with density
     * 2.625, 14 becomes 36.75 and rounds to 37.
     */
    public static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    public static LinearLayout column(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    public static TextView text(Context context, String value, boolean title) {
        TextView view = new TextView(context);
        view.setText(value);
        // setTextSize with one argument uses scaled pixels, so titles are 17sp and body text 13sp;
        // the same flag picks the darker colour and the semibold font.
        view.setTextSize(title ? 17f : 13f);
        view.setTextColor(Color.parseColor(title ? "#161619" : "#7C8595"));
        view.setTypeface(ResourcesCompat.getFont(context,
                title ? R.font.poppins_semibold : R.font.poppins_medium));
        view.setPadding(0, dp(context, 5), 0, dp(context, 5));
        return view;
    }

    public static LinearLayout card(Context context) {
        LinearLayout layout = column(context);
        int pad = dp(context, 14);
        layout.setPadding(pad, pad, pad, pad);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(Color.WHITE);
        drawable.setCornerRadius(dp(context, 18));
        layout.setBackground(drawable);
        // These LinearLayout params carry the 12dp bottom margin that spaces stacked cards; they
        // apply when the card is added to a LinearLayout, such as the one page returns.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = dp(context, 12);
        layout.setLayoutParams(params);
        return layout;
    }

    public static MaterialButton button(Context context, String label, Runnable action) {
        MaterialButton button = new MaterialButton(context);
        button.setText(label);
        button.setTextSize(13f);
        button.setAllCaps(false);
        button.setLetterSpacing(0f);
        button.setCornerRadius(dp(context, 22));
        button.setTypeface(ResourcesCompat.getFont(context, R.font.poppins_medium));
        button.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor("#2563EB")));
        button.setTextColor(Color.WHITE);
        // The clicked view is ignored; the action runs on every click.
        button.setOnClickListener(v -> action.run());
        return button;
    }

    public static MaterialButton link(Context context, String label, Runnable action) {
        // Starts from the filled button so shape, font and click handling match, then drops the
        // fill, elevation and press animator so it draws as flat blue text.
        MaterialButton button = button(context, label, action);
        button.setBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));
        button.setTextColor(Color.parseColor("#2563EB"));
        button.setElevation(0f);
        button.setStateListAnimator(null);
        return button;
    }

    public static LinearLayout page(AppCompatActivity activity, String title) {
        LinearLayout layout = column(activity);
        layout.setBackgroundColor(Color.parseColor("#F8F8F8"));
        int pad = dp(activity, 14);
        layout.setPadding(pad, pad, pad, pad);
        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        ImageButton back = new ImageButton(activity);
        back.setImageResource(R.drawable.ic_arrow_back);
        back.setBackgroundResource(R.drawable.ref_back);
        back.setContentDescription("Back");
        back.setPadding(dp(activity, 13), dp(activity, 13), dp(activity, 13), dp(activity, 13));
        // Back closes the whole activity rather than navigating inside it.
        back.setOnClickListener(v -> activity.finish());
        header.addView(back, new LinearLayout.LayoutParams(dp(activity, 44), dp(activity, 44)));
        TextView heading = text(activity, title, true);
        heading.setPadding(dp(activity, 12), 0, 0, 0);
        // Zero width with weight 1 lets the title take all the width left after the 44dp back
        // button.
        header.addView(heading, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        layout.addView(header);
        // Replaces whatever content the activity had, so callers must add further views to the
        // returned layout.
        activity.setContentView(layout);
        return layout;
    }
}
