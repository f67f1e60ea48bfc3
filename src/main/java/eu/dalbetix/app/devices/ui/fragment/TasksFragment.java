/*
 * Shows the user's field tasks as a filtered, sorted list, taken from the server or from the local
 * store, and opens a task screen when a row is tapped. onActivityCreated builds the location
 * client, registers the broadcast receivers and starts four loads: tasks, activities, device types
 * and templates. Every task list passes through setTasks, which fills in distance, labels, device
 * type and template and then sorts. refreshUi filters mTasks by the search query and by four
 * cascading filters: operations, cities, addresses and sites. Each filter is offered only once the
 * filter above it has a selection. Every access to mTasks, including the background save thread,
 * holds the fragment's monitor.
 */
package eu.dalbetix.app.devices.ui.fragment;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.gson.JsonElement;

import eu.dalbetix.app.devices.App;
import eu.dalbetix.app.devices.R;
import eu.dalbetix.app.devices.data.api.DeviceApi;
import eu.dalbetix.app.devices.data.db.DbPendingRequest;
import eu.dalbetix.app.devices.data.db.PersistenceHelper;
import eu.dalbetix.app.devices.data.model.LazyTask;
import eu.dalbetix.app.devices.ui.activity.TaskActivity;
import eu.dalbetix.app.devices.ui.adapter.TaskAdapter;
import eu.dalbetix.app.devices.ui.widget.FilterView;
import eu.dalbetix.app.devices.util.TaskUtils;
import eu.dalbetix.app.devices.util.di.Injector;
import eu.dalbetix.sdk.api.ITActivityApi;
import eu.dalbetix.sdk.api.ITApiCallback;
import eu.dalbetix.sdk.api.ITApiError;
import eu.dalbetix.sdk.api.ITTaskApi;
import eu.dalbetix.sdk.internal.ui.widget.ITPDividerItemDecoration;
import eu.dalbetix.sdk.internal.ui.widget.ITPRecyclerItemClickListener;
import eu.dalbetix.sdk.internal.util.ITPAddressUtils;
import eu.dalbetix.sdk.model.ITActivity;
import eu.dalbetix.sdk.model.ITActivityList;
import eu.dalbetix.sdk.model.ITDeviceType;
import eu.dalbetix.sdk.model.ITLocation;
import eu.dalbetix.sdk.model.ITTask;
import eu.dalbetix.sdk.model.ITTaskTemplate;
import eu.dalbetix.sdk.util.ITConnectivityHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

public class TasksFragment extends Fragment implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, ITPRecyclerItemClickListener.OnItemClickListener, FilterView.OnItemSelectionChangeListener {

    /**
     * Request code passed to startResolutionForResult when the device's location settings must
     * change; the next constant is the one passed to requestPermissions.
     */
    private static final int REQUEST_CHECK_LOCATION = 0;
    private static final int REQUEST_USER_LOCATION = 1;
    /**
     * Stored as view tags on the four filter views and read back in onItemSelectionChanged to
     * decide which lower filters to rebuild; TAG_FILTER_SITES has no case there, so a site change
     * rebuilds nothing.
     */
    private static final int TAG_FILTER_OPERATIONS = 1;
    private static final int TAG_FILTER_CITIES = 2;
    private static final int TAG_FILTER_ADDRESSES = 3;
    private static final int TAG_FILTER_SITES = 4;
    /**
     * Passed as the day count to TaskUtils.getJson on the remote load path only; the local path
     * ignores it.
     */
    private static final int FINISHED_TASKS_DAYS_LIMIT = 7;

    /**
     * Orders unvalidated tasks before validated ones, then nearer before farther, then by id.
     * Distances go through Float.compare, which puts NaN (no usable location) after every number,
     * so tasks without a distance fall to the end of their group, in id order.
     */
    private static final Comparator<LazyTask> TASKS_COMPARATOR = new Comparator<LazyTask>() {
        @Override
        public int compare(LazyTask t1, LazyTask t2) {
            int result;
            if (t1.isValidated() && !t2.isValidated()) {
                result = 1;
            } else if (!t1.isValidated() && t2.isValidated()) {
                result = -1;
            } else if (Float.compare(t1.getDistance(), t2.getDistance()) != 0) {
                result = Float.compare(t1.getDistance(), t2.getDistance());
            } else {
                // Float.compare returns 0 for two NaN distances, so two tasks that both lack a
                // location reach this id comparison.
                result = t1.getId().compareTo(t2.getId());
            }
            return result;
        }
    };

