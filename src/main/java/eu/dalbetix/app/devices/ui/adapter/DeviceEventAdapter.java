/*
 * Lists device events in a RecyclerView. setEvents copies the given events in and refreshes.
 * onBindViewHolder shows each event's label and relative date, plus either a red warning icon for
 * a critical event or the event's count in the same slot.
 */
package eu.dalbetix.app.devices.ui.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import eu.dalbetix.app.devices.R;
import eu.dalbetix.app.devices.data.model.DeviceEvent;
import eu.dalbetix.app.devices.util.ResourceUtils;

import java.util.ArrayList;
import java.util.List;

public class DeviceEventAdapter extends RecyclerView.Adapter<DeviceEventAdapter.ViewHolder> {

    /**
     * Backing list owned by the adapter, replaced wholesale by setEvents.
     */
    private List<DeviceEvent> mEvents = new ArrayList<>();

    public void setEvents(List<DeviceEvent> events) {
        mEvents.clear();
        mEvents.addAll(events);
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device_event, parent,
                false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        DeviceEvent event = mEvents.get(position);
        Context context = holder.itemView.getContext();

        // Critical events hide the count and show the icon, and other events do the reverse.
        // INVISIBLE rather than GONE keeps the hidden view's space in the layout, and both
        // branches set both views because holders are recycled.
        if (event.critical) {
            holder.countTextView.setVisibility(View.INVISIBLE);
            holder.imageView.setVisibility(View.VISIBLE);
            // mutate() keeps the red tint on this view's background from spreading to other views
            // that share the drawable.
            holder.imageView.getBackground().mutate().setColorFilter(
                    ContextCompat.getColor(context, R.color.material_red), PorterDuff.Mode.MULTIPLY);
            holder.imageView.setImageResource(R.drawable.ic_event_warning);
        } else {
            holder.imageView.setVisibility(View.INVISIBLE);
            holder.countTextView.setVisibility(View.VISIBLE);
            holder.countTextView.setText(String.valueOf(event.count));
        }
        // The title comes from the event type through ResourceUtils rather than being stored on
        // the event.
        holder.titleTextView.setText(ResourceUtils.getDeviceEventLabel(context, event.type));
        // For events less than a day old this gives a relative time with seconds as the smallest
        // unit; older events show a date and time instead. Flags 0 uses default formatting.
        holder.dateTextView.setText(DateUtils.getRelativeDateTimeString(context, event.date,
                DateUtils.SECOND_IN_MILLIS, DateUtils.DAY_IN_MILLIS, 0));
    }

    @Override
    public int getItemCount() {
        return mEvents.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        private TextView countTextView;
        private ImageView imageView;
        private TextView titleTextView;
        private TextView dateTextView;

        public ViewHolder(View itemView) {
            super(itemView);
            countTextView = itemView.findViewById(R.id.text_count);
            imageView = itemView.findViewById(R.id.image_icon);
            titleTextView = itemView.findViewById(R.id.text_title);
            dateTextView = itemView.findViewById(R.id.text_date);
        }
    }
}
