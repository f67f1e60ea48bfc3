/*
 * Asks the user to confirm a new meter index by showing how much was consumed since the last
 * reading and when that reading was taken. newInstance packs the inputs into the fragment
 * arguments, and onCreate unpacks them into fields. onCreateDialog then computes the difference,
 * renders it with the unit label and date, and wires the confirm button back to this fragment. On
 * confirm, the new value is passed to the registered listener.
 */
package eu.dalbetix.sdk.internal.ui.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import eu.dalbetix.sdk.internal.R;
import eu.dalbetix.sdk.internal.model.ITPTags;

public class ITPMeterReadingConfirmDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

    public static final String TAG = "MeterReadingConfirmDialogFragment";

    /**
     * Keys for the argument Bundle written in newInstance and read back in onCreate.
     */
    private static final String ARG_LAST_INDEX_TIMESTAMP = "ARG_LAST_INDEX_TIMESTAMP";
    private static final String ARG_LAST_INDEX_VALUE     = "ARG_LAST_INDEX_VALUE";
    private static final String ARG_NEW_INDEX_VALUE      = "ARG_NEW_INDEX_VALUE";
    private static final String ARG_UNIT_TAG             = "ARG_UNIT_TAG";

    /**
     * These are filled only when arguments exist; otherwise they keep the defaults of zero and
     * null.
     */
    private long mLastIndexTimestamp;
    private double mLastIndexValue;

    private double mNewIndexValue;

    private String mUnitTag;

    /**
     * The listener is held only in this field, not in the arguments, so it must be supplied
     * through setListener. While it is null, confirming does nothing beyond closing the dialog.
     */
    private OnNewIndexConfirmListener mListener;

    public static ITPMeterReadingConfirmDialogFragment newInstance(long lastIndexTimestamp, double lastIndexValue, double newIndexValue, String unitTag) {
        ITPMeterReadingConfirmDialogFragment fragment = new ITPMeterReadingConfirmDialogFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_LAST_INDEX_TIMESTAMP, lastIndexTimestamp);
        args.putDouble(ARG_LAST_INDEX_VALUE, lastIndexValue);
        args.putDouble(ARG_NEW_INDEX_VALUE, newIndexValue);
        args.putString(ARG_UNIT_TAG, unitTag);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(OnNewIndexConfirmListener listener) {
        mListener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mLastIndexTimestamp = getArguments().getLong(ARG_LAST_INDEX_TIMESTAMP);
            mLastIndexValue = getArguments().getDouble(ARG_LAST_INDEX_VALUE);
            mNewIndexValue = getArguments().getDouble(ARG_NEW_INDEX_VALUE);
            // A missing or null unit tag becomes an empty string before it is passed to
            // ITPTags.getShortLabel.
            mUnitTag = getArguments().getString(ARG_UNIT_TAG, "");
        }
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Get the layout inflater
        View view = LayoutInflater.from(getContext()).inflate(R.layout.itp_dialog_confirm_new_index, null);

        TextView consTextView = view.findViewById(R.id.itp_text_cons_value);
        TextView lastDateTextView = view.findViewById(R.id.itp_text_last_date);

        // The consumption is the new index minus the last one. For example, a last index of 1200.5
        // and a new index of 1250 give 49.5, while a new index of 1190 gives -10.5.
        double consValue = mNewIndexValue - mLastIndexValue;

        String unit = ITPTags.getShortLabel(getContext(), mUnitTag);

        consTextView.setText(getString(R.string.meter_reading_confirm_cons_value, consValue, unit));
        // A zero or positive consumption is drawn in the primary color; a negative one, where the
        // new index is below the last, is drawn in red.
        consTextView.setTextColor(ContextCompat.getColor(getContext(), consValue >= 0 ? R.color.primary : R.color.material_red));
        // The timestamp is in milliseconds as DateUtils expects. It is shown with weekday, date
        // without year, and time.
        lastDateTextView.setText(getString(R.string.meter_reading_confirm_since_value, DateUtils.formatDateTime(getContext(), mLastIndexTimestamp, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_TIME)));

        // The cancel button has no listener, so it only dismisses. The confirm button routes to
        // this fragment's onClick.
        return new AlertDialog.Builder(getContext(), R.style.IntentTheme_Dialog_Alert)
            // Add action buttons
            .setView(view)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.meter_reading_confirm, this)
            .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (mListener != null) {
            // Only the positive button reports the value; other button codes are ignored.
            if (which == DialogInterface.BUTTON_POSITIVE) {
                mListener.onNewIndexConfirmed(mNewIndexValue);
            }
        }
    }

    public interface OnNewIndexConfirmListener {

        public void onNewIndexConfirmed(double newIndexValue);
    }
}
