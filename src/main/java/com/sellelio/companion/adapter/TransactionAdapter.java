/*
 * Shows payment messages as list rows and opens a bottom sheet of details when a row is tapped.
 * Each row pulls an amount and a transaction reference out of the raw message text with regular
 * expressions. It also turns the SIM slot, status and timestamp into readable labels and picks
 * badge and avatar colours from the status and sender. setData skips redrawing when the incoming
 * items match the current ones field by field, in the same order. The sheet reuses the same
 * parsing helpers, offers copy buttons, and for some statuses a link to the sync history screen.
 */
package com.sellelio.companion.adapter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.sellelio.companion.R;
import com.sellelio.companion.activity.SyncHistoryActivity;
import com.sellelio.companion.model.TransactionItem;
import com.sellelio.companion.util.PrefManager;
import com.sellelio.companion.util.UiFeedback;
import com.sellelio.companion.view.FeatureUi;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TransactionAdapter extends RecyclerView.Adapter<TransactionAdapter.ViewHolder> {
    /**
     * Matches a number that starts with an ASCII or Bengali digit and may go on with more digits,
     * commas and dots, such as "1,250.00" or "৫০০".
     */
    private static final String NUMBER = "([0-9০-৯][0-9০-৯,.]*)";
    /**
     * Patterns are tried in this order and the first one that matches wins. The earlier ones tie
     * the number to "received", "cash in" or an "Amount:" label. The later ones accept a currency
     * mark before or after the number near credit words.
     */
    private static final Pattern[] AMOUNTS = new Pattern[] {
            Pattern.compile("(?:received(?:\\s+payment)?|cash\\s*in)\\s*(?:Tk\\.?|BDT|৳)\\s*" + NUMBER, Pattern.CASE_INSENSITIVE),
            Pattern.compile("Amount\\s*:\\s*(?:Tk\\.?|BDT|৳)?\\s*" + NUMBER, Pattern.CASE_INSENSITIVE),
            Pattern.compile("(?:Tk\\.?|BDT|৳)\\s*" + NUMBER + "\\s*(?:has\\s+been\\s+)?(?:received|deposit|credited)", Pattern.CASE_INSENSITIVE),
            Pattern.compile("(?:received|deposit|credited)\\s*(?:with\\s+|by\\s+)?(?:Tk\\.?|BDT|৳)?\\s*" + NUMBER, Pattern.CASE_INSENSITIVE),
            Pattern.compile("received\\s*" + NUMBER + "\\s*(?:Tk\\.?|BDT|৳)", Pattern.CASE_INSENSITIVE)
    };
    /**
     * Group 1 is the id after labels such as "TrxID", "Txn ID" or "Transaction number", with an
     * optional ":", "#" or "-". Because of CASE_INSENSITIVE, the [A-Z0-9] class also accepts
     * lowercase letters, so "trxid: ab12" gives "ab12".
     */
    private static final Pattern REFERENCE = Pattern.compile("(?:trx\\s*id|txn\\s*id|tx\\s*id|transaction\\s*(?:id|number))\\s*[:#-]?\\s*([A-Z0-9]+)", Pattern.CASE_INSENSITIVE);

    /**
     * Turns null into an empty string so every helper below can call string methods without null
     * checks.
     */
    private static String safe(String v) { return v == null ? "" : v; }

    /**
     * Returns the first match with a "৳ " prefix, whatever currency mark was in the text. For
     * example, "Received Tk 500.00 from" matches the first pattern and gives "৳ 500.00". With no
     * match, or with a null message, it returns an empty string.
     */
    private static String amount(String message) {
        for (Pattern pattern : AMOUNTS) {
            Matcher matcher = pattern.matcher(safe(message));
            if (matcher.find()) return "৳ " + matcher.group(1);
        }
        return "";
    }

    private static String reference(String message) {
        Matcher matcher = REFERENCE.matcher(safe(message));
        return matcher.find() ? matcher.group(1) : "";
    }

    /**
     * When the resolved display name is empty, the generic title "Payment message" is shown
     * instead.
     */
    private static String sender(String value) {
        String sender = PrefManager.resolveDisplaySender(safe(value));
        return sender.isEmpty() ? "Payment message" : sender;
    }

    /**
     * Lowercases the value and drops spaces before comparing, so "SIM 1", "sim1" and "1" all
     * become "SIM 1". Any other value, including null, becomes "SIM unknown".
     */
    private static String sim(String value) {
        String sim = safe(value).toLowerCase(Locale.ROOT).replace(" ", "");
        if (sim.equals("1") || sim.equals("sim1")) return "SIM 1";
        if (sim.equals("2") || sim.equals("sim2")) return "SIM 2";
        return sim.equals("app") ? "App notification" : "SIM unknown";
    }

    /**
     * An empty or null status is treated as "synced". That keeps the result non-empty, which label
     * relies on when it takes the first character.
     */
    private static String state(TransactionItem item) {
        String status = safe(item.getStatus()).toLowerCase(Locale.ROOT);
        return status.isEmpty() ? "synced" : status;
    }

    /**
     * Every status other than the two special cases is shown with its first letter capitalised, so
     * "pending" becomes "Pending" and an empty status becomes "Synced".
     */
    private static String label(TransactionItem item) {
        String status = state(item);
        if (status.equals("needs_sim")) return "Choose SIM";
        if (status.equals("sent")) return "Synced";
        return status.substring(0, 1).toUpperCase(Locale.ROOT) + status.substring(1);
    }

    /**
     * Tries three input layouts in turn. A layout is used only if strict parsing consumes the
     * whole string, so a partial prefix match falls through to the next layout. The first success
     * is reformatted as "d MMM · h:mm a" in the device locale; if none fits, the raw text is
     * returned.
     */
    private static String time(String value) {
        String[] inputs = new String[] {"MMM dd, yyyy hh:mm a", "dd MMM, hh:mm a", "yyyy-MM-dd HH:mm:ss"};
        for (String input : inputs) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(input, Locale.US);
                format.setLenient(false);
                ParsePosition position = new ParsePosition(0);
                Date date = format.parse(safe(value), position);
                if (date != null && position.getIndex() == safe(value).length()) {
                    return new SimpleDateFormat("d MMM · h:mm a", Locale.getDefault()).format(date);
                }
            } catch (RuntimeException e) {
                // Try the next format; the raw value is returned if none matches.
            }
        }
        return safe(value);
    }

    /**
     * Rows in display order. They are replaced only through setData.
     */
    private final List<TransactionItem> list = new ArrayList<TransactionItem>();

    /**
     * A null list counts as empty. If the sizes are equal and every pair at the same index matches
     * on id, message, status, reason, SIM slot, sender and timestamp, the call returns without
     * notifying, which avoids a full redraw when the same data is polled again. Any difference at
     * any index replaces the whole list.
     */
    public void setData(List<TransactionItem> items) {
        if (items == null) items = Collections.emptyList();
        boolean sameOrder = list.size() == items.size();
        if (sameOrder) {
            for (int i = 0; i < list.size(); i++) {
                TransactionItem oldItem = list.get(i);
                TransactionItem newItem = items.get(i);
                sameOrder = Objects.equals(oldItem.getId(), newItem.getId())
                        && Objects.equals(oldItem.getMessage(), newItem.getMessage())
                        && Objects.equals(oldItem.getStatus(), newItem.getStatus())
                        && Objects.equals(oldItem.getReason(), newItem.getReason())
                        && Objects.equals(oldItem.getSimSlot(), newItem.getSimSlot())
                        && Objects.equals(oldItem.getSender(), newItem.getSender())
                        && Objects.equals(oldItem.getTimestamp(), newItem.getTimestamp());
                if (!sameOrder) break;
            }
        }
        if (sameOrder) return;
        list.clear();
        list.addAll(items);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_transaction, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        TransactionItem item = list.get(position);
        // Both values are parsed again on every bind and are not cached on the item.
        String parsedAmount = amount(item.getMessage());
        String parsedReference = reference(item.getMessage());

        holder.sender.setText(sender(item.getSender()));
        // The amount view is hidden entirely when nothing was parsed, so the row does not keep an
        // empty gap.
        holder.amount.setText(parsedAmount);
        holder.amount.setVisibility(parsedAmount.isEmpty() ? View.GONE : View.VISIBLE);
        holder.amount.setTextSize(15f);
        // The avatar gets both the display name and the raw sender, so colour matching works with
        // either form.
        bindAvatar(holder.avatar, sender(item.getSender()), item.getSender());
        holder.reference.setText(parsedReference.isEmpty() ? "No TrxID" : "TrxID · " + parsedReference);
        holder.reference.setVisibility(View.VISIBLE);
        // Runs of whitespace, including newlines, become single spaces so that multi-line messages
        // fit the row's preview text.
        holder.message.setText(safe(item.getMessage()).replaceAll("\\s+", " ").trim());
        holder.sim.setText(sim(item.getSimSlot()) + " ·");
        holder.time.setText(time(item.getTimestamp()));
        holder.status.setText(label(item));

        // Badge colours depend on the normalised status. "stored" and "approved" share one scheme,
        // "used", "sent" and "synced" another, and "error" and "failed" a third. Every other
        // status, such as "pending" or "needs_sim", keeps the default set just above.
        String status = state(item);
        int fg = Color.parseColor("#8C6500");
        int bg = Color.parseColor("#FFF5D9");
        if (status.equals("stored") || status.equals("approved")) {
            fg = Color.parseColor("#2563EB");
            bg = Color.parseColor("#EFF6FF");
        } else if (status.equals("used") || status.equals("sent") || status.equals("synced")) {
            fg = Color.parseColor("#14876B");
            bg = Color.parseColor("#E5F6EF");
        } else if (status.equals("error") || status.equals("failed")) {
            fg = Color.parseColor("#C64758");
            bg = Color.parseColor("#FFF0F2");
        }
        // A new rounded drawable is built on each bind, so a recycled row never keeps the previous
        // item's colours.
        GradientDrawable background = new GradientDrawable();
        background.setColor(bg);
        background.setCornerRadius(FeatureUi.dp(holder.itemView.getContext(), 9));
        holder.status.setBackground(background);
        holder.status.setTextColor(fg);

        // The click lambda captures this item, so the sheet shows the row's data as it was at bind
        // time.
        holder.itemView.setOnClickListener(view -> details(view.getContext(), item));
    }

    /**
     * The lowercased raw sender and display name are searched for known provider substrings,
     * checked in this order, to pick a colour pair; if none is found, the default pair stays. The
     * letter is the first character of the trimmed display name, uppercased, or "P" when that name
     * is empty.
     */
    private static void bindAvatar(TextView avatar, String display, String rawSender) {
        String key = (safe(rawSender) + " " + safe(display)).toLowerCase(Locale.ROOT);
        int fg = Color.parseColor("#2563EB");
        int bg = Color.parseColor("#EFF6FF");
        if (key.contains("bkash")) {
            fg = Color.parseColor("#E2136E");
            bg = Color.parseColor("#FDE7F1");
        } else if (key.contains("nagad")) {
            fg = Color.parseColor("#E8730C");
            bg = Color.parseColor("#FEF1E1");
        } else if (key.contains("rocket")) {
            fg = Color.parseColor("#8C3494");
            bg = Color.parseColor("#F3E8F6");
        } else if (key.contains("upay")) {
            fg = Color.parseColor("#B07D00");
            bg = Color.parseColor("#FFF6DA");
        }
        String label = safe(display).trim();
        avatar.setText(label.isEmpty() ? "P" : label.substring(0, 1).toUpperCase(Locale.ROOT));
        avatar.setTextColor(fg);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(bg);
        avatar.setBackground(circle);
    }

    /**
     * Builds and shows a new bottom sheet on every call. Its content comes from the same helpers
     * as the row, except that the time is the raw timestamp and is not reformatted.
     */
    private void details(Context context, TransactionItem item) {
        BottomSheetDialog sheet =
                new BottomSheetDialog(context);
        View view = LayoutInflater.from(context).inflate(R.layout.sheet_payment_details, null);
        view.findViewById(R.id.btn_sheet_close).setOnClickListener(v -> sheet.dismiss());

        String parsedAmount = amount(item.getMessage());
        String parsedReference = reference(item.getMessage());

        TextView amount = view.findViewById(R.id.tv_sheet_amount);
        amount.setText(parsedAmount.isEmpty() ? "Payment SMS" : parsedAmount);
        if (parsedAmount.isEmpty()) amount.setTextSize(18f);
        TextView status = view.findViewById(R.id.tv_sheet_status);
        status.setText(label(item));
        String itemStatus = state(item);
        int fg = Color.parseColor("#8C6500");
        int bg = Color.parseColor("#FFF5D9");
        if (itemStatus.equals("stored") || itemStatus.equals("approved")) {
            fg = Color.parseColor("#1D4ED8");
            bg = Color.parseColor("#EBF2FF");
        } else if (itemStatus.equals("used") || itemStatus.equals("sent") || itemStatus.equals("synced")) {
            fg = Color.parseColor("#14876B");
            bg = Color.parseColor("#E5F6EF");
        } else if (itemStatus.equals("error") || itemStatus.equals("failed")) {
            fg = Color.parseColor("#C64758");
            bg = Color.parseColor("#FFF0F2");
        }
        GradientDrawable pillBg = new GradientDrawable();
        pillBg.setColor(bg);
        pillBg.setCornerRadius(FeatureUi.dp(context, 10));
        status.setBackground(pillBg);
        status.setTextColor(fg);

        ((TextView) view.findViewById(R.id.tv_sheet_sender)).setText(sender(item.getSender()));
        // With no reference found, the reference row and its divider are hidden together.
        if (parsedReference.isEmpty()) {
            view.findViewById(R.id.row_trx).setVisibility(View.GONE);
            view.findViewById(R.id.div_trx).setVisibility(View.GONE);
        } else {
            ((TextView) view.findViewById(R.id.tv_sheet_trx)).setText(parsedReference);
        }
        ((TextView) view.findViewById(R.id.tv_sheet_sim)).setText(sim(item.getSimSlot()));
        ((TextView) view.findViewById(R.id.tv_sheet_time)).setText(safe(item.getTimestamp()));

        TextView reason = view.findViewById(R.id.tv_sheet_reason);
        // A reason is shown only when it is non-empty and is not the "--" placeholder. Otherwise
        // the view is left in its layout-defined state.
        if (!safe(item.getReason()).isEmpty() && !"--".equals(item.getReason())) {
            reason.setText(item.getReason());
            reason.setVisibility(View.VISIBLE);
            GradientDrawable reasonBackground = new GradientDrawable();
            reasonBackground.setColor(Color.parseColor("#FEF2F2"));
            reasonBackground.setCornerRadius(FeatureUi.dp(context, 10));
            reason.setBackground(reasonBackground);
        }

        ((TextView) view.findViewById(R.id.tv_sheet_message)).setText(safe(item.getMessage()).trim());
        View copyTrx = view.findViewById(R.id.btn_sheet_copy_trx);
        // The copy-reference button is hidden when there is nothing to copy, and its click handler
        // is attached only when a reference exists.
        if (parsedReference.isEmpty()) copyTrx.setVisibility(View.GONE);
        else copyTrx.setOnClickListener(v -> copy(context, "Transaction ID", parsedReference));
        view.findViewById(R.id.btn_sheet_copy_msg).setOnClickListener(v -> copy(context, "Payment message", safe(item.getMessage())));
        View sync = view.findViewById(R.id.btn_sheet_sync_history);
        // The sync history shortcut appears only for "pending", "needs_sim" and "failed" items.
        // The sheet is dismissed before the new activity starts.
        if (itemStatus.equals("pending") || itemStatus.equals("needs_sim") || itemStatus.equals("failed")) {
            sync.setVisibility(View.VISIBLE);
            sync.setOnClickListener(v -> {
                sheet.dismiss();
                context.startActivity(new Intent(context, SyncHistoryActivity.class));
            });
        }

        // The sheet content is wrapped in a scroll view so long messages can scroll inside the
        // sheet.
        ScrollView scroll = new ScrollView(context);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        scroll.addView(view);
        sheet.setContentView(scroll);
        // The sheet's container view exists only once the dialog is shown. Its background is then
        // cleared so the inflated layout's own background shows.
        sheet.setOnShowListener(dialog -> {
            View bottom = ((BottomSheetDialog) dialog)
                    .findViewById(com.google.android.material.R.id.design_bottom_sheet);
            if (bottom != null) bottom.setBackgroundColor(Color.TRANSPARENT);
        });
        sheet.show();
    }

    /**
     * Does nothing if the clipboard service is unavailable.
     */
    private void copy(Context context, String label, String value) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText(label, value));
            // From Android 13 (TIRAMISU) the system shows its own confirmation after a copy, so
            // the app's "Copied" message appears only on older versions.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
                UiFeedback.show(context, "Copied");
        }
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    /**
     * Holds the row's views, looked up once when the holder is built, so binding does no view
     * lookups.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView sender;
        TextView status;
        TextView amount;
        TextView reference;
        TextView message;
        TextView sim;
        TextView time;
        TextView avatar;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            sender = itemView.findViewById(R.id.tv_item_sender);
            status = itemView.findViewById(R.id.tv_item_status_badge);
            amount = itemView.findViewById(R.id.tv_item_amount);
            reference = itemView.findViewById(R.id.tv_item_reference);
            message = itemView.findViewById(R.id.tv_item_message);
            sim = itemView.findViewById(R.id.tv_item_sim);
            time = itemView.findViewById(R.id.tv_item_time);
            avatar = itemView.findViewById(R.id.tv_item_avatar);
        }
    }
}
