/*
 * Shows a pick-one dialog over a list of activities passed in as fragment arguments, along with
 * two lists of activity ids: one marks activities as required and the other marks them as
 * assigned. onCreateDialog copies the list, writes both flags into each activity's custom values,
 * sorts the required ones first and then by label, and puts a placeholder entry on top for unusing
 * the output. The comparator and the adapter read those flags back. A tapped row is handed to the
 * listener set through setOnActivitySelectedListener.
 */
package eu.dalbetix.app.devices.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import eu.dalbetix.app.devices.R;
import eu.dalbetix.sdk.model.ITActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A generic {@link DialogFragment} to pick activities from a list of available activities. Required activities are listed first and
 * prefixed with "* "; the required ones that are not assigned yet are colored red on the list.
 */
public class ActivitiesDialogFragment extends DialogFragment {

    /**
     * Interface definition for a callback to be invoked when an activity is selected.
     */
    public interface OnActivitySelectedListener {
        void onActivitySelected(ITActivity activity);
    }

    /**
     * Argument keys: newInstance writes them and onCreateDialog reads them, so both must use the
     * same constants.
     */
    private static final String ARG_ALL_ACTIVITIES = "ARG_ALL_ACTIVITIES";
    private static final String ARG_ASSIGNED_ACTIVITIES = "ARG_ASSIGNED_ACTIVITIES";
    private static final String ARG_REQUIRED_ACTIVITIES = "ARG_REQUIRED_ACTIVITIES";

    /**
     * Keys of the two boolean flags that onCreateDialog stores in each activity's custom values.
     * isActivityAssigned and isActivityRequired read them back, so both flags count as false when
     * custom is null.
     */
    private static final String PROPERTY_ACTIVITY_ASSIGNED = "ActivitiesDialogFragment_ActivityAssigned";
    private static final String PROPERTY_ACTIVITY_REQUIRED = "ActivitiesDialogFragment_ActivityRequired";

    private static final Comparator<ITActivity> COMPARATOR = new Comparator<ITActivity>() {
        @Override
        public int compare(ITActivity lhs, ITActivity rhs) {
            // Required activities map to 0 and the others to 1, so the difference is negative when
            // only lhs is required. For example, required "Valve" against optional "Alarm" gives 0
            // - 1 = -1, and "Valve" sorts first.
            int compare = (isActivityRequired(lhs) ? 0 : 1) - (isActivityRequired(rhs) ? 0 : 1);
            if (compare == 0) {
                // Within the same group, labels compare without regard to case, so "alarm" comes
                // before "Pump". A null activity or label counts as the empty string and sorts
                // ahead of any non-empty label.
                compare = getActivityLabel(lhs).compareToIgnoreCase(getActivityLabel(rhs));
            }

            return compare;
        }
    };

    /**
     * The listener notified when an activity is selected.
     */
    private OnActivitySelectedListener mListener;

