/*
 * Feeds a RecyclerView with equipment rows. Each row is inflated from the item_asset layout, which
 * PartAdapter also uses, and ViewHolder keeps its title and subtitle views. The adapter owns its
 * list, and setEquipments replaces it as a whole and redraws.
 */
package eu.dalbetix.app.devices.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import eu.dalbetix.app.devices.R;
import eu.dalbetix.sdk.internal.util.ITPTextUtils;
import eu.dalbetix.sdk.model.ITEquipment;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists equipments: the label, then the brand and model, serial number and external reference.
 */
public class EquipmentAdapter extends RecyclerView.Adapter<EquipmentAdapter.ViewHolder> {

    /**
     * Never null, so getItemCount is 0 before the first setEquipments call.
     */
    private List<ITEquipment> mEquipments = new ArrayList<>();

    /**
     * Copies the given list, so the caller may clear and refill its own list before calling this
     * again.
     */
    public void setEquipments(List<ITEquipment> equipments) {
        mEquipments.clear();
        mEquipments.addAll(equipments);
        // No per-item changes are tracked, so every visible row is rebound.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mEquipments.size();
    }

    @Override
    public EquipmentAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_asset, parent,
                false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(EquipmentAdapter.ViewHolder holder, int position) {
        ITEquipment equipment = mEquipments.get(position);

        holder.titleTextView.setText(equipment.label);
        // The two joins nest: brand and model are joined by a space first, then that text, the
        // serial number and the external reference are joined by " - ".
        holder.subtitleTextView.setText(ITPTextUtils.join(" - ",
                ITPTextUtils.join(" ", equipment.brand, equipment.model),
                equipment.serialNumber, equipment.externalRef));
    }

    /**
     * Holds the two text views found once per inflated row, so binding does not search the view
     * tree again.
     */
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