    /**
     * The three APIs are filled by Injector.inject in onCreate and stay null until then.
     */
    @Inject
    DeviceApi mDeviceApi;
    @Inject
    ITActivityApi mActivityApi;
    @Inject
    ITTaskApi mTaskApi;
    private SwipeRefreshLayout mRefreshLayout;
    private TextView mEmptyTextView;
    private TaskAdapter mAdapter;
    private Button mFilterButton;
    private ScrollView mFilterScrollView;
    private FilterView mOperationsFilterView;
    private FilterView mCitiesFilterView;
    private FilterView mAddressesFilterView;
    private FilterView mSitesFilterView;
    private SearchView mSearchView;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    /**
     * Latest valid user position; null until the first valid fix, and while it is null every task
     * distance stays NaN.
     */
    private ITLocation mUserLocation;
    private BroadcastReceiver mTaskUpdateReceiver;
    private BroadcastReceiver mSyncReceiver;
    /**
     * Full, unfiltered task list in comparator order; setTasks replaces it rather than editing it,
     * and every reader or writer, including saveTasks on its own thread, holds the fragment's
     * monitor.
     */
    private List<LazyTask> mTasks = new ArrayList<>();
    /**
     * These three lookup lists are replaced whole by their load callbacks and stay empty if a load
     * fails, so labels fall back to raw keys and templates and device types are left unset.
     */
    private List<ITActivity> mActivities = new ArrayList<>();
    private List<ITDeviceType> mDeviceTypes = new ArrayList<>();
    private List<ITTaskTemplate> mTaskTemplates = new ArrayList<>();
    /**
     * While false, loadTasks reads the stored list instead of fetching from the server; the sync
     * receiver flips it.
     */
    private boolean mAllowRemoteRefresh;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before onActivityCreated, which calls the injected APIs through the load
        // methods.
        Injector.inject(this);

        // Without this, onCreateOptionsMenu never runs and mSearchView stays null, a case
        // refreshUi and the filter setups already handle as an empty query.
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_tasks, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mEmptyTextView = view.findViewById(R.id.text_empty);

