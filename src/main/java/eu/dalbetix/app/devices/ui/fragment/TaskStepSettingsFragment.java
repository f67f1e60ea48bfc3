/*
 * Builds a form of numeric settings for each device output that an earlier install-device action
 * in the task bound to an activity, and writes the typed values back into this action's settings.
 * onViewCreated decides from the bindings whether any output has settings. onActivityCreated then
 * fetches the activity list and builds the form in its callback, so the form appears only after
 * that request returns. Each field's layout is tagged with its output and setting key and kept in
 * mInputLayouts, which update and fieldsAreValid both walk.
 */
package eu.dalbetix.app.devices.ui.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import eu.dalbetix.app.devices.R;
import eu.dalbetix.app.devices.data.model.ActionTemplate;
import eu.dalbetix.app.devices.util.di.Injector;
import eu.dalbetix.sdk.api.ITActivityApi;
import eu.dalbetix.sdk.api.ITApiCallback;
import eu.dalbetix.sdk.model.ITAction;
import eu.dalbetix.sdk.model.ITActivity;
import eu.dalbetix.sdk.model.ITActivityList;
import eu.dalbetix.sdk.model.ITTask;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import javax.inject.Inject;

public class TaskStepSettingsFragment extends TaskStepFragment {

	@Inject
	ITActivityApi mActivityApi;

	private ViewGroup mSettingsView;
	/**
	 * Filled only when the form is built, so until the activity request returns, update and
	 * validation see no fields and write nothing.
	 */
	private List<TextInputLayout> mInputLayouts;
	/**
	 * Starts empty, so if the activity request fails, titles show the raw activity id.
	 */
	private List<ITActivity> mActivities;
	private DecimalFormat mDecimalFormat;
	private boolean mHasSettings;

	public static TaskStepSettingsFragment newInstance() {
		return new TaskStepSettingsFragment();
	}

	public TaskStepSettingsFragment() {
		mInputLayouts = new ArrayList<>();
		mHasSettings = false;
		mActivities = new ArrayList<>();
		// Up to five decimals with a dot separator and no grouping, matching what
		// Double.parseDouble reads back in update: 2.5 shows as "2.5", 3.0 as "3" and 1.234567 as
		// "1.23457".
		mDecimalFormat = new DecimalFormat("#.#####", DecimalFormatSymbols.getInstance(Locale.US));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Injector.inject(this);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_task_step_settings, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		final TextView headerTextView = view.findViewById(R.id.text_header);
		mSettingsView = view.findViewById(R.id.layout_form);

        // Stops at the first output that has both a real activity and non-empty settings; the text
        // "null" counts as no activity, as in shouldCreateSettingsFormForOutputAndActivity.
        for (Map.Entry<String, String> binding : getBindings().entrySet()) {
            final String output = binding.getKey();
            final String activity = binding.getValue();

            if (!TextUtils.isEmpty(activity) && !activity.equals("null") && hasSettingsForOutput(output)) {
                mHasSettings = true;
                break;
            }
        }

		if (mHasSettings) {
			headerTextView.setText(R.string.task_action_settings_title);
		} else {
			headerTextView.setText(R.string.task_action_settings_title_empty);
		}
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (mHasSettings) {
			// No request is made when nothing has settings, so the form stays empty and only the
			// empty-state header shows.
			mActivityApi.get(new ITApiCallback<ITActivityList>() {
				@Override
				public void onSuccess(ITActivityList result) {
					// The response can arrive after the fragment is detached, when its views and
					// resources are no longer usable, so the form is built only while it is added.
					if (isAdded()) {
						mActivities = result.activities;
						createSettingsForm();
					}
				}

				@Override
				public void onFailure(int httpCode, @NonNull String message, @NonNull String errorBody) {
					// A failed request still builds the form; the titles then fall back to
					// activity ids.
					if (isAdded()){
                        createSettingsForm();
                    }
				}
			});
		}
	}

