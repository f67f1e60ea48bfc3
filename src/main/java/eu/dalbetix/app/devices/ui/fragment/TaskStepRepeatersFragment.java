/*
 * Shows the repeaters of the current action as editable rows and writes them back into the action.
 * Each row is built by addRepeater, either from a payload entry or from the add button, and holds
 * a floor field, an id field and a remove button, all routed to one click handler. The floor can
 * only be changed through a tag dialog, whose choice is matched back to its row by an integer tag.
 * update then replaces the payload's repeater list with one entry per row, in on-screen order.
 */
package eu.dalbetix.app.devices.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import eu.dalbetix.app.devices.R;
import eu.dalbetix.sdk.internal.model.ITPTags;
import eu.dalbetix.sdk.internal.util.ITPUiUtils;
import eu.dalbetix.sdk.model.ITAction;
import eu.dalbetix.sdk.model.ITTag;
import eu.dalbetix.sdk.model.ITTask;

import java.util.Locale;

/**
 * Fragment to add repeaters.
 */
public class TaskStepRepeatersFragment extends TaskStepFragment implements View.OnClickListener {
    /**
     * Container whose direct children are the repeater rows; update and fieldsAreValid walk these
     * children by index.
     */
    private ViewGroup mRepeatersView;
    private int mAddedRows;

    public static TaskStepRepeatersFragment newInstance() {
        return new TaskStepRepeatersFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_task_step_repeaters, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mRepeatersView = view.findViewById(R.id.layout_repeaters);

        // Rows are rebuilt from the payload each time the view is created, so the repeaters list
        // must be non-null; an empty list starts with no rows.
        for (ITAction.Payload.Repeater repeater : getAction().payload.repeaters) {
            addRepeater(repeater);
        }

        final Button addButton = view.findViewById(R.id.button_add);
        addButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_add:
                addRepeater(new ITAction.Payload.Repeater());
                break;
            case R.id.edit_floor:
                // The view's plain tag is the row number set in addRepeater, not the floor key.
                showFloorDialog(view.getTag());
                break;
            case R.id.button_remove:
                // The button's parent is taken to be the whole row, so the remove button must sit
                // directly in the row's root layout.
                removeRepeater((View) view.getParent());
        }
    }

    private void addRepeater(ITAction.Payload.Repeater repeater) {
        final View repeaterView = LayoutInflater.from(getContext()).inflate(R.layout.item_repeater, mRepeatersView, false);

        final EditText floorEditText = repeaterView.findViewById(R.id.edit_floor);
        // The plain tag numbers the rows in order of addition, so it stays unique after removals.
        // It is handed to the floor dialog and used to find this field again with findViewWithTag.
        floorEditText.setTag(mAddedRows++);
        // The keyed tag carries the floor key that update saves, while the text only shows its
        // short label.
        floorEditText.setTag(R.id.tag_repeater_floor, repeater.floor);
        floorEditText.setText(ITPTags.getShortLabel(getContext(), repeater.floor));
        floorEditText.setOnClickListener(this);

        final EditText idEditText = repeaterView.findViewById(R.id.edit_id);
        idEditText.setText(repeater.id);

        final ImageButton removeButton = repeaterView.findViewById(R.id.button_remove);
        removeButton.setOnClickListener(this);

        mRepeatersView.addView(repeaterView);
    }

    private void removeRepeater(View repeaterView) {
        mRepeatersView.removeView(repeaterView);
    }

    private void showFloorDialog(final Object tag) {
        ITPUiUtils.hideKeyboard(getActivity());

        final TagsDialogFragment dialog = TagsDialogFragment.newInstance("level");
        dialog.setOnTagSelectedListener(new TagsDialogFragment.OnTagSelectedListener() {
            @Override
            public void onTagSelected(ITTag floor) {
                onFloorSelected(floor, tag);
            }
        });

        dialog.show(getFragmentManager(), null);
    }

    private void onFloorSelected(ITTag tag, Object value) {
        // findViewWithTag compares tags with equals, so the boxed row number still matches; if the
        // row was removed while the dialog was open, the result is null and the choice is dropped.
        final EditText floorEditText = mRepeatersView.findViewWithTag(value);

        if (floorEditText != null) {
            floorEditText.setTag(R.id.tag_repeater_floor, tag.key);
            floorEditText.setText(tag.getLabel(Locale.getDefault().getLanguage()));
        }
    }

    @Override
    public boolean update(ITTask task, ITAction action, boolean validate) {
        if (validate && !fieldsAreValid()) {
            return false;
        }

        // Clearing first makes the payload mirror the rows exactly: with rows A, B and C where B
        // was removed, the list becomes A then C.
        action.payload.repeaters.clear();

        for (int i = 0; i < mRepeatersView.getChildCount(); i++) {
            final View repeaterView = mRepeatersView.getChildAt(i);
            final EditText idEditText = repeaterView.findViewById(R.id.edit_id);
            final EditText floorEditText = repeaterView.findViewById(R.id.edit_floor);

            final ITAction.Payload.Repeater repeater = new ITAction.Payload.Repeater();
            repeater.id = idEditText.getText().toString();
            // The floor key comes from the keyed tag rather than from the shown label.
            repeater.floor = (String) floorEditText.getTag(R.id.tag_repeater_floor);

            action.payload.repeaters.add(repeater);
        }

        return true;
    }

    @Override
    public boolean usesNfc() {
        return false;
    }

    private boolean fieldsAreValid() {
        // Checks every row without stopping at the first failure, so each empty floor gets its own
        // error; the id field is not checked.
        boolean valid = true;

        for (int i = 0; i < mRepeatersView.getChildCount(); i++) {
            final View repeaterView = mRepeatersView.getChildAt(i);
            final EditText floorEditText = repeaterView.findViewById(R.id.edit_floor);

            if (TextUtils.isEmpty(floorEditText.getText().toString())) {
                final TextInputLayout inputLayout = repeaterView.findViewById(R.id.layout_floor);
                inputLayout.setError(getText(R.string.required_field));
                valid = false;
            }
        }

        return valid;
    }
}