        mRefreshLayout = view.findViewById(R.id.layout_refresh);
        mRefreshLayout.setColorSchemeResources(R.color.accent);
        // Pull-to-refresh goes through loadTasks, so it also reads the local store while remote
        // refresh is off.
        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadTasks();
            }
        });

        // Starts empty; refreshUi hands it the filtered list, so adapter positions index that
        // list, not mTasks.
        mAdapter = new TaskAdapter();
        RecyclerView recycler = view.findViewById(R.id.recycler);
        recycler.addItemDecoration(new ITPDividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL));
        recycler.setAdapter(mAdapter);
        recycler.setHasFixedSize(true);
        recycler.setLayoutManager(new LinearLayoutManager(getContext()));
        // Taps arrive at onItemClick with an adapter position.
        recycler.addOnItemTouchListener(new ITPRecyclerItemClickListener(getContext(), this));

        mFilterButton = view.findViewById(R.id.button_filters);
        mFilterScrollView = view.findViewById(R.id.scroll_filters);
        mFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The filter button only shows or hides the filter panel; selections are kept
                // while it is hidden.
                mFilterScrollView.setVisibility(mFilterScrollView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
        mOperationsFilterView = view.findViewById(R.id.filter_operations);
        mCitiesFilterView = view.findViewById(R.id.filter_cities);
        mAddressesFilterView = view.findViewById(R.id.filter_addresses);
        mSitesFilterView = view.findViewById(R.id.filter_sites);
        // All four filter views report to this fragment; the tags set next tell them apart.
        mOperationsFilterView.setOnItemSelectionChangeListener(this);
        mCitiesFilterView.setOnItemSelectionChangeListener(this);
        mAddressesFilterView.setOnItemSelectionChangeListener(this);
        mSitesFilterView.setOnItemSelectionChangeListener(this);
        // The tags are boxed Integers, which onItemSelectionChanged unboxes with an (int) cast.
        mOperationsFilterView.setTag(TAG_FILTER_OPERATIONS);
        mCitiesFilterView.setTag(TAG_FILTER_CITIES);
        mAddressesFilterView.setTag(TAG_FILTER_ADDRESSES);
        mSitesFilterView.setTag(TAG_FILTER_SITES);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Built here, before onStart calls connect on it; the fragment lifecycle runs
        // onActivityCreated first.
        mGoogleApiClient = new GoogleApiClient.Builder(getActivity())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        mLocationRequest = new LocationRequest();
        // Updates come at balanced power accuracy and only after the device has moved at least 100
        // metres.
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        mLocationRequest.setSmallestDisplacement(100);

        // Any task broadcast reloads the whole list through the same remote-or-local choice as
        // pull-to-refresh.
        mTaskUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                loadTasks();
            }
        };
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mTaskUpdateReceiver, new IntentFilter(App.BROADCAST_ACTION_TASK));

        mSyncReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // SYNC_NEEDED switches to local loads and SYNC_FINISHED switches back to server
                // loads; this receiver does not trigger a reload itself.
                if (TextUtils.equals(intent.getAction(), App.BROADCAST_ACTION_SYNC_NEEDED)) {
                    mAllowRemoteRefresh = false;
                } else if (TextUtils.equals(intent.getAction(), App.BROADCAST_ACTION_SYNC_FINISHED)) {
                    mAllowRemoteRefresh = true;
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(App.BROADCAST_ACTION_SYNC_NEEDED);
        filter.addAction(App.BROADCAST_ACTION_SYNC_FINISHED);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mSyncReceiver, filter);
        // Broadcasts sent before this registration are not received, so the starting value comes
        // from whether requests are still queued in the store.
        mAllowRemoteRefresh = !PersistenceHelper.hasPendingRequests(getContext());

        // Posted to the view's queue so the spinner is set once the layout is attached; the loads
        // that clear it run right after.
        mRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                mRefreshLayout.setRefreshing(true);
            }
        });
        // The four loads finish in any order. Each lookup callback applies its list to the current
        // tasks, and setTasks applies all three lists, so tasks that arrive last still get labels,
        // types and templates.
        loadTasks();
        loadActivities();
        loadDeviceTypes();
        loadTaskTemplates();
    }

    @Override
    public void onDestroy() {
        // Pairs with the two registrations in onActivityCreated.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mTaskUpdateReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mSyncReceiver);

        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The outcome arrives in onConnected or onConnectionFailed; location work starts only from
        // there or from onResume.
        mGoogleApiClient.connect();

        // Replays queued requests only when both a network and a queue exist; the replay's
        // SYNC_FINISHED broadcast turns remote loads back on.
        if (ITConnectivityHelper.isNetworkAvailable(getContext()) && PersistenceHelper.hasPendingRequests(getContext())) {
            sendPendingRequests();
        }
    }

    @Override
    public void onStop() {
        // Location updates were already removed in onPause, which runs before onStop.
        mGoogleApiClient.disconnect();

        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mGoogleApiClient.isConnected()) {
            // Skipped when the client is not connected.
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // On a first start the client is usually still connecting here, so the onConnected path
        // requests the location instead.
        if (mGoogleApiClient.isConnected()) {
            requestUserLocation();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.itp_search, menu);

        MenuItem searchItem = menu.findItem(R.id.itp_menu_action_search);
        // Collapsing the search action reruns the filter, so the list reflects the query left in
        // the view.
        MenuItemCompat.setOnActionExpandListener(searchItem, new MenuItemCompat.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                refreshUi();
                return true;
            }
        });
        // mSearchView exists only from this point; the filter code reads its query when it is
        // non-null.
        mSearchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        mSearchView.setQueryHint(getText(R.string.tasks_search_hint));
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String text) {
                // Submitting only drops focus, since filtering already ran on every text change.
                mSearchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                refreshUi();
                return true;
            }
        });
        mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                refreshUi();
                // Returning false keeps SearchView's default close behaviour as well as
                // refiltering.
                return false;
            }
        });
    }

    @Override
    public void onItemClick(View view, int position) {
        // The position refers to the adapter's filtered list.
        LazyTask lazyTask = mAdapter.getItem(position);
        if (lazyTask != null) {
            // A null result from toTask opens nothing.
            ITTask task = lazyTask.toTask();
            if (task != null) {
                ITTaskTemplate template = lazyTask.getTemplate();
                ITDeviceType deviceType = lazyTask.getDeviceType();
                Intent taskIntent = new Intent(getActivity(), TaskActivity.class);
                taskIntent.putExtra(TaskActivity.EXTRA_TASK, task);
                // Falls back to the raw template id when templates have not loaded or none
                // matched.
                taskIntent.putExtra(TaskActivity.EXTRA_TASK_LABEL, template != null ? template.label : task.templateId);
                taskIntent.putExtra(TaskActivity.EXTRA_DEVICE_TYPE, deviceType);
                startActivity(taskIntent);
            }
        }
    }

    @Override
    public void onItemSelectionChanged(FilterView filterView, FilterView.Item item, boolean selected) {
        // A view without a tag only triggers the refilter below.
        if (filterView.getTag() != null) {
            // Falls through: a change in one filter rebuilds every filter below it
            switch ((int) filterView.getTag()) {
                case TAG_FILTER_OPERATIONS:
                    setupCitiesFilter();
                case TAG_FILTER_CITIES:
                    setupAddressesFilter();
                case TAG_FILTER_ADDRESSES:
                    setupSitesFilter();
            }
            // The filter lists just changed size, so the panel is laid out again, and the scroll
            // to the bottom is posted to run after that pass.
            mFilterScrollView.requestLayout();
            mFilterScrollView.post(new Runnable() {
                @Override
                public void run() {
                    mFilterScrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });
        }
        // Runs for every selection change, tagged or not.
        refreshUi();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first result is checked, matching the single permission requested; an empty
        // array leaves location off.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            checkLocationSettings();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Coarse location is enough for the distance sort; when it is missing, the answer arrives
        // in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            checkLocationSettings();
        } else {
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_USER_LOCATION);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // The empty-state text view serves as the Snackbar's anchor view.
        Snackbar.make(mEmptyTextView, R.string.err_location, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each update from requestLocationUpdates passes through the same validity check as the
        // last known location.
        setUserLocation(location);
    }

    private void checkLocationSettings() {
        // Asks Play services whether the device settings allow mLocationRequest before any
        // location is fetched.
        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, new LocationSettingsRequest.Builder().addLocationRequest(mLocationRequest).build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {
                Status status = locationSettingsResult.getStatus();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        requestUserLocation();
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            // Shows the system dialog for changing settings; if it cannot be
                            // launched, no location is requested.
                            status.startResolutionForResult(getActivity(), REQUEST_CHECK_LOCATION);
                        } catch (IntentSender.SendIntentException e) {
                            // ignore
                        }
                        break;
                    // The settings cannot be changed, so no location is requested and distances
                    // stay NaN.
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        break;
                }
            }
        });
    }

    private void requestUserLocation() {
        // Both checks are needed because this is called from onResume and from the settings
        // callback, either of which may run without a connection or a grant.
        if (mGoogleApiClient.isConnected() && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Whatever getLastLocation returns goes through setUserLocation, which keeps the
            // previous position unless ITLocation reports the new one valid.
            setUserLocation(LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient));
            // Later fixes arrive in onLocationChanged until onPause removes this listener.
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
        }
    }

    private void setUserLocation(Location location) {
        ITLocation userLocation = new ITLocation(location);
        // An invalid location changes nothing: no distances are recomputed and the adapter is not
        // notified.
        if (userLocation.isValid()) {
            mUserLocation = userLocation;
            updateTasksDistanceFromUserLocation();
            // Only redraws; the list is not re-sorted, so distance order is refreshed on the next
            // setTasks.
            mAdapter.notifyDataSetChanged();
        }
    }

    private void updateTasksDistanceFromUserLocation() {
        // Uses the same monitor as refreshUi, the filter setups and the saveTasks thread.
        synchronized (this) {
            for (LazyTask task : mTasks) {
                // Stays NaN if the user or the task has no valid location, which sorts the task
                // after those with distances.
                float distance = Float.NaN;
                if (mUserLocation != null && mUserLocation.isValid() && task.getAddress().location.isValid()) {
                    distance = mUserLocation.distanceFrom(task.getAddress().location);
                }
                task.setDistance(distance);
            }
        }
    }

    private void updateTasksTemplate() {
        synchronized (this) {
            for (LazyTask task : mTasks) {
                // The first template with a matching id wins; with no match, the task's template
                // is left as it was.
                for (ITTaskTemplate taskTemplate : mTaskTemplates) {
                    if (TextUtils.equals(task.getTemplateId(), taskTemplate.id)) {
                        task.setTemplate(taskTemplate);
                        break;
                    }
                }
            }
        }
    }

    private void updateTasksActivityLabels() {
        synchronized (this) {
            for (LazyTask task : mTasks) {
                // Keys with no matching activity keep the raw key as their label.
                task.setActivityLabels(getActivityLabels(task.getActivityKeys()));
            }
        }
        // Notified outside the lock, because the adapter's rebind does not touch mTasks.
        mAdapter.notifyDataSetChanged();
    }

    @NonNull
    private List<String> getActivityLabels(@NonNull List<String> activityKeys) {
        List<String> activityLabels = new ArrayList<>();
        for (String key : activityKeys) {
            activityLabels.add(getActivityLabel(key));
        }
        return activityLabels;
    }

    @NonNull
    private String getActivityLabel(String activityKey) {
        // Default is the key itself; for example, key "k1" with no activity whose id is "k1"
        // returns "k1".
        String activityLabel = activityKey;
        for (ITActivity activity : mActivities) {
            if (TextUtils.equals(activity.id, activityKey)) {
                activityLabel = activity.label;
                break;
            }
        }
        return activityLabel;
    }

    private void updateTasksDeviceType() {
        synchronized (this) {
            for (LazyTask task : mTasks) {
                for (ITDeviceType deviceType : mDeviceTypes) {
                    // Matched by the task's device type name against each type's fullName; the
                    // first equal one wins.
                    if (TextUtils.equals(task.getDeviceTypeName(), deviceType.fullName)) {
                        task.setDeviceType(deviceType);
                        break;
                    }
                }
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    private void loadActivities() {
        mActivityApi.get(new ITApiCallback<ITActivityList>() {
            @Override
            public void onSuccess(ITActivityList result) {
                // The list is stored even when the fragment is detached, so a later setTasks still
                // uses it; only the immediate update is skipped.
                mActivities = result.activities;
                if (isAdded()) {
                    updateTasksActivityLabels();
                }
            }

            @Override
            public void onFailure(int httpCode, @NonNull String message, @NonNull String errorBody) {

            }
        });
    }

    private void loadDeviceTypes() {
        mDeviceApi.getTypes(new ITApiCallback<List<ITDeviceType>>() {
            @Override
            public void onSuccess(List<ITDeviceType> result) {
                // Same pattern as the activities load: store the result always, apply it only
                // while the fragment is added.
                mDeviceTypes = result;
                if (isAdded()) {
                    updateTasksDeviceType();
                }
            }

            @Override
            public void onFailure(int httpCode, @NonNull String message, @NonNull String errorBody) {

            }
        });
    }

    private void loadTaskTemplates() {
        mTaskApi.getTemplates(new ITApiCallback<List<ITTaskTemplate>>() {
            @Override
            public void onSuccess(List<ITTaskTemplate> result) {
                // Same pattern again; templates then supply the label passed to TaskActivity.
                mTaskTemplates = result;
                if (isAdded()) {
                    updateTasksTemplate();
                }
            }

            @Override
            public void onFailure(int httpCode, @NonNull String message, @NonNull String errorBody) {

            }
        });
    }

    private void loadTasks() {
        if (mAllowRemoteRefresh) {
            // Server path: the result replaces the list and is then written to the local store.
            TaskUtils.getJson(getContext(), FINISHED_TASKS_DAYS_LIMIT, new ITApiCallback<JsonElement>() {
                @Override
                public void onSuccess(JsonElement result) {
                    if (isAdded()) {
                        setTasks(LazyTask.fromJson(result));
                        // Runs after setTasks, so the save thread writes the sorted and enriched
                        // list.
                        saveTasks();
                        mRefreshLayout.setRefreshing(false);
                    }
                }

                @Override
                public void onFailure(int httpCode, @NonNull String message, @NonNull String errorBody) {
                    if (isAdded()) {
                        // Turns the HTTP code and message into text for the user; the current list
                        // is left as it was.
                        String readableMessage = ITApiError.getHumanReadableMessage(getContext(), httpCode, message);
                        Snackbar.make(mEmptyTextView, readableMessage, Snackbar.LENGTH_LONG).show();
                        mRefreshLayout.setRefreshing(false);
                    }
                }
            });
        } else {
            // Local path: the store is read off the main thread and the result is applied in
            // onPostExecute on the main thread.
            new AsyncTask<Void, Void, List<LazyTask>>() {
                @Override
                protected List<LazyTask> doInBackground(Void... params) {
                    return PersistenceHelper.loadTasks(getContext());
                }

                @Override
                protected void onPostExecute(List<LazyTask> tasks) {
                    // Checks visibility rather than attachment; a result that arrives while the
                    // fragment is not visible is dropped.
                    if (isVisible()) {
                        setTasks(tasks);
                        mRefreshLayout.setRefreshing(false);
                    }
                }
            }.execute();
        }
    }

    private void setTasks(List<LazyTask> tasks) {
        synchronized (this) {
            // Enrichment runs before sorting because the comparator reads the fresh distances; all
            // of it happens under the lock, so readers never see a half-built list.
            mTasks = tasks;
            updateTasksDistanceFromUserLocation();
            updateTasksActivityLabels();
            updateTasksDeviceType();
            updateTasksTemplate();
            Collections.sort(mTasks, TASKS_COMPARATOR);
        }
        // Filters with the views' current selections first; the setups that follow rebuild each
        // filter from the new tasks and keep the selected ids that still exist.
        refreshUi();
        // Ordered top-down because each setup reads the selection of the filter above it.
        setupOperationsFilter();
        setupCitiesFilter();
        setupAddressesFilter();
        setupSitesFilter();

        ((App) getActivity().getApplication()).getDefaultTracker().send(new HitBuilders.EventBuilder()
                .setCategory(getString(R.string.ga_category_tasks))
                .setAction(getString(R.string.ga_action_tasks_load))
                .setValue(mTasks.size())
                .build());
    }

    private void refreshUi() {
        // Stays empty, so search is off, until the options menu has created mSearchView.
        String query = "";
        if (mSearchView != null) {
            query = mSearchView.getQuery().toString();
        }

        // Operation ids are compared as given, while city, address and site ids are the lowercase
        // forms built in the setup methods.
        List<String> operationIds = mOperationsFilterView.getSelectedItemIds();
        List<String> cities = mCitiesFilterView.getSelectedItemIds();
        List<String> addresses = mAddressesFilterView.getSelectedItemIds();
        List<String> sites = mSitesFilterView.getSelectedItemIds();

        // A fresh list is built and handed to the adapter, so later changes to mTasks do not reach
        // it.
        List<LazyTask> tasks = new ArrayList<>();
        synchronized (this) {
            for (LazyTask task : mTasks) {
                if (matchesTask(task, query, operationIds, cities, addresses, sites)) {
                    tasks.add(task);
                }
            }
        }

        mAdapter.setTasks(tasks);
        mEmptyTextView.setVisibility(tasks.isEmpty() ? View.VISIBLE : View.GONE);
        // The filter button turns accent-coloured while any filter has a selection, even while the
        // panel is hidden.
        if (mOperationsFilterView.getSelectedItemIds().isEmpty() && mCitiesFilterView.getSelectedItemIds().isEmpty() && mAddressesFilterView.getSelectedItemIds().isEmpty() && mSitesFilterView.getSelectedItemIds().isEmpty()) {
            mFilterButton.setTextColor(ContextCompat.getColor(getContext(), android.R.color.primary_text_light));
        } else {
            mFilterButton.setTextColor(ContextCompat.getColor(getContext(), R.color.accent));
        }

        Tracker tracker = ((App) getActivity().getApplication()).getDefaultTracker();
        // One builder is shared, and each send sets label and value on it before building; a
        // non-empty query sends a search event on every text change.
        HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder().setCategory(getString(R.string.ga_category_tasks)).setAction(getString(R.string.ga_action_tasks_filter));
        if (!TextUtils.isEmpty(query)) {
            tracker.send(eventBuilder.setLabel(getString(R.string.ga_label_tasks_filter_search)).build());
        }
        if (!operationIds.isEmpty()) {
            tracker.send(eventBuilder.setLabel(getString(R.string.ga_label_tasks_filter_operation)).setValue(operationIds.size()).build());
        }
        if (!cities.isEmpty()) {
            tracker.send(eventBuilder.setLabel(getString(R.string.ga_label_tasks_filter_city)).setValue(cities.size()).build());
        }
        if (!addresses.isEmpty()) {
            tracker.send(eventBuilder.setLabel(getString(R.string.ga_label_tasks_filter_address)).setValue(addresses.size()).build());
        }
        if (!sites.isEmpty()) {
            tracker.send(eventBuilder.setLabel(getString(R.string.ga_label_tasks_filter_site)).setValue(sites.size()).build());
        }
    }

    private void setupOperationsFilter() {
        List<FilterView.Item> items = new ArrayList<>();

        // Read before setItems, so checked items survive the rebuild.
        List<String> selectedItemIds = mOperationsFilterView.getSelectedItemIds();
        Set<String> operationIds = new HashSet<>();
        synchronized (this) {
            for (LazyTask task : mTasks) {
                String operationId = task.getOperationId();
                // The first task seen for each operation id supplies the shown name, and items
                // follow mTasks' sorted order.
                if (!operationIds.contains(operationId)) {
                    FilterView.Item filterItem = new FilterView.Item(operationId, task.getOperationName(), selectedItemIds.contains(operationId));
                    items.add(filterItem);
                    operationIds.add(operationId);
                }
            }
        }

        mOperationsFilterView.setItems(items);
        // Hidden when there are no tasks.
        mOperationsFilterView.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void setupCitiesFilter() {
        List<FilterView.Item> items = new ArrayList<>();

        // Cities are offered only after an operation is chosen; otherwise the list is emptied and
        // hidden, which also clears any city selection.
        if (!mOperationsFilterView.getSelectedItemIds().isEmpty()) {
            String query = "";
            if (mSearchView != null) {
                query = mSearchView.getQuery().toString();
            }
            List<String> operationIds = mOperationsFilterView.getSelectedItemIds();
            List<String> cities = mCitiesFilterView.getSelectedItemIds();

            Set<String> cityNames = new HashSet<>();
            synchronized (this) {
                for (LazyTask task : mTasks) {
                    String cityName = task.getAddress().city;
                    // Only search and operations narrow the cities. Names are deduplicated
                    // case-insensitively: "Lyon" and "LYON" give one item with id "lyon", shown
                    // with the first spelling met.
                    if (!TextUtils.isEmpty(cityName) && !cityNames.contains(cityName.toLowerCase()) && matchesTask(task, query, operationIds, null, null, null)) {
                        FilterView.Item filterItem = new FilterView.Item(cityName.toLowerCase(), cityName, cities.contains(cityName.toLowerCase()));
                        items.add(filterItem);
                        cityNames.add(cityName.toLowerCase());
                    }
                }
            }
        }

        mCitiesFilterView.setItems(items);
        mCitiesFilterView.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void setupAddressesFilter() {
        List<FilterView.Item> items = new ArrayList<>();

        // Addresses are offered only once a city is selected.
        if (!mCitiesFilterView.getSelectedItemIds().isEmpty()) {
            String query = "";
            if (mSearchView != null) {
                query = mSearchView.getQuery().toString();
            }
            List<String> operationIds = mOperationsFilterView.getSelectedItemIds();
            List<String> cities = mCitiesFilterView.getSelectedItemIds();
            List<String> taskAddresses = mAddressesFilterView.getSelectedItemIds();

            Set<String> addresses = new HashSet<>();
            synchronized (this) {
                for (LazyTask task : mTasks) {
                    // Formatted with the same second argument, 48, as matchesOneOfAddresses, so
                    // item ids and match keys agree.
                    String address = ITPAddressUtils.formatAddress(task.getAddress(), 48);
                    if (!TextUtils.isEmpty(address) && !addresses.contains(address.toLowerCase()) && matchesTask(task, query, operationIds, cities, null, null)) {
                        FilterView.Item filterItem = new FilterView.Item(address.toLowerCase(), address, taskAddresses.contains(address.toLowerCase()));
                        items.add(filterItem);
                        addresses.add(address.toLowerCase());
                    }
                }
            }
        }

        mAddressesFilterView.setItems(items);
        mAddressesFilterView.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void setupSitesFilter() {
        List<FilterView.Item> items = new ArrayList<>();

        // Sites are offered only once an address is selected.
        if (!mAddressesFilterView.getSelectedItemIds().isEmpty()) {
            String query = "";
            if (mSearchView != null) {
                query = mSearchView.getQuery().toString();
            }
            List<String> operationIds = mOperationsFilterView.getSelectedItemIds();
            List<String> cities = mCitiesFilterView.getSelectedItemIds();
            List<String> taskAddresses = mAddressesFilterView.getSelectedItemIds();
            List<String> taskSites = mSitesFilterView.getSelectedItemIds();

            Set<String> siteIds = new HashSet<>();
            synchronized (this) {
                for (LazyTask task : mTasks) {
                    String siteId = task.getSiteId();
                    if (!TextUtils.isEmpty(siteId) && !siteIds.contains(siteId.toLowerCase()) && matchesTask(task, query, operationIds, cities, taskAddresses, null)) {
                        // The id is the lowercased site id, and the label shows underscores as
                        // spaces; for example, "north_gate" is shown as "north gate".
                        FilterView.Item filterItem = new FilterView.Item(siteId.toLowerCase(), siteId.replaceAll("_", " "), taskSites.contains(siteId.toLowerCase()));
                        items.add(filterItem);
                        siteIds.add(siteId.toLowerCase());
                    }
                }
            }
        }

        mSitesFilterView.setItems(items);
        mSitesFilterView.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private boolean matchesTask(LazyTask task, String query, List<String> operationIds, List<String> cities, List<String> addresses, List<String> sites) {
        // A null or empty list disables that criterion; the setup methods pass null for their own
        // level and those below it, so those levels do not narrow the choices.
        return matchesSearch(task, query) && matchesOneOfOperations(task, operationIds) && matchesOneOfCities(task, cities) && matchesOneOfAddresses(task, addresses) && matchesOneOfSites(task, sites);
    }

    private boolean matchesSearch(LazyTask task, String query) {
        boolean matches;
        if (TextUtils.isEmpty(query)) {
            matches = true;
        } else {
            // Search uses a different formatting argument (63) from the address filter (48).
            String address = ITPAddressUtils.formatAddress(task.getAddress(), 63);
            // Case and all whitespace are ignored on both sides; for example, query "Main St"
            // becomes "mainst", which is found in "12 Main  Street" reduced to "12mainstreet".
            matches = address.toLowerCase().replaceAll("\\s+", "").contains(query.toLowerCase().replaceAll("\\s+", ""));
        }
        return matches;
    }

    private boolean matchesOneOfOperations(LazyTask task, List<String> operationIds) {
        return operationIds == null || operationIds.isEmpty() || operationIds.contains(task.getOperationId());
    }

    private boolean matchesOneOfCities(LazyTask task, List<String> cities) {
        // && binds tighter than ||, so once any city is selected, a task without a city never
        // matches.
        return cities == null || cities.isEmpty() || !TextUtils.isEmpty(task.getAddress().city) && cities.contains(task.getAddress().city.toLowerCase());
    }

    private boolean matchesOneOfAddresses(LazyTask task, List<String> addresses) {
        boolean matches;
        if (addresses == null || addresses.isEmpty()) {
            matches = true;
        } else {
            String address = ITPAddressUtils.formatAddress(task.getAddress(), 48);
            // Compared against the lowercase ids built in setupAddressesFilter.
            matches = addresses.contains(address.toLowerCase());
        }
        return matches;
    }

    private boolean matchesOneOfSites(LazyTask task, List<String> sites) {
        // The task's site id is lowercased to match the ids built in setupSitesFilter.
        return sites == null || sites.isEmpty() || sites.contains(task.getSiteId().toLowerCase());
    }

    private void saveTasks() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Holds the fragment's monitor while clearing and rewriting, so UI code that reads
                // mTasks waits until the store holds the whole list.
                synchronized (TasksFragment.this) {
                    PersistenceHelper.clearTasks(getContext());
                    PersistenceHelper.saveTasks(getContext(), mTasks);
                }
            }
        }).start();
    }

    private void sendPendingRequests() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The queue is read off the main thread; the API callbacks then drive the sends.
                List<DbPendingRequest> pendingRequests = PersistenceHelper.loadPendingRequests(getContext());
                if (!pendingRequests.isEmpty()) {
                    sendPendingRequest(pendingRequests, 0);
                } else {
                    // An empty queue still broadcasts SYNC_FINISHED, so remote loads are turned
                    // back on.
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(App.BROADCAST_ACTION_SYNC_FINISHED));
                }
            }
        }).start();
    }

    /**
     * Sends the queued requests one at a time. The next one goes out only after the current one
     * succeeds and has been deleted. Requires 0 <= index < requests.size(), and
     * sendPendingRequests calls it only with a non-empty list. After the last success, or when an
     * HTTP error leaves nothing queued, SYNC_FINISHED is broadcast, which turns remote refresh
     * back on.
     */
    private void sendPendingRequest(final List<DbPendingRequest> requests, final int index) {
        // The size is captured once; for three requests, indexes 0 and 1 recurse and index 2
        // broadcasts.
        final int requestsCount = requests.size();
        final DbPendingRequest request = requests.get(index);
        mTaskApi.updateAction(request.taskId, request.getAction(), new ITApiCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                // Removed from the store before the next send, so a later reload of the queue no
                // longer contains it.
                PersistenceHelper.deletePendingRequest(request);
                if (index < requestsCount - 1) {
                    sendPendingRequest(requests, index + 1);
                } else {
                    Intent intent = new Intent(App.BROADCAST_ACTION_SYNC_FINISHED);
                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                }
            }

            @Override
            public void onFailure(int httpCode, @NonNull String message, @NonNull String errorBody) {
                // An HTTP error drops this task's queue and the other tasks' requests go on; without
                // an answer the queue is kept for the next start.
                if (httpCode >= 0) {
                    // After the task's requests are cancelled, the queue is reloaded from the
                    // store and restarted at index 0, so the previous list and index are dropped.
                    PersistenceHelper.cancelPendingRequests(getContext(), request.taskId);
                    sendPendingRequests();
                }
            }
        });
    }
}
