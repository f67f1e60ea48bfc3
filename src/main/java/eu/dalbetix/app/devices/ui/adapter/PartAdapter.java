/*
 * Feeds a RecyclerView with part rows, inflated from the item_asset layout that EquipmentAdapter
 * also uses. setParts replaces the adapter's own list and redraws every row. Each bind collects
 * the part's occupants' full names and builds a two-line subtitle under the label.
 */
package eu.dalbetix.app.devices.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import eu.dalbetix.app.devices.R;
import eu.dalbetix.sdk.internal.util.ITPTextUtils;
import eu.dalbetix.sdk.model.ITPart;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists parts: the label, then the door and external reference, then the occupants' full names.
 */
public class PartAdapter extends RecyclerView.Adapter<PartAdapter.ViewHolder> {

    /**
     * Never null, so the list is empty until the first setParts call.
     */
    private List<ITPart> mParts = new ArrayList<>();

    /**
     * Copies the given list, so the caller may clear and refill its own list before calling this
     * again.
     */
    public void setParts(List<ITPart> parts) {
        mParts.clear();
        mParts.addAll(parts);
        // Rebinds every visible row, since no per-item change is tracked.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mParts.size();
    }

    @Override
    public PartAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_asset, parent,
                false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(PartAdapter.ViewHolder holder, int position) {
        ITPart part = mParts.get(position);

        // part.users must not be null; with no users the array is empty.
        String[] names = new String[part.users.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = part.users.get(i).getFullName();
        }

        holder.titleTextView.setText(part.label);
        // Line one joins door and external reference with " - ", and line two joins the full names
        // with ", ".
        holder.subtitleTextView.setText(ITPTextUtils.join("\n",
                ITPTextUtils.join(" - ", part.door, part.externalRef),
                ITPTextUtils.join(", ", names)));
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        private TextView titleTextView;
        private TextView subtitleTextView;

        public ViewHolder(View itemView) {
            super(itemView);
            titleTextView = itemView.findViewById(R.id.text_title);
            subtitleTextView = itemView.findViewById(R.id.text_subtitle);
        }
    }
}
