/*
 * Lists the events of the device passed as an argument, polling the device API every REFRESH_DELAY
 * seconds while the fragment is started and again on each swipe-to-refresh. The lifecycle order
 * matters: onCreate injects mDeviceApi, onViewCreated builds the views and adapter,
 * onActivityCreated reads the device, and only then does onStart begin polling. Each successful
 * response flows through setEvents into refreshUi, which groups the events, hands them to the
 * adapter and toggles the empty-state text. Failures show a Snackbar instead.
 */
package eu.dalbetix.app.devices.ui.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import eu.dalbetix.app.devices.R;
import eu.dalbetix.app.devices.data.api.DeviceApi;
import eu.dalbetix.app.devices.data.model.Device;
import eu.dalbetix.app.devices.data.model.DeviceEvent;
import eu.dalbetix.app.devices.ui.adapter.DeviceEventAdapter;
import eu.dalbetix.app.devices.util.di.Injector;
import eu.dalbetix.sdk.api.ITApiCallback;
import eu.dalbetix.sdk.api.ITApiError;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.inject.Inject;

/**
 * The only intent of this {@link Fragment} is to show
 * the events related to a {@link Device}.
 */
public class DeviceEventsFragment extends Fragment {

    /**
     * Interval between two refreshes in seconds.
     */
    private static final int REFRESH_DELAY = 10;

    /**
     * Argument key shared by newInstance and onActivityCreated.
     */
    private static final String ARG_DEVICE = "ARG_DEVICE";

    /**
     * Set by Injector.inject in onCreate; loadEvents relies on it being set before the first
     * refresh.
     */
    @Inject
    DeviceApi mDeviceApi;

    private TextView mEmptyTextView;
    private SwipeRefreshLayout mRefreshLayout;

    private Device mDevice;
    /**
     * Starts as an empty list and is replaced wholesale by each successful response; old and new
     * events are never merged.
     */
    private DeviceEvent.DeviceEventList mEventList = new DeviceEvent.DeviceEventList();
    private DeviceEventAdapter mAdapter;
    /**
     * Created in onStart, then cancelled and cleared in onStop, so polling runs only while the
     * fragment is started.
     */
    private Timer mRefreshTimer;

    /**
     * Creates a new instance.
     *
     * @param device The device.
     */
    public static DeviceEventsFragment newInstance(Device device) {
        DeviceEventsFragment fragment = new DeviceEventsFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_DEVICE, device);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inject members in the fragment
        Injector.inject(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_device_events, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mEmptyTextView = view.findViewById(R.id.text_empty);
        mRefreshLayout = view.findViewById(R.id.layout_refresh);
        // A pull-to-refresh triggers the same request as the timer, and the spinner stays visible
        // until the loadEvents callback clears it.
        mRefreshLayout.setColorSchemeResources(R.color.accent);
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadEvents();
            }
        });

        // Instantiate the adapter
        mAdapter = new DeviceEventAdapter();

        // Prepare the RecyclerView
        RecyclerView recycler = view.findViewById(R.id.recycler);
        recycler.setAdapter(mAdapter);
        recycler.setHasFixedSize(true);
        recycler.setLayoutManager(new LinearLayoutManager(getContext()));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Read here, after the views exist and before onStart schedules the first loadEvents call,
        // which needs mDevice.id.
        mDevice = getArguments().getParcelable(ARG_DEVICE);
    }

    @Override
    public void onStart() {
        super.onStart();

        // A java.util.Timer cannot schedule again once cancelled, so a fresh one is created on
        // each start. The initial delay of 0 loads at once, and the task then repeats every 10 ×
        // 1000 = 10000 ms at a fixed rate.
        mRefreshTimer = new Timer();
        mRefreshTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                loadEvents();
            }
        }, 0, REFRESH_DELAY * DateUtils.SECOND_IN_MILLIS);
    }

    @Override
    public void onStop() {
        super.onStop();

        // The null check covers an onStop with no running timer, and clearing the field leaves
        // onStart free to create a new one.
        if (mRefreshTimer != null) {
            mRefreshTimer.cancel();
            mRefreshTimer = null;
        }
    }

    private void loadEvents() {
        mDeviceApi.getEvents(mDevice.id, new ITApiCallback<DeviceEvent.DeviceEventList>() {
            @Override
            public void onSuccess(DeviceEvent.DeviceEventList result) {
                // Responses can arrive after the fragment has been removed. isAdded skips the UI
                // work in that case, since the views and context may no longer be usable.
                if (isAdded()) {
                    setEvents(result);
                    mRefreshLayout.setRefreshing(false);
                }
            }

            @Override
            public void onFailure(int httpCode, @NonNull String message, @NonNull String errorBody) {
                if (isAdded()) {
                    // Display the error
                    String readableMessage = ITApiError.getHumanReadableMessage(getContext(), httpCode, message);
                    // The Snackbar is anchored on the empty-state text only so it can find a
                    // parent layout; the list currently shown is left as it is.
                    Snackbar.make(mEmptyTextView, readableMessage, Snackbar.LENGTH_LONG).show();

                    mRefreshLayout.setRefreshing(false);
                }
            }
        });
    }

    private void setEvents(DeviceEvent.DeviceEventList eventList) {
        mEventList = eventList;
        refreshUi();
    }

    private void refreshUi() {
        // groupEvents decides which rows the adapter shows, and the empty text follows the grouped
        // list rather than the raw response.
        List<DeviceEvent> events = mEventList.groupEvents();

        // Add the items to the adapter
        mAdapter.setEvents(events);

        // Show/hide the empty view
        mEmptyTextView.setVisibility(events.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
