/*
 * Shows sender items as rows with a name, a description and an on/off switch. setData replaces the
 * rows and redraws them all. Flipping a switch stores the new state on the item, tells the
 * listener, then refreshes that row's description.
 */
package com.sellelio.companion.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.switchmaterial.SwitchMaterial;
import com.sellelio.companion.R;
import com.sellelio.companion.model.SenderItem;

import java.util.ArrayList;
import java.util.List;

public class SenderAdapter extends RecyclerView.Adapter<SenderAdapter.ViewHolder> {
    public interface OnSenderToggleListener {
        void onToggle(SenderItem senderItem, boolean isEnabled);
    }

    /**
     * The adapter owns this list, and setData copies entries into it, so later changes to the
     * caller's list are not seen until setData is called again.
     */
    private final List<SenderItem> list = new ArrayList<SenderItem>();
    private final OnSenderToggleListener listener;

    public SenderAdapter(OnSenderToggleListener listener) {
        this.listener = listener;
    }

    /**
     * Passing null gives an empty list; any other input redraws every row, even when nothing
     * changed.
     */
    public void setData(List<SenderItem> senders) {
        this.list.clear();
        if (senders != null) this.list.addAll(senders);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sender, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        SenderItem item = list.get(position);
        holder.tvName.setText(item.getName());
        holder.tvDesc.setText(item.getDescription());
        
        // Prevent recursive listener loops
        holder.switchSender.setOnCheckedChangeListener(null);
        // The state is set while no listener is attached, so a recycled holder does not report
        // this bind as a user toggle for the item it showed before.
        holder.switchSender.setChecked(item.isEnabled());
        
        // The lambda captures this position's item and holder. The item is updated before the
        // listener runs, so the listener sees the new enabled value already stored.
        holder.switchSender.setOnCheckedChangeListener((buttonView, isChecked) -> {
            item.setEnabled(isChecked);
            if (listener != null) {
                listener.onToggle(item, isChecked);
            }
            // Update desc dynamically
            holder.tvDesc.setText(item.getDescription());
        });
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
        TextView tvName;
        TextView tvDesc;
        SwitchMaterial switchSender;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tv_sender_name);
            tvDesc = itemView.findViewById(R.id.tv_sender_desc);
            switchSender = itemView.findViewById(R.id.switch_sender);
        }
    }
}
