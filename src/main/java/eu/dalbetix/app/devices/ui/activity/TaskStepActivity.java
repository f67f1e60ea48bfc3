/*
 * Shows one step (action) of a task for a device and lets the user finish it or report a problem
 * with a comment. onCreate reads the task, action and device type from the intent, builds the
 * toolbar and form, adds a device-specific TaskStepFragment, and listens for task-update
 * broadcasts that replace the held task and action. The resume and pause callbacks turn NFC
 * foreground dispatch on and off, and NFC intents reach the fragment through onNewIntent. The done
 * menu item runs save, which lets the fragment write its data first, then records the result and
 * sends it through the task API. On success, or on a failure with no HTTP status, it stores the
 * task locally and closes.
 */
package eu.dalbetix.app.devices.ui.activity;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import eu.dalbetix.app.devices.App;
import eu.dalbetix.app.devices.R;
import eu.dalbetix.app.devices.data.db.PersistenceHelper;
import eu.dalbetix.app.devices.ui.fragment.TaskStepFragment;
import eu.dalbetix.app.devices.util.NfcUtils;
import eu.dalbetix.app.devices.util.ResourceUtils;
import eu.dalbetix.app.devices.util.di.Injector;
import eu.dalbetix.sdk.api.ITApiCallback;
import eu.dalbetix.sdk.api.ITApiError;
import eu.dalbetix.sdk.api.ITTaskApi;
import eu.dalbetix.sdk.internal.util.ITPUiUtils;
import eu.dalbetix.sdk.model.ITAction;
import eu.dalbetix.sdk.model.ITDeviceType;
import eu.dalbetix.sdk.model.ITTask;

import javax.inject.Inject;

public class TaskStepActivity extends AppCompatActivity {

	public static final String
			EXTRA_TASK = "EXTRA_TASK",
			EXTRA_ACTION = "EXTRA_ACTION",
			EXTRA_DEVICE_TYPE = "EXTRA_DEVICE_TYPE";

	/**
	 * Error codes searched for in the body of a 409 response to pick a specific message.
	 */
	private static final String
			TAG_FRAGMENT = "TAG_FRAGMENT",
			ERROR_DEVICE_ALREADY_INSTALLED = "TASKS_DEVICE_ALREADY_INSTALLED",
			ERROR_DEVICE_NOT_PROVISIONED = "TASKS_DEVICE_NOT_PROVISIONED";

	/**
	 * Set by Injector.inject in onCreate; save needs it.
	 */
	@Inject ITTaskApi mTaskApi;

	/**
	 * The step being edited; taken from the intent and later replaced by the copy at the same
	 * index when an update broadcast for this task arrives.
	 */
	private ITAction mAction;
	private ITTask mTask;

