/*
 * Instruction step of a task: it shows text given at creation in a padded TextView built in code,
 * with no layout inflated. Its update always reports success and usesNfc always answers false, so
 * the hosting flow can move past it without any input.
 */
package eu.dalbetix.app.devices.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import eu.dalbetix.sdk.model.ITAction;
import eu.dalbetix.sdk.model.ITTask;

/**
 * Fragment that only shows an instruction text; the step has nothing to fill in.
 */
public class TaskStepInstructionFragment extends TaskStepFragment {

    // Must differ from the keys TaskStepFragment.newInstance writes afterwards.
    private static final String ARG_TEXT = "ARG_TEXT";

    /**
     * The text is kept in the arguments Bundle, so a fragment recreated by the system shows it
     * again.
     */
    public static TaskStepInstructionFragment newInstance(String text) {
        TaskStepInstructionFragment fragment = new TaskStepInstructionFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TEXT, text);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView textView = new TextView(getContext());
        // Converts 16 dp to pixels; e.g. at density 2.0 the padding is 32 px, and the cast drops
        // any fraction.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        textView.setText(getArguments().getString(ARG_TEXT));
        return textView;
    }

    @Override
    public boolean update(ITTask task, ITAction action, boolean validate) {
        // There is nothing to validate or to write into the task or action, so true is returned
        // even when validate is set.
        return true;
    }

    @Override
    public boolean usesNfc() {
        return false;
    }
}
