/*
 * Shows a task's actions as a list, lets the user open any step up to the current one, and keeps
 * the task fresh while it waits on automatic work. The task comes from saved state or the creation
 * arguments. The device type comes from the arguments or from a fetched list matched by full name.
 * While started, a scheduler polls the task API every ten seconds and sends each result as a local
 * broadcast. The registered receiver applies it through updateTask, which refreshes the list and
 * decides whether polling goes on.
 */
package eu.dalbetix.app.devices.ui.fragment;

import android.arch.lifecycle.Lifecycle;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import eu.dalbetix.app.devices.App;
import eu.dalbetix.app.devices.R;
import eu.dalbetix.app.devices.data.api.DeviceApi;
import eu.dalbetix.app.devices.ui.activity.TaskStepActivity;
import eu.dalbetix.app.devices.ui.adapter.TaskStepAdapter;
import eu.dalbetix.app.devices.util.di.Injector;
import eu.dalbetix.sdk.api.ITApiCallback;
import eu.dalbetix.sdk.api.ITTaskApi;
import eu.dalbetix.sdk.internal.ui.widget.ITPRecyclerItemClickListener;
import eu.dalbetix.sdk.model.ITAction;
import eu.dalbetix.sdk.model.ITDeviceType;
import eu.dalbetix.sdk.model.ITTask;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

/**
 * Fragment that displays task's steps.
 */
public class TaskStepsFragment extends Fragment implements ITPRecyclerItemClickListener.OnItemClickListener {

    // region Constants

    private static final String ARG_DEVICE_TYPE = "ARG_DEVICE_TYPE";

    /**
     * Bundle key shared by the creation arguments and the saved state, so a saved task replaces
     * the argument one when the fragment is recreated.
     */
    private static final String ARG_TASK = "ARG_TASK";

    /**
     * Used as both the initial delay and the period, so the first poll runs 10 seconds after
     * polling starts, then at 20, 30 and so on.
     */
    private static final int AUTO_REFRESH_DELAY = 10; // Seconds

    // endregion

    // region Inject

    @Inject
    DeviceApi mDeviceApi;

    @Inject
    ITTaskApi mTaskApi;

    // endregion

    // region Fields

    private TaskStepAdapter mAdapter;

    /**
     * Registered in onActivityCreated and unregistered in onDestroy; it only reacts to broadcasts
     * whose task id equals the shown task's id.
     */
    private BroadcastReceiver mTaskUpdateReceiver;

    private ITDeviceType mDeviceType;

    private Runnable mRefreshRunnable;

    private ScheduledExecutorService mRefreshScheduler;

    private RecyclerView mRecycler;

    private ITTask mTask;

    // endregion

    // region Constructors

    /**
     * Factory method to create a new instance of this fragment using the provided arguments.
     *
     * @param task       The task.
     * @param deviceType (Optional) The device type.
     *
     * @return A new instance of fragment TaskStepsFragment.
     */
    public static TaskStepsFragment newInstance(ITTask task, ITDeviceType deviceType) {

        // Both values travel as Parcelables in the argument bundle, which the system keeps across
        // recreation; a null device type triggers a lookup later.
        TaskStepsFragment fragment = new TaskStepsFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_TASK, task);
        args.putParcelable(ARG_DEVICE_TYPE, deviceType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Required empty public constructor.
     */
    public TaskStepsFragment() {
        // Do Nothing
    }

    // endregion

    // region Override Methods
    // region Lifecycle

    // Initializes the fragment. Mostly injection.
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Injector.inject(this);
    }