    /**
     * Stores the full activity list and the id lists of required and assigned activities as
     * arguments. Any of these lists may be null, and onCreateDialog then treats it as empty.
     */
    public static ActivitiesDialogFragment newInstance(ArrayList<ITActivity> allActivities, ArrayList<String> requiredActivities,
                                                       ArrayList<String> assignedActivities) {
        ActivitiesDialogFragment fragment = new ActivitiesDialogFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_ALL_ACTIVITIES, allActivities);
        args.putStringArrayList(ARG_ASSIGNED_ACTIVITIES, assignedActivities);
        args.putStringArrayList(ARG_REQUIRED_ACTIVITIES, requiredActivities);
        fragment.setArguments(args);
        return fragment;
    }

    private static String getActivityLabel(ITActivity activity) {
        // Falls back to "" so the comparator and the adapter never call methods on a null label.
        return activity == null || activity.label == null ? "" : activity.label;
    }

    private static boolean isActivityAssigned(ITActivity activity) {
        return activity.custom != null && activity.custom.getBoolean(PROPERTY_ACTIVITY_ASSIGNED);
    }

    private static boolean isActivityRequired(ITActivity activity) {
        return activity.custom != null && activity.custom.getBoolean(PROPERTY_ACTIVITY_REQUIRED);
    }

    /**
     * Set {@link #mListener}
     */
    public void setOnActivitySelectedListener(OnActivitySelectedListener listener) {
        mListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        List<ITActivity> fullActivityList = null;
        List<String> assignedActivities = null;
        List<String> requiredActivities = null;

        // Without arguments, all three lists stay null and the dialog shows only the placeholder
        // entry.
        if (getArguments() != null) {
            fullActivityList = getArguments().getParcelableArrayList(ARG_ALL_ACTIVITIES);
            assignedActivities = getArguments().getStringArrayList(ARG_ASSIGNED_ACTIVITIES);
            requiredActivities = getArguments().getStringArrayList(ARG_REQUIRED_ACTIVITIES);
        }

        // A copy, so the placeholder added below never lands in the arguments' own list.
        final List<ITActivity> activities = fullActivityList != null ? new ArrayList<>(fullActivityList) : new ArrayList<ITActivity>();
        List<String> assignedKeys = assignedActivities != null ? assignedActivities : new ArrayList<String>();
        List<String> requiredKeys = requiredActivities != null ? requiredActivities : new ArrayList<String>();

        // Set assigned and required properties
        for (ITActivity activity : activities) {
            // An activity without custom values gets no flags, so it sorts and renders as neither
            // required nor assigned. Ids are matched with List.contains, so an activity id must
            // equal a list entry exactly. Flags are rewritten each time the dialog is built.
            if (activity.custom != null) {
                activity.custom.putBoolean(PROPERTY_ACTIVITY_ASSIGNED, assignedKeys.contains(activity.id));
                activity.custom.putBoolean(PROPERTY_ACTIVITY_REQUIRED, requiredKeys.contains(activity.id));
            }
        }

        // Sort
        Collections.sort(activities, COMPARATOR);

        // Add a first entry to unuse the output
        ITActivity fakeActivity = new ITActivity();
        // The placeholder is inserted after sorting, so it always stays at index 0. Only its label
        // is set here, and its selection reaches the listener like any other entry.
        fakeActivity.label = getString(R.string.task_action_install_unuse_output);
        activities.add(0, fakeActivity);

        // The adapter and the click handler share the same activities list, so the row index which
        // maps directly to the entry shown, with 0 being the placeholder. The listener is not kept
        // in the arguments, so a recreated fragment ignores taps until one is set again.
        return new AlertDialog.Builder(getActivity())
                .setAdapter(new ActivityAdapter(getContext(), activities),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (mListener != null) {
                                    mListener.onActivitySelected(activities.get(which));
                                }
                            }
                        })
                .create();
    }

    private static class ActivityAdapter extends ArrayAdapter<ITActivity> {
        public ActivityAdapter(Context context, List<ITActivity> activities) {
            // Uses the platform one-line layout, whose TextView has the id text1 that getView
            // looks up.
            super(context, android.R.layout.simple_list_item_1, activities);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ITActivity activity = getItem(position);

            // Set the data
            String label = getActivityLabel(activity);
            int textColor = getActivityColor(activity);

            // Reuse the view
            View view = super.getView(position, convertView, parent);

            // Set label
            TextView activityTextView = view.findViewById(android.R.id.text1);
            activityTextView.setText(label);
            activityTextView.setTextColor(textColor);

            return view;
        }

        private String getActivityLabel(ITActivity activity) {
            // Qualified with the outer class name because an unqualified call would resolve to
            // this method of the same signature and recurse. Required rows get a "* " prefix, so
            // "Pump" becomes "* Pump".
            return (isActivityRequired(activity) ? "* " : "") + ActivitiesDialogFragment.getActivityLabel(activity);
        }

        private int getActivityColor(ITActivity activity) {
            // Red marks an activity that is required but not yet assigned. Rows that are required
            // and assigned, and optional rows, use the regular light-theme text color.
            return ContextCompat.getColor(getContext(), isActivityRequired(activity) && !isActivityAssigned(activity)
                    ? R.color.material_red : android.R.color.primary_text_light);
        }
    }
}
