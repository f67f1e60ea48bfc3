/*
 * Shows the details of one task: device ids, comment, activity tags, client entity, address and a
 * map with a marker. It refreshes them when a local broadcast reports a change to that task.
 * newInstance stores the task as a parcelable argument. onCreate injects the task and activity
 * APIs and registers the receiver, onViewCreated looks up the views, and onActivityCreated reads
 * the task and calls displayTask, so the views exist before the first display. A matching
 * broadcast triggers reloadTask, which fetches the task again and redisplays it without recreating
 * an existing map; onDestroy unregisters the receiver.
 */
package eu.dalbetix.app.devices.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import eu.dalbetix.app.devices.App;
import eu.dalbetix.app.devices.R;
import eu.dalbetix.app.devices.util.ResourceUtils;
import eu.dalbetix.app.devices.util.TaskUtils;
import eu.dalbetix.app.devices.util.di.Injector;
import eu.dalbetix.sdk.api.ITActivityApi;
import eu.dalbetix.sdk.api.ITApiCallback;
import eu.dalbetix.sdk.api.ITTaskApi;
import eu.dalbetix.sdk.internal.ui.widget.ITPTagTextView;
import eu.dalbetix.sdk.internal.util.ITPMapUtils;
import eu.dalbetix.sdk.model.ITActivity;
import eu.dalbetix.sdk.model.ITActivityList;
import eu.dalbetix.sdk.model.ITTask;

import javax.inject.Inject;

