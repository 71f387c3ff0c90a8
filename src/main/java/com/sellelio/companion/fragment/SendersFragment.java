/*
 * Lists the sender names stored in PrefManager, each with an on/off toggle, together with a count
 * of active senders. A refresh button fetches the sender list through ApiClient and a dialog adds
 * custom senders. Each change is written to PrefManager first, and the list or the count is then
 * rebuilt from it. Toggling updates the item's description and the active count in place, without
 * rebuilding the list.
 */
package com.sellelio.companion.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputLayout;
import com.sellelio.companion.R;
import com.sellelio.companion.adapter.SenderAdapter;
import com.sellelio.companion.model.SenderItem;
import com.sellelio.companion.network.ApiClient;
import com.sellelio.companion.util.PrefManager;
import com.sellelio.companion.util.UiFeedback;

import java.util.ArrayList;
import java.util.List;

public class SendersFragment extends Fragment {

    private PrefManager prefManager;
    private RecyclerView rvSenders;
    private SenderAdapter adapter;
    private View layoutEmpty;
    private TextView tvSendersCount;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_senders, container, false);
        prefManager = new PrefManager(requireContext());
        rvSenders = view.findViewById(R.id.rv_senders);
        layoutEmpty = view.findViewById(R.id.layout_senders_empty);
        tvSendersCount = view.findViewById(R.id.tv_senders_count);
        ImageButton btnRefresh = view.findViewById(R.id.btn_refresh_senders);

        rvSenders.setLayoutManager(new LinearLayoutManager(requireContext()));
        // Toggle callback: saves the new state, changes the description on the SenderItem and
        // recounts. It does not call setData, so the list is not rebuilt.
        adapter = new SenderAdapter((sender, enabled) -> {
            prefManager.setSenderActive(sender.getName(), enabled);
            sender.setDescription(senderDescription(enabled));
            updateActiveCount();
        });
        rvSenders.setAdapter(adapter);

        btnRefresh.setOnClickListener(v -> {
            // Disabled while the fetch runs so requests do not overlap. Both callbacks enable it
            // again.
            btnRefresh.setEnabled(false);
            ApiClient.getInstance(requireContext()).fetchSenders(new ApiClient.ApiCallback<List<String>>() {
                @Override
                public void onSuccess(List<String> senders) {
                    btnRefresh.setEnabled(true);
                    // The fetched list is saved even if the view is gone. The list and message are
                    // refreshed only while the fragment still has a view.
                    prefManager.setAvailableSenders(senders);
                    if (isAdded() && getView() != null) {
                        loadSenders();
                        UiFeedback.show(requireContext(),
                                "Senders updated. Your added senders and on/off choices were kept.");
                    }
                }

                @Override
                public void onError(String message) {
                    btnRefresh.setEnabled(true);
                    // Errors are shown only while the fragment is resumed and visible.
                    if (isAdded() && isResumed() && !isHidden()) {
                        UiFeedback.show(requireContext(), message);
                    }
                }
            });
        });

        view.findViewById(R.id.btn_add_sender).setOnClickListener(v -> showAddSender());

        loadSenders();
        return view;
    }

    private void loadSenders() {
        List<SenderItem> senders = new ArrayList<>();
        // Items follow the order of getAvailableSenders. showAddSender relies on this order to
        // scroll to the new entry.
        for (String name : prefManager.getAvailableSenders()) {
            boolean enabled = prefManager.isSenderActive(name);
            senders.add(new SenderItem(name, senderDescription(enabled), enabled));
        }
        adapter.setData(senders);
        // The toggle between the empty layout and the list is skipped when the layout has no empty
        // view.
        if (layoutEmpty != null) {
            layoutEmpty.setVisibility(senders.isEmpty() ? View.VISIBLE : View.GONE);
            rvSenders.setVisibility(senders.isEmpty() ? View.GONE : View.VISIBLE);
        }
        updateActiveCount();
    }

    private void updateActiveCount() {
        if (tvSendersCount == null) return;
        int active = 0;
        // Recounted from preferences over all available senders. For example, 5 senders with 3
        // active show "3 active".
        for (String name : prefManager.getAvailableSenders()) {
            if (prefManager.isSenderActive(name)) active++;
        }
        tvSendersCount.setText(active + " active");
    }

    private String senderDescription(boolean enabled) {
        return enabled
                ? getString(R.string.sender_enabled_description)
                : getString(R.string.sender_disabled_description);
    }

    private void showAddSender() {
        // Inflated with a null parent because the dialog builder attaches the view.
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_add_sender, null);
        TextInputLayout senderInput = dialogView.findViewById(R.id.sender_name_input);

        AlertDialog dialog = new MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.sender_add)
                .setView(dialogView)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.sender_add_confirm, null)
                .create();

        // Positive button is wired after show so invalid input keeps the dialog open
        dialog.setOnShowListener(d -> {
            senderInput.getEditText().requestFocus();
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                String sender = senderInput.getEditText().getText().toString().trim();
                // Blank input, after trimming, shows an error, and returning here keeps the dialog
                // open.
                if (sender.isEmpty()) {
                    senderInput.setError(getString(R.string.sender_name_required));
                    return;
                }
                // addCustomSender returns false for a name it rejects, which is shown as the
                // duplicate error.
                if (!prefManager.addCustomSender(sender)) {
                    senderInput.setError(getString(R.string.sender_name_duplicate));
                    return;
                }
                loadSenders();
                // Scrolls to the new sender's index in the rebuilt list, which matches the adapter
                // position because loadSenders keeps the same order.
                rvSenders.scrollToPosition(prefManager.getAvailableSenders().indexOf(sender));
                dialog.dismiss();
            });
        });
        // Set before show so the keyboard opens together with the dialog.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        dialog.show();
    }
}
