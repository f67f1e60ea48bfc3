/*
 * Shows a list of devices in a RecyclerView. setDevices replaces the backing list and refreshes.
 * onCreateViewHolder inflates item_device and caches its child views in a ViewHolder, and
 * onBindViewHolder fills those views for one position. The row icon is either a white glyph on a
 * circle tinted with the device's status colour or, when no colour is returned, an accent-tinted
 * glyph with no background. Rows are recycled, so every bind sets the background, tint, padding
 * and texts again rather than relying on what an earlier bind left.
 */
package eu.dalbetix.app.devices.ui.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import eu.dalbetix.app.devices.R;
import eu.dalbetix.app.devices.data.model.Device;
import eu.dalbetix.app.devices.util.ResourceUtils;
import eu.dalbetix.sdk.internal.util.ITPAddressUtils;

import java.util.ArrayList;
import java.util.List;

public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.ViewHolder> {

    /**
     * Owned by the adapter: callers' elements are copied in, so later changes to a caller's list
     * only show after setDevices is called again.
     */
    private List<Device> mDevices = new ArrayList<>();

    /**
     * Copies the given devices into the adapter's own list and redraws every row; an empty list
     * clears the view.
     */
    public void setDevices(List<Device> devices) {
        mDevices.clear();
        mDevices.addAll(devices);
        notifyDataSetChanged();
    }

    /**
     * No range check here: a position outside 0..getItemCount()-1 throws, unlike
     * TaskAdapter.getItem, which returns null.
     */
    public Device getItem(int position) {
        return mDevices.get(position);
    }

    @Override
    public int getItemCount() {
        return mDevices.size();
    }

    @Override
    public DeviceAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device, parent,
                false);
        return new ViewHolder(v);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onBindViewHolder(DeviceAdapter.ViewHolder holder, int position) {
        Context context = holder.itemView.getContext();
        Device device = mDevices.get(position);

        // A result of 0 is treated as no status colour, which selects the plain icon in the else
        // branch.
        int backgroundColor = ResourceUtils.getDeviceStatusColor(context, null, device.status);
        if (backgroundColor != 0) {
            // mutate() gives this row its own drawable state, so the colour filter does not tint
            // other views that share the same resource.
            Drawable backgroundDrawable =
                    ContextCompat.getDrawable(context, R.drawable.itp_bg_icon_white).mutate();
            backgroundDrawable.setColorFilter(backgroundColor, PorterDuff.Mode.MULTIPLY);
            // Circle icon
            int padding = (int) context.getResources().getDimension(
                    R.dimen.icon_padding_circle);
            holder.imageView.setBackgroundDrawable(backgroundDrawable);
            holder.imageView.setColorFilter(ContextCompat.getColor(context, android.R.color.white));
            holder.imageView.setPadding(padding, padding, padding, padding);
        } else {
            // Normal icon
            int padding = (int) context.getResources().getDimension(
                    R.dimen.icon_padding);
            // The background is cleared because a recycled holder may still carry a tinted circle
            // from an earlier bind.
            holder.imageView.setBackgroundResource(0);
            holder.imageView.setColorFilter(ContextCompat.getColor(context, R.color.accent));
            holder.imageView.setPadding(padding, padding, padding, padding);
        }
        // Infracom devices get their own glyph; every other device gets the sensor glyph.
        holder.imageView.setImageResource(device.isInfracom()
                ? R.drawable.ic_infracom : R.drawable.ic_sensor);

        // Falls back to the raw typeName when the device has no resolved type.
        holder.typeTextView.setText(device.type != null
                ? device.type.getLabel() : device.typeName);

        // With a known type, the id is shortened through the type's idPattern; otherwise the full
        // id is shown.
        holder.idTextView.setText(device.type != null
                ? device.type.idPattern.getShortId(device.id) : device.id);

        String address = ITPAddressUtils.formatAddress(device.address, 127);
        // A null or empty formatted address shows the task_empty_address placeholder instead.
        if (TextUtils.isEmpty(address)) {
            holder.addressTextView.setText(R.string.task_empty_address);
        } else {
            holder.addressTextView.setText(address);
        }
    }

    /**
     * Looks up the row's child views once per inflated row, so binds do not repeat findViewById.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView imageView;
        private TextView typeTextView;
        private TextView idTextView;
        private TextView addressTextView;

        public ViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.image_icon);
            typeTextView = itemView.findViewById(R.id.text_type);
            idTextView = itemView.findViewById(R.id.text_id);
            addressTextView = itemView.findViewById(R.id.text_address);
        }
    }
}