public class TaskInfoFragment
        extends Fragment
{
    // Constants =======================================================================================================
    private static final String ARG_TASK = "ARG_TASK";

    // Members =========================================================================================================
    @Inject
    ITActivityApi mActivityApi;
    /**
     * Both API fields are set by Injector.inject in onCreate; mTaskApi serves reloadTask and
     * mActivityApi serves loadActivities.
     */
    @Inject
    ITTaskApi     mTaskApi;

    /**
     * Created in onCreate and unregistered in onDestroy, so it listens for the whole life of the
     * fragment instance, including while no view exists.
     */
    private BroadcastReceiver mTaskUpdateReceiver;
    /**
     * Null until onActivityCreated reads the argument, then replaced by each successful reload;
     * displayTask, the map callback and loadActivities all read it at the moment they run.
     */
    private ITTask            mTask;

    /**
     * The whole activities section, shown or hidden as one unit; mActivitiesContainer inside it
     * holds one tag view per activity.
     */
    private ViewGroup mActivitiesView;

    private TextView mDeviceTextView;
    private TextView mCommentTextView;
    private ViewGroup mActivitiesContainer;
    private TextView mEntityTextView;
    private TextView mAddressTextView;
    /**
     * Host container of the child SupportMapFragment; displayTask also uses its id to find an
     * existing map.
     */
    private ViewGroup mMapView;

    public static TaskInfoFragment newInstance(ITTask task)
    {
        TaskInfoFragment fragment = new TaskInfoFragment();

        Bundle args = new Bundle();
        args.putParcelable(ARG_TASK, task);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must run before any API call, since reloadTask and loadActivities use the injected
        // fields.
        Injector.inject(this);

        mTaskUpdateReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                ITTask updatedTask = intent.getParcelableExtra(App.BROADCAST_EXTRA_TASK);
                // Only broadcasts for this fragment's own task trigger a reload. Updates to other
                // tasks, or any before the task is read in onActivityCreated, are ignored.
                if (mTask != null && updatedTask.id.equals(mTask.id))
                {
                    reloadTask();
                }
            }
        };
        LocalBroadcastManager.getInstance(getContext())
                             .registerReceiver(mTaskUpdateReceiver, new IntentFilter(App.BROADCAST_ACTION_TASK));
    }

    @Override
    public void onDestroy()
    {
        // Unregisters only a receiver that onCreate got as far as creating.
        if (mTaskUpdateReceiver != null)
        {
            LocalBroadcastManager.getInstance(getContext())
                                 .unregisterReceiver(mTaskUpdateReceiver);
        }
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated without attaching; the fragment manager adds the returned view to container.
        return inflater.inflate(R.layout.fragment_task_info, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // These lookups run before onActivityCreated, which is why displayTask can use the fields
        // on its first call.
        mDeviceTextView = view.findViewById(R.id.text_device);
        mCommentTextView = view.findViewById(R.id.text_comment);
        mActivitiesView = view.findViewById(R.id.layout_activities);
        mActivitiesContainer = view.findViewById(R.id.layout_activities_container);
        mEntityTextView = view.findViewById(R.id.text_entity);
        mAddressTextView = view.findViewById(R.id.text_address);
        mMapView = view.findViewById(R.id.layout_map);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Each run takes the task from the arguments again, replacing any task loaded by an
        // earlier reload.
        mTask = getArguments().getParcelable(ARG_TASK);
        // true lets the first display set up the map fragment and its marker.
        displayTask(true);
    }

    private void reloadTask()
    {
        if (mTask != null)
        {
            // The request is asynchronous; its result is applied only while the fragment is still
            // added, and a failure leaves the current display as it is.
            mTaskApi.getTask(mTask.id, new ITApiCallback<ITTask>()
            {
                @Override
                public void onSuccess(ITTask result)
                {
                    if (TaskInfoFragment.this.isAdded())
                    {
                        mTask = result;

                        // false keeps an existing map fragment, so its marker and camera stay
                        // where the first display put them.
                        displayTask(false);
                    }
                }

                @Override
                public void onFailure(int httpCode, @NonNull String message, @NonNull String errorBody)
                {

                }
            });
        }
    }

    /**
     * createFragments is true only on the first display: the map, added to R.id.layout_map unless
     * one was restored, then gets its marker. A later display adds a map only if none is there.
     */
    private void displayTask(boolean createFragments)
    {
        // With no task nothing changes, and the views keep what they showed before.
        if (mTask != null)
        {
            // An empty result hides the device line.
            String deviceInfo = getDeviceInfo();
            if (TextUtils.isEmpty(deviceInfo))
            {
                mDeviceTextView.setVisibility(View.GONE);
            }
            else
            {
                mDeviceTextView.setText(deviceInfo);
                mDeviceTextView.setVisibility(View.VISIBLE);
            }

            if (TextUtils.isEmpty(mTask.comment))
            {
                mCommentTextView.setVisibility(View.GONE);
            }
            else
            {
                mCommentTextView.setText(mTask.comment);
                mCommentTextView.setVisibility(View.VISIBLE);
            }

            if (mTask.data.activities.isEmpty())
            {
                mActivitiesView.setVisibility(View.GONE);
            }
            else
            {
                // Show the raw keys until the labels are loaded, in place of any shown before
                mActivitiesContainer.removeAllViews();
                for (String activity : mTask.data.activities)
                {
                    ITPTagTextView tagTextView = new ITPTagTextView(getContext());
                    tagTextView.setText(activity);
                    mActivitiesContainer.addView(tagTextView);
                }

                // Issued on every display that has activities, including after each reload; the
                // raw keys stay if the call fails or returns no activities.
                loadActivities();

                mActivitiesView.setVisibility(View.VISIBLE);
            }

            if (TextUtils.isEmpty(mTask.client))
            {
                mEntityTextView.setVisibility(View.GONE);
            }
            else
            {
                // The client value is turned into a label by ResourceUtils before display.
                mEntityTextView.setText(ResourceUtils.getEntityLabel(getContext(), mTask.client));
                mEntityTextView.setVisibility(View.VISIBLE);
            }

            // An address that formats to an empty string hides the address line; whether the map
            // shows is decided separately, from mTask.address.location.
            String address = TaskUtils.formatAddress(getContext(), mTask);
            if (TextUtils.isEmpty(address))
            {
                mAddressTextView.setVisibility(View.GONE);
            }
            else
            {
                mAddressTextView.setText(address);
                mAddressTextView.setVisibility(View.VISIBLE);
            }

            // The map is shown only for a non-null, valid location. Otherwise the map container is
            // hidden and no map fragment is added; a later display with a location adds it then.
            if (mTask.address != null && mTask.address.location != null && mTask.address.location.isValid())
            {
                // Looks up by container id, so it finds a map added to R.id.layout_map earlier,
                // including one the child fragment manager restored.
                SupportMapFragment existingMap = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.layout_map);
                // On the first display an existing map is reused and asked for its map again, so
                // it gets a marker; on a reload an existing map is left alone.
                if (createFragments || existingMap == null)
                {
                    SupportMapFragment mapFragment = existingMap != null ? existingMap : SupportMapFragment.newInstance();
                    mapFragment.getMapAsync(new OnMapReadyCallback()
                    {
                        @Override
                        public void onMapReady(GoogleMap googleMap)
                        {
                            // This runs when the map is ready, so it reads mTask at that moment,
                            // not at the moment the fragment was created; a task reloaded without
                            // a location by then gets no marker.
                            if (mTask.address == null || mTask.address.location == null)
                            {
                                return;
                            }
                            // The marker bitmap is built from the accent color each time the map
                            // becomes ready.
                            int accentColor = ContextCompat.getColor(getContext(), R.color.accent);
                            final Bitmap marker = ITPMapUtils.getMarkerBitmap(getContext(), accentColor);

                            LatLng location = new LatLng(mTask.address.location.lat, mTask.address.location.lng);
                            googleMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(marker))
                                                                              .position(location));
                            // Moves the camera to the marker at zoom level 16.
                            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(location, 16));
                        }
                    });

                    // Only a newly created fragment needs adding; a reused one is already in the
                    // child fragment manager.
                    if (existingMap == null)
                    {
                        getChildFragmentManager().beginTransaction()
                                                 .add(R.id.layout_map, mapFragment)
                                                 .commit();
                    }
                }

                mMapView.setVisibility(View.VISIBLE);
            }
            else
            {
                mMapView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * For deviceId "B" and oldDeviceId "A" this returns the task_info_affected_devices string
     * formatted with "A" then "B". With one id it returns that id alone, and with neither it
     * returns an empty string, which hides the device line.
     */
    private String getDeviceInfo()
    {
        String deviceInfo = "";
        if (!TextUtils.isEmpty(mTask.data.deviceId) && !TextUtils.isEmpty(mTask.data.oldDeviceId))
        {
            deviceInfo = getString(R.string.task_info_affected_devices, mTask.data.oldDeviceId, mTask.data.deviceId);
        }
        else if (!TextUtils.isEmpty(mTask.data.deviceId))
        {
            deviceInfo = mTask.data.deviceId;
        }
        else if (!TextUtils.isEmpty(mTask.data.oldDeviceId))
        {
            deviceInfo = mTask.data.oldDeviceId;
        }
        return deviceInfo;
    }

    /**
     * Fetches the full activity list and, on success, rebuilds the container with one label for
     * each of mTask's activity keys as they stand when the reply arrives.
     */
    private void loadActivities()
    {
        mActivityApi.get(new ITApiCallback<ITActivityList>()
        {
            @Override
            public void onSuccess(ITActivityList result)
            {
                // An empty list is treated like a failure: the raw keys drawn by displayTask
                // remain.
                if (TaskInfoFragment.this.isAdded() && !result.activities.isEmpty())
                {
                    mActivitiesContainer.removeAllViews();
                    mActivitiesContainer.requestLayout();

                    for (String activity : mTask.data.activities)
                    {
                        ITPTagTextView tagTextView = new ITPTagTextView(getContext());
                        tagTextView.setText(getActivityLabel(activity, result));
                        mActivitiesContainer.addView(tagTextView);
                    }
                }
            }

            @Override
            public void onFailure(int httpCode, @NonNull String message, @NonNull String errorBody)
            {

            }

            // Returns the label of the first activity whose id equals the key, or the key itself
            // when none matches; key "a1" with an entry of id "a1" and label "Sensor check" gives
            // "Sensor check".
            private String getActivityLabel(String activityKey, ITActivityList activityList)
            {
                for (ITActivity activity : activityList.activities)
                {
                    if (TextUtils.equals(activity.id, activityKey))
                    {
                        activityKey = activity.label;
                        break;
                    }
                }
                return activityKey;
            }
        });
    }
}