	private void createSettingsForm() {
		// The TreeSet orders outputs by string comparison, so the form order is stable but not
		// numeric: "out10" comes before "out2".
		final TreeSet<String> sortedOutputs = new TreeSet<>(getBindings().keySet());

		for (String output : sortedOutputs) {
			final String activity = getBindings().get(output);

			if (shouldCreateSettingsFormForOutputAndActivity(output, activity)) {
				final View view = LayoutInflater.from(getContext()).inflate(R.layout.item_task_setting_layout, mSettingsView, false);

				final TextView titleTextView = view.findViewById(R.id.text_title);
				final ViewGroup settingsView = view.findViewById(R.id.layout_settings);

				titleTextView.setText(getString(R.string.task_action_settings_header, output, getActivityLabel(activity)));

                final ITAction.Payload.Settings settings = getAction().payload.settings.get(output);

                for (String setting : settings.entries.keySet()) {
                    Double value = settings.entries.get(setting);

                    // A missing value is treated as NaN and left as an empty field, which
                    // validation then requires to be filled.
                    if (value == null) {
                        value = Double.NaN;
                    }

                    final View inputView = LayoutInflater.from(getContext()).inflate(R.layout.item_task_setting, settingsView, false);

                    final TextInputLayout inputLayout = inputView.findViewById(R.id.layout_setting);
                    final EditText editText = inputView.findViewById(R.id.edit_setting);

                    inputLayout.setHint(getSettingLabel(setting));

                    if (!Double.isNaN(value)) {
						editText.setText(mDecimalFormat.format(value));
					}

                    settingsView.addView(inputView);

                    inputLayout.setTag(R.id.tag_setting_output, output);
                    inputLayout.setTag(R.id.tag_setting_key, setting);

                    mInputLayouts.add(inputLayout);
                }

				mSettingsView.addView(view);
			}
		}
	}

	private boolean shouldCreateSettingsFormForOutputAndActivity(String output, String activity) {
		return !TextUtils.isEmpty(activity)
				&& !TextUtils.equals(activity, "null")
				&& hasSettingsForOutput(output);
	}

	@Override
	public boolean update(ITTask task, ITAction action, boolean validate) {
		if (validate && !fieldsAreValid()) {
			return false;
		}

		for (TextInputLayout inputLayout : mInputLayouts) {
			final EditText editText = inputLayout.findViewById(R.id.edit_setting);
            final String output = (String) inputLayout.getTag(R.id.tag_setting_output);
            final String setting = (String) inputLayout.getTag(R.id.tag_setting_key);

			Double value;
			try {
				// Validation only rejects empty text, so text such as "1,5" passes it, fails to
				// parse here and is stored as NaN; with validate false, empty fields are stored as
				// NaN too.
				value = Double.parseDouble(editText.getText().toString());
			} catch (NumberFormatException e) {
				value = Double.NaN;
			}

			action.payload.settings.get(output).entries.put(setting, value);
		}

		return true;
	}

	@Override
	public boolean usesNfc() {
		return false;
	}

	private boolean fieldsAreValid() {
		boolean valid = true;

		for (TextInputLayout inputLayout : mInputLayouts) {
			inputLayout.setError(null);

            final EditText editText = inputLayout.findViewById(R.id.edit_setting);

            if (TextUtils.isEmpty(editText.getText().toString())) {
				inputLayout.setError(getString(R.string.required_field));
				valid = false;
			}
		}

		return valid;
	}

	private Map<String, String> getBindings() {
		// Looks only at actions before this one, taking getAction().index as its position in
		// task.actions, and returns the bindings of the first install-device action found; the
		// first action, with index 0, gets an empty map.
		for (int i = 0; i < getAction().index; i++) {
            final ITAction action = getTask().actions.get(i);
            if (TextUtils.equals(ActionTemplate.INSTALL_DEVICE, action.templateId)) {
                return action.payload.deviceBindings;
            }
        }
		return Collections.emptyMap();
	}

	private boolean hasSettingsForOutput(String output) {
        final ITAction.Payload.Settings settings = getAction().payload.settings.get(output);
		return settings != null && !settings.entries.isEmpty();
	}

	private String getActivityLabel(String activity) {
		for (ITActivity act : mActivities) {
			if (TextUtils.equals(act.id, activity)) {
				activity = act.label;
				break;
			}
		}

		return activity;
	}

	private String getSettingLabel(String setting) {
        // Looks up a string resource named after the key at run time, for example
        // task_action_setting_gain for the key gain; getIdentifier returns 0 when there is none,
        // and the raw key is shown.
        final int resId = getResources().getIdentifier("task_action_setting_" + setting, "string", getActivity().getPackageName());
		return resId > 0 ? getString(resId) : setting;
	}
}