    // Called to get the fragment UI.
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_task_steps, container, false);
    }

    // Called to configure the views.
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        mAdapter = new TaskStepAdapter();
        mRecycler = view.findViewById(R.id.recycler);
        mRecycler.setAdapter(mAdapter);
        mRecycler.setHasFixedSize(true);
        mRecycler.setLayoutManager(new LinearLayoutManager(getContext()));

        mRecycler.addOnItemTouchListener(new ITPRecyclerItemClickListener(getContext(), this));
    }

    // Initializes the fragment content.
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // A saved task is preferred because it may hold refreshed progress, while the arguments
        // keep the task as it was at creation.
        if (savedInstanceState != null) {
            mTask = savedInstanceState.getParcelable(ARG_TASK);
        }

        if (mTask == null) {
            mTask = getArguments().getParcelable(ARG_TASK);
        }

        // The device type is not saved, so each recreation reads it from the arguments again or
        // reloads it.
        mDeviceType = getArguments().getParcelable(ARG_DEVICE_TYPE);
        if (mDeviceType == null) {
            loadDeviceType();
        }

        mAdapter.setTask(mTask);

        mTaskUpdateReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                ITTask updatedTask = intent.getParcelableExtra(App.BROADCAST_EXTRA_TASK);
                if (TextUtils.equals(updatedTask.id, mTask.id)) {
                    updateTask(updatedTask);
                }
            }
        };

        // Broadcasts with this action sent by other components also reach this receiver, not only
        // results from the fragment's own polling.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mTaskUpdateReceiver, new IntentFilter(App.BROADCAST_ACTION_TASK));

        mRefreshRunnable = new Runnable() {

            @Override
            public void run() {

                refreshTask();
            }
        };
    }

    @Override
    public void onDestroy() {

        if (mTaskUpdateReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mTaskUpdateReceiver);
        }

        super.onDestroy();
    }

    @Override
    public void onStart() {

        super.onStart();

        // Polling only runs between onStart and onStop, and only while the task waits on something
        // that changes without the user.
        if (isAutoRefreshRelevant()) {
            startAutoRefresh();
        }
    }

    @Override
    public void onStop() {

        super.onStop();

        stopAutoRefresh();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        outState.putParcelable(ARG_TASK, mTask);
    }

    // endregion

    // region OnItemClickListener

    @Override
    public void onItemClick(View view, int position) {

        // Steps after the current one are locked; with currentStep 2, position 3 shows the
        // disabled message and position 2 goes on to the device-type check.
        if (position > mTask.currentStep) {
            Snackbar.make(mRecycler, R.string.task_action_disabled, Snackbar.LENGTH_LONG).show();
        }
        else if (mDeviceType == null) {
            Snackbar.make(mRecycler, R.string.err_device_type, Snackbar.LENGTH_LONG).show();
        }
        else if (position < mTask.actions.size()) {

            // Reached only when the position is inside the action list, so get cannot go out of
            // bounds.
            ITAction action = mTask.actions.get(position);

            Intent intent = new Intent(getActivity(), TaskStepActivity.class);
            intent.putExtra(TaskStepActivity.EXTRA_TASK, mTask);
            intent.putExtra(TaskStepActivity.EXTRA_ACTION, action);
            intent.putExtra(TaskStepActivity.EXTRA_DEVICE_TYPE, mDeviceType);
            startActivity(intent);
        }
    }

    // endregion
    // endregion

    // region Privates

    private void loadDeviceType() {

        // The lookup is asynchronous; until it succeeds mDeviceType stays null, and after a
        // failure it stays null, so reachable steps show the device-type error.
        mDeviceApi.getTypes(new ITApiCallback<List<ITDeviceType>>() {

            @Override
            public void onSuccess(List<ITDeviceType> result) {

                for (ITDeviceType deviceType : result) {
                    // The first type whose full name equals the task's device type string wins; if
                    // none matches, mDeviceType is left unchanged.
                    if (TextUtils.equals(deviceType.fullName, mTask.data.deviceType)) {
                        mDeviceType = deviceType;
                        break;
                    }
                }
            }


            @Override
            public void onFailure(int httpCode, @NonNull String message, @NonNull String errorBody) {
                // Do Nothing
            }
        });
    }

    /**
     * Returns false when the fragment is not added; otherwise a finished task polls only while
     * waiting for validation, and an unfinished one only if its current action is automatic.
     */
    private boolean isAutoRefreshRelevant() {

        boolean autoRefresh = false;

        if (isAdded()) {
            if (mTask.isFinished()) {
                autoRefresh = mTask.waitingForValidation;
            }
            else {
                // currentStep is used as an index into actions, so for an unfinished task it must
                // be below actions.size().
                ITAction currentStep = mTask.actions.get(mTask.currentStep);
                autoRefresh = currentStep.automatic;
            }
        }

        return autoRefresh;
    }

    private void startAutoRefresh() {

        // Shutting down any previous executor first keeps at most one polling schedule alive,
        // since updateTask can call this again while polling is already running.
        stopAutoRefresh();
        mRefreshScheduler = Executors.newSingleThreadScheduledExecutor();
        mRefreshScheduler.scheduleAtFixedRate(mRefreshRunnable, AUTO_REFRESH_DELAY, AUTO_REFRESH_DELAY, TimeUnit.SECONDS);
    }

    private void stopAutoRefresh() {

        if (mRefreshScheduler != null) {
            // shutdown stops further runs of the periodic task but lets a run already in progress
            // finish, so one refresh may still complete after stopping.
            mRefreshScheduler.shutdown();
        }
    }

    private void refreshTask() {

        // Failures are ignored; if polling is still active, the next scheduled run simply tries
        // again.
        mTaskApi.getTask(mTask.id, new ITApiCallback<ITTask>() {

            @Override
            public void onSuccess(ITTask result) {

                // The result is broadcast rather than applied here, so every receiver, including
                // this fragment, gets it the same way. A result arriving after detach is dropped.
                if (isAdded()) {
                    Intent intent = new Intent(App.BROADCAST_ACTION_TASK).putExtra(App.BROADCAST_EXTRA_TASK, result);
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                }
            }

            @Override
            public void onFailure(int httpCode, @NonNull String message, @NonNull String errorBody) {
                // Do Nothing
            }
        });
    }

    /**
     * Called only from the broadcast receiver after the id check, so the task replaced here is the
     * same task in a newer state.
     */
    private void updateTask(ITTask task) {

        mTask = task;
        mAdapter.setTask(mTask);

        // Once stopped, polling waits for onStart, which checks again.
        if (isAutoRefreshRelevant() && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            startAutoRefresh();
        }
        else {
            stopAutoRefresh();
        }
    }

    // endregion
}
