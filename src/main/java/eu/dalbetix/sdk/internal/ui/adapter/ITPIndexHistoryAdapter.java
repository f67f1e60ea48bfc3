/*
 * Binds a list of meter indices to RecyclerView rows. setIndexes copies the given list into the
 * adapter, and setUser stores the user whose domain is compared with each index's sponsor; each
 * call refreshes all rows. onBindViewHolder builds each row from its index: a localized date with
 * year and time, the energy label, one line per non-null value with its unit, and two markers for
 * sync and edit state.
 */
package eu.dalbetix.sdk.internal.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import eu.dalbetix.sdk.internal.R;
import eu.dalbetix.sdk.internal.model.ITPEnergy;
import eu.dalbetix.sdk.internal.model.ITPIndex;
import eu.dalbetix.sdk.internal.model.ITPTags;
import eu.dalbetix.sdk.model.ITUser;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the index history: date and time, energy, each value with its label, a "waiting for
 * sync" marker for local indices and an edit marker for indices the user may edit.
 */
public class ITPIndexHistoryAdapter extends RecyclerView.Adapter<ITPIndexHistoryAdapter.ViewHolder> {

    /**
     * Values show at most three decimals; for example 12.34567 is shown as 12.346, with the
     * locale's grouping and decimal separator.
     */
    private static final int MAX_FRACTION_DIGITS = 3;

    /**
     * Adapter-owned copy of the indices; never null, and empty until setIndexes is called.
     */
    private final List<ITPIndex> mIndexes;
    /**
     * Null until setUser is called; while it is null, only indices without a sponsor count as
     * editable.
     */
    private ITUser mUser;

    public ITPIndexHistoryAdapter() {
        mIndexes = new ArrayList<>();
    }

    /**
     * The user's domain decides which sponsored indices are shown as editable.
     */
    public void setUser(ITUser user) {
        mUser = user;
        notifyDataSetChanged();
    }

    public void clearIndexes() {
        // Leaves an empty list, so getItemCount returns 0 after the refresh.
        mIndexes.clear();
        notifyDataSetChanged();
    }

    /**
     * The list is copied, in the same order, so positions match the caller's list.
     */
    public void setIndexes(List<ITPIndex> indexes) {
        mIndexes.clear();
        // A null list is treated as empty rather than failing.
        if (indexes != null) {
            mIndexes.addAll(indexes);
        }
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.itp_item_index, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ITPIndex index = mIndexes.get(position);
        Context context = holder.itemView.getContext();

        // The timestamp is passed directly to formatDateTime, which reads it as milliseconds since
        // the epoch.
        holder.mDateTextView.setText(DateUtils.formatDateTime(context, index.timestamp,
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME));
        holder.mEnergyTextView.setText(ITPEnergy.getLabelResId(index.energy));

        // One unit label, taken from the energy's unit tag, is appended to every value line of the
        // row.
        String unit = ITPTags.getShortLabel(context, ITPEnergy.getUnitTag(index.energy));
        // A new NumberFormat is created on each bind and uses the default locale.
        NumberFormat numberFormat = NumberFormat.getNumberInstance();
        numberFormat.setMaximumFractionDigits(MAX_FRACTION_DIGITS);
        List<String> lines = new ArrayList<>();
        if (index.values != null) {
            // Values follow the energy's key order; keys the energy does not list come last.
            List<String> keys = ITPEnergy.getEditableEnergyActivityKeys(index.energy);
            // Appending the remaining keys makes every key in the map appear exactly once; the
            // map's iteration order decides the order of these extra keys.
            for (String key : index.values.keySet()) {
                if (!keys.contains(key)) {
                    keys.add(key);
                }
            }
            for (String key : keys) {
                Number value = index.values.get(key);
                // Keys with a null value, including listed keys that are absent from the map,
                // produce no line, so a row's values text can be empty.
                if (value != null) {
                    // Each line comes from the itp_index_value string, whose three arguments are
                    // the activity label, the formatted number and the unit.
                    lines.add(context.getString(R.string.itp_index_value,
                            context.getString(ITPEnergy.getActivityLabelResId(key)),
                            numberFormat.format(value.doubleValue()), unit));
                }
            }
        }
        holder.mValuesTextView.setText(TextUtils.join("\n", lines));

        // The marker is shown only when the index reports needSync; GONE frees its space
        // otherwise.
        holder.mSyncTextView.setVisibility(index.needSync() ? View.VISIBLE : View.GONE);
        // INVISIBLE rather than GONE keeps the edit marker's space, so rows keep the same layout
        // whether or not they are editable.
        holder.mEditableImageView.setVisibility(isEditable(index) ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public int getItemCount() {
        return mIndexes.size();
    }

    /**
     * Same rule as the history screen: no sponsor, or the sponsor is the user's domain.
     */
    private boolean isEditable(ITPIndex index) {
        // A null or empty sponsor makes the index editable for anyone; otherwise a user must be
        // set and their domain must equal the sponsor exactly.
        return TextUtils.isEmpty(index.sponsor)
                || mUser != null && TextUtils.equals(mUser.domain, index.sponsor);
    }

    /**
     * Looks up the row's five views once when the row is inflated, so binding makes no
     * findViewById calls.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView mDateTextView;
        final TextView mEnergyTextView;
        final TextView mValuesTextView;
        final TextView mSyncTextView;
        final View mEditableImageView;

        ViewHolder(View itemView) {
            super(itemView);
            mDateTextView = itemView.findViewById(R.id.itp_text_index_date);
            mEnergyTextView = itemView.findViewById(R.id.itp_text_index_energy);
            mValuesTextView = itemView.findViewById(R.id.itp_text_index_values);
            mSyncTextView = itemView.findViewById(R.id.itp_text_index_sync);
            mEditableImageView = itemView.findViewById(R.id.itp_image_index_editable);
        }
    }
}
