/*
 * Lists ITSubscription items in a RecyclerView and forwards user actions to an
 * OnSubscriptionChangeListener. setItems replaces the whole list, and updateItem swaps a single
 * entry matched by category. Each bind first clears both switch listeners, then sets each switch's
 * visibility and checked state from the item's channel arrays, then attaches new listeners. Those
 * listeners look up the item by the holder's current adapter position when they fire, so a row
 * that has moved since binding reports the item it shows now.
 */
package eu.dalbetix.sdk.internal.ui.adapter;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import eu.dalbetix.sdk.internal.R;
import eu.dalbetix.sdk.internal.model.ITPSubscription;
import eu.dalbetix.sdk.model.ITSubscription;

import java.util.ArrayList;
import java.util.List;

/**
 * One row per subscription: its category label, an email switch and a push switch. A switch is
 * hidden when its channel array is null (not offered) and checked when the array is non-empty.
 * Toggling a switch or tapping the row is reported to the listener; the adapter does not change the
 * subscription itself.
 */
public class ITPSubscriptionAdapter extends RecyclerView.Adapter<ITPSubscriptionAdapter.ViewHolder> {

    /**
     * Each callback receives the item at the row's current position; subscribe is the switch's new
     * checked state.
     */
    public interface OnSubscriptionChangeListener {
        void onEmailSubscriptionChange(ITSubscription subscription, boolean subscribe);

        void onPushSubscriptionChange(ITSubscription subscription, boolean subscribe);

        void onShowSubscription(ITSubscription subscription);
    }

    /**
     * Adapter-owned copy of the items; positions in this list are the row positions.
     */
    private final List<ITSubscription> mItems = new ArrayList<>();
    /**
     * May stay null, in which case taps and toggles are ignored.
     */
    private OnSubscriptionChangeListener mListener;

    public ITPSubscriptionAdapter() {
    }

    public void setListener(OnSubscriptionChangeListener listener) {
        mListener = listener;
    }

    public void setItems(List<ITSubscription> items) {
        mItems.clear();
        // A null list clears the adapter.
        if (items != null) {
            mItems.addAll(items);
        }
        notifyDataSetChanged();
    }

    /**
     * Replaces the item of the same category and refreshes its row. A subscription whose category
     * is not listed is ignored.
     */
    public void updateItem(ITSubscription subscription) {
        if (subscription == null) {
            return;
        }
        // Linear scan comparing categories with ==; only the first match is replaced, so if two
        // items share a category the later one is never updated.
        for (int i = 0; i < mItems.size(); i++) {
            if (mItems.get(i).category == subscription.category) {
                mItems.set(i, subscription);
                // Rebinds only this row, which sets its switches from the new arrays without
                // reporting a change, because binding clears the listeners first.
                notifyItemChanged(i);
                return;
            }
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.itp_item_subscription, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {
        final ITSubscription subscription = mItems.get(position);

        holder.labelTextView.setText(ITPSubscription.getLabel(holder.itemView.getContext(), subscription));

        // Listeners are removed before setChecked so that binding does not report a change.
        holder.emailSwitch.setOnCheckedChangeListener(null);
        if (subscription.emails == null) {
            holder.emailSwitch.setVisibility(View.GONE);
        } else {
            holder.emailSwitch.setVisibility(View.VISIBLE);
            // For example, an emails array of length 0 shows an unchecked switch that the user can
            // turn on, and length 2 shows it checked.
            holder.emailSwitch.setChecked(subscription.emails.length > 0);
            holder.emailSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // getAdapterPosition returns NO_POSITION (-1) while the row is being removed
                    // or a data set change is pending; getItemAt then returns null and nothing is
                    // reported.
                    final ITSubscription item = getItemAt(holder.getAdapterPosition());
                    if (item != null && mListener != null) {
                        mListener.onEmailSubscriptionChange(item, isChecked);
                    }
                }
            });
        }

        // Same order as for the email switch: the listener is cleared before the state is set.
        holder.pushSwitch.setOnCheckedChangeListener(null);
        if (subscription.push == null) {
            holder.pushSwitch.setVisibility(View.GONE);
        } else {
            holder.pushSwitch.setVisibility(View.VISIBLE);
            holder.pushSwitch.setChecked(subscription.push.length > 0);
            holder.pushSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    final ITSubscription item = getItemAt(holder.getAdapterPosition());
                    if (item != null && mListener != null) {
                        mListener.onPushSubscriptionChange(item, isChecked);
                    }
                }
            });
        }

        // The click listener is replaced on every bind and reads the position when the click
        // happens, not when the row is bound.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final ITSubscription item = getItemAt(holder.getAdapterPosition());
                if (item != null && mListener != null) {
                    mListener.onShowSubscription(item);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    private ITSubscription getItemAt(int position) {
        // The bounds check turns -1, or a stale position past the end of the list, into null.
        return position >= 0 && position < mItems.size() ? mItems.get(position) : null;
    }

    /**
     * Holds the row's three views, found once when the holder is created.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView labelTextView;
        final Switch emailSwitch;
        final Switch pushSwitch;

        ViewHolder(View itemView) {
            super(itemView);
            labelTextView = itemView.findViewById(R.id.itp_subscription_text_label);
            emailSwitch = itemView.findViewById(R.id.itp_subscription_switch_email);
            pushSwitch = itemView.findViewById(R.id.itp_subscription_switch_push);
        }
    }
}