	private EditText mCommentEditText;
	private Switch mProblemSwitch;
	/**
	 * Built on the first NFC-using resume and reused on later resumes.
	 */
	private PendingIntent mNfcIntent;
	private BroadcastReceiver mTaskUpdateReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_task_step);
		Injector.inject(this);

		// show the action name
		mTask = getIntent().getParcelableExtra(EXTRA_TASK);
		mAction = getIntent().getParcelableExtra(EXTRA_ACTION);
		ITDeviceType deviceType = getIntent().getParcelableExtra(EXTRA_DEVICE_TYPE);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if(actionBar != null) {
			actionBar.setTitle(ResourceUtils.getActionLabel(this, mAction.templateId));
			if(deviceType != null) {
				// With a known device type the subtitle shows its label and the short form of the
				// id from its id pattern; otherwise the raw type and id from the task data.
				actionBar.setSubtitle(getString(R.string.task_device_label, deviceType.getLabel(), deviceType.idPattern.getShortId(mTask.data.deviceId)));
			} else {
				actionBar.setSubtitle(getString(R.string.task_device_label, mTask.data.deviceType, mTask.data.deviceId));
			}
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		// Automatic actions have no comment or problem fields, so the switch and edit text stay
		// null for them; the done menu is not inflated for them either, so save is not reached
		// with null views.
		if(mAction.automatic) {
			// hide comments form
			findViewById(R.id.layout_comment).setVisibility(View.GONE);

			// modify the layout params of form layout
			findViewById(R.id.layout_form).setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		} else {
			mProblemSwitch = findViewById(R.id.switch_problem);
			mCommentEditText = findViewById(R.id.edit_comment);

			// use the action's state
			mProblemSwitch.setChecked(mAction.error);
			mCommentEditText.setText(mAction.comment);
		}

		// add the fragment corresponding to the device type
		if(savedInstanceState == null) {
			Fragment fragment = TaskStepFragment.newInstance(this, mTask, mAction, deviceType);
			if(fragment != null) {
				FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
				fragmentTransaction.add(R.id.layout_form, fragment, TAG_FRAGMENT);
				fragmentTransaction.commit();
			} else {
				Snackbar.make(findViewById(R.id.layout_form), R.string.task_action_unknown, Snackbar.LENGTH_LONG).show();
			}
		}

		mTaskUpdateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// check extra value
				ITTask updatedTask = intent.getParcelableExtra(App.BROADCAST_EXTRA_TASK);
				// Only broadcasts for this task are applied; the action is looked up again by its
				// index so it stays in step with the new task.
				if(updatedTask.id.equals(mTask.id)) {
					mTask = updatedTask;
					mAction = mTask.actions.get(mAction.index);
				}
			}
		};
		// Also receives the broadcast that saveTask sends for this task, if the activity is still
		// registered.
		LocalBroadcastManager.getInstance(this).registerReceiver(mTaskUpdateReceiver, new IntentFilter(App.BROADCAST_ACTION_TASK));
	}

	@Override
	public void onDestroy() {
		if(mTaskUpdateReceiver != null) {
			// Unregisters the receiver that onCreate registered, so it no longer holds this
			// activity.
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mTaskUpdateReceiver);
		}
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// let the fragment handling the NFC intent
		TaskStepFragment fragment = (TaskStepFragment) getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT);
		// Only an NFC-using fragment gets the intent, and only then is the analytics event sent.
		if(NfcUtils.isNfcEnabled(this) && fragment != null && fragment.usesNfc()) {
			fragment.onNfcIntent(intent);

			// send event to Analytics
			Tracker tracker = ((App) getApplication()).getDefaultTracker();
			tracker.send(new HitBuilders.EventBuilder().setCategory(getString(R.string.ga_category_tasks)).setAction(getString(R.string.ga_action_tasks_nfc)).build());
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// check if the fragment uses NFC
		TaskStepFragment fragment = (TaskStepFragment) getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT);
		if(NfcUtils.isNfcEnabled(this) && fragment != null && fragment.usesNfc()) {
			// enable foreground dispatch to detect NFC intents
			if(mNfcIntent == null) {
				// SINGLE_TOP makes a scanned tag come back to this running instance through
				// onNewIntent instead of starting a new activity.
				Intent intent = new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				mNfcIntent = PendingIntent.getActivity(this, 0, intent, 0);
			}
			NfcUtils.enableForegroundDispatch(this, mNfcIntent);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		TaskStepFragment fragment = (TaskStepFragment) getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT);
		// Same check as in onResume, so dispatch is disabled exactly when it could have been
		// enabled.
		if(NfcUtils.isNfcEnabled(this) && fragment != null && fragment.usesNfc()) {
			// disable foreground dispatch
			NfcUtils.disableForegroundDispatch(this);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result;
		// The done item appears only for manual actions on tasks that are not finished.
		if(mAction.automatic || mTask.isFinished()) {
			result = super.onCreateOptionsMenu(menu);
		} else {
			getMenuInflater().inflate(R.menu.itp_form, menu);
			result = true;
		}
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean selected = true;
		switch(item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				break;

			case R.id.itp_menu_action_done:
				save();
				break;

			default:
				selected = super.onOptionsItemSelected(item);
				break;
		}
		return selected;
	}

	private void save() {
		// hide the keyboard
		ITPUiUtils.hideKeyboard(this);

		// if the user is reporting a problem but the comment is empty, show a warning and exit
		if(mProblemSwitch.isChecked() && TextUtils.isEmpty(mCommentEditText.getText().toString())) {
			Snackbar.make(mCommentEditText, R.string.task_action_comment_empty, Snackbar.LENGTH_LONG).show();
			mCommentEditText.requestFocus();
		} else {
			// try to update
			// if the update of the fragment fails, cancel the save operation
			boolean updated = true;
			TaskStepFragment fragment = (TaskStepFragment) getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT);
			if(fragment != null) {
				// The third argument is true when no problem is reported; if the fragment returns
				// false, nothing is changed or sent.
				updated = fragment.update(mTask, mAction, !mProblemSwitch.isChecked());
			}

			if(updated) {
				// keep the changes
				mAction.error = mProblemSwitch.isChecked();
				mAction.comment = mCommentEditText.getText().toString();
				// A step counts as finished only when no problem is reported.
				mAction.finished = !mAction.error;
				mTask.actions.set(mAction.index, mAction);

				// The task moves on only when its current step is completed without error.
				// Example: currentStep 2 and action index 2 gives 3; redoing index 1 leaves it at
				// 2.
				if(!mAction.error && mAction.index == mTask.currentStep) {
					mTask.currentStep++;
				}

				mTaskApi.updateAction(mTask.id, mAction, new ITApiCallback<Void>() {
					@Override
					public void onSuccess(Void result) {
						saveTask();
						finish();
					}

					@Override
					public void onFailure(int httpCode, @NonNull String message, @NonNull String errorBody) {
						// A negative code means no HTTP response was received, so the task is
						// stored locally and the request is queued for a later sync. A real HTTP
						// error shows a message and keeps the activity open.
						if(httpCode < 0) {
							// an error has occured, probably due to connectivity issues
							saveTask();
							saveRequest();
							finish();
						} else {
							showErrorMessage(httpCode, message, errorBody);
						}
					}
				});

				// send event to Analytics
				String action;
				// The analytics action tells apart error, plain finish and finish with a comment,
				// labelled by template id.
				if(mAction.error) {
					action = getString(R.string.ga_action_tasks_finish_action_error);
				} else if(TextUtils.isEmpty(mAction.comment)) {
					action = getString(R.string.ga_action_tasks_finish_action);
				} else {
					action = getString(R.string.ga_action_tasks_finish_action_comment);
				}
				Tracker tracker = ((App) getApplication()).getDefaultTracker();
				tracker.send(new HitBuilders.EventBuilder().setCategory(getString(R.string.ga_category_tasks)).setAction(action).setLabel(mAction.templateId).build());
			}
		}
	}

	private void showErrorMessage(int httpCode, @NonNull String message, @NonNull String errorBody) {
		String readableMessage = null;
		// Only a 409 is checked for known codes; any other case, or a 409 without them, falls back
		// to the SDK's generic message.
		if(httpCode == 409) {
			if(errorBody.contains(ERROR_DEVICE_ALREADY_INSTALLED)) {
				readableMessage = getString(R.string.task_error_tasks_device_already_installed);
			} else if(errorBody.contains(ERROR_DEVICE_NOT_PROVISIONED)) {
				readableMessage = getString(R.string.task_error_tasks_device_not_provisioned);
			}
		}

		if(TextUtils.isEmpty(readableMessage)) {
			readableMessage = ITApiError.getHumanReadableMessage(this, httpCode, message);
		}

		Snackbar.make(mCommentEditText, readableMessage, Snackbar.LENGTH_LONG).show();
	}

	private void saveTask() {
		// Runs the database write off the main thread; mTask is read when the thread runs, then
		// the update is broadcast to listeners for task changes.
		Thread store = new Thread(new Runnable() {
			@Override
			public void run() {
				// save the task in the local database
				PersistenceHelper.saveTask(TaskStepActivity.this, mTask);

				// notify the task update
				Intent updateIntent = new Intent(App.BROADCAST_ACTION_TASK).putExtra(App.BROADCAST_EXTRA_TASK, mTask);
				LocalBroadcastManager.getInstance(TaskStepActivity.this).sendBroadcast(updateIntent);
			}
		});
		store.start();
	}

	private void saveRequest() {
		// Stores the action update for this task id and broadcasts that a sync is needed, so the
		// request can be sent again later.
		Thread store = new Thread(new Runnable() {
			@Override
			public void run() {
				// save the update request in the local database
				PersistenceHelper.saveUpdateRequest(TaskStepActivity.this, mTask.id, mAction);

				// notify the application that a sync is needed
				Intent syncIntent = new Intent(App.BROADCAST_ACTION_SYNC_NEEDED);
				LocalBroadcastManager.getInstance(TaskStepActivity.this).sendBroadcast(syncIntent);
			}
		});
		store.start();
	}
}
