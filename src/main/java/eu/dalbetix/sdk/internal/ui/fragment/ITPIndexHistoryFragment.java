/*
 * Shows one part's history of manual energy meter readings and lets the user push readings saved
 * on the device to the server. Readings fetched from the server are merged with readings held in
 * local storage, duplicates are resolved in favour of the local copy, and the result is sorted
 * newest first into mIndexList, which also backs the adapter. With no network at start, only local
 * storage is read. A sync publishes each stored value, deletes each local reading once all of its
 * values were accepted, then reloads the list. Tapping a row or the energy button opens the meter
 * reading screen, whose result triggers a reload.
 */
package eu.dalbetix.sdk.internal.ui.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.PointTarget;
import com.google.android.gms.analytics.HitBuilders;

import eu.dalbetix.sdk.api.ITApiCallback;
import eu.dalbetix.sdk.api.ITApiError;
import eu.dalbetix.sdk.api.ITDataApi;
import eu.dalbetix.sdk.api.ITSort;
import eu.dalbetix.sdk.api.ITUserApi;
import eu.dalbetix.sdk.internal.ITPApp;
import eu.dalbetix.sdk.internal.R;
import eu.dalbetix.sdk.internal.model.ITPData;
import eu.dalbetix.sdk.internal.model.ITPEnergy;
import eu.dalbetix.sdk.internal.model.ITPIndex;
import eu.dalbetix.sdk.internal.model.ITPIndexDb;
import eu.dalbetix.sdk.internal.model.ITPSourceType;
import eu.dalbetix.sdk.internal.ui.activity.ITPMeterReadingActivity;
import eu.dalbetix.sdk.internal.ui.adapter.ITPIndexHistoryAdapter;
import eu.dalbetix.sdk.internal.ui.widget.ITPDividerItemDecoration;
import eu.dalbetix.sdk.internal.ui.widget.ITPEnergyFloatingActionButton;
import eu.dalbetix.sdk.internal.ui.widget.ITPRecyclerItemClickListener;
import eu.dalbetix.sdk.model.ITData;
import eu.dalbetix.sdk.model.ITDataResult;
import eu.dalbetix.sdk.model.ITEnergy;
import eu.dalbetix.sdk.model.ITUser;
import eu.dalbetix.sdk.util.ITConnectivityHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Display history of energy index. Can trigger a synchronization of locally saved energy index.
 */
public class ITPIndexHistoryFragment extends Fragment implements ITPRecyclerItemClickListener.OnItemClickListener, ITPEnergyFloatingActionButton.OnEnergyClickListener {
    private static final String ARG_PART_ID = "ARG_PART_ID";
    private static final String ARG_ALLOW_OFFLINE = "ARG_ALLOW_OFFLINE";
    /**
     * Passed to singleShot so the sync tooltip is shown only once for this id.
     */
    private static final long TOOLTIP_SYNC = 201609161645L;
    /**
     * Used as the page size of the single page requested, so at most this many server results are
     * loaded.
     */
    private static final int MAX_ITEM_COUNT = 365;

    private static final int REQUEST_METER_READING = 0;

    /**
     * The energies offered by the add button; their editable activity keys also form the server
     * query in loadData.
     */
    private static final ITEnergy[] ENERGIES = {
            ITEnergy.CALORIMETRY, ITEnergy.ELEC,
            ITEnergy.GAS, ITEnergy.WATER
    };

    private ITDataApi mDataApi;
    private ITUserApi mUserApi;
    private String mPartId;
    private RecyclerView mRecyclerView;
    private ITPIndexHistoryAdapter mRecyclerAdapter;
    private View mEmptyView;
    private ContentLoadingProgressBar mLoadingProgressBar;
    private ITUser mUser;
    /**
     * True from the start of sync until onSyncComplete; it hides the sync action and blocks a
     * second sync.
     */
    private boolean mSyncing;
    /**
     * Number of local readings sent in the current sync; the sync ends when mSyncResponseCount
     * reaches it.
     */
    private int mSyncRequestCount;
    private int mSyncResponseCount;
    /**
     * Set by any failed publish in the current sync and read in onSyncComplete to pick the
     * snackbar.
     */
    private boolean mSyncError;
    /**
     * Merged server and local readings, sorted newest first; row positions from the click listener
     * index into it.
     */
    private List<ITPIndex> mIndexList;

    /**
     * Defaults hold until onViewCreated reads the arguments and a load fills the list.
     */
    public ITPIndexHistoryFragment() {
        mPartId = "";
        mSyncing = false;
        mSyncRequestCount = 0;
        mSyncResponseCount = 0;
        mSyncError = false;
        mIndexList = new ArrayList<>();
    }

    /**
     * @param partId the part uuid.
     */
    public static ITPIndexHistoryFragment newInstance(String partId, boolean allowOffline) {
        ITPIndexHistoryFragment fragment = new ITPIndexHistoryFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PART_ID, partId);
        args.putBoolean(ARG_ALLOW_OFFLINE, allowOffline);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.itp_fragment_index_history, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Falls back to an empty id when the argument is absent.
        mPartId = getArguments().getString(ARG_PART_ID, "");
        mEmptyView = view.findViewById(R.id.itp_text_empty);
        mLoadingProgressBar = view.findViewById(R.id.itp_progress);
        mRecyclerView = view.findViewById(R.id.itp_recycler);

        View dimView = view.findViewById(R.id.itp_layout_dim);
        ITPEnergyFloatingActionButton addIndexButton = view.findViewById(R.id.itp_fab_add_index);
        // The add button is optional in the layout; without it only row clicks open the reading
        // screen.
        if (addIndexButton != null) {
            addIndexButton.setDimView(dimView);
            addIndexButton.setEnergies(Arrays.asList(ENERGIES));
            addIndexButton.setListener(this);
        }

        mRecyclerAdapter = new ITPIndexHistoryAdapter();
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.setAdapter(mRecyclerAdapter);
        mRecyclerView.addItemDecoration(new ITPDividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL));
        mRecyclerView.addOnItemTouchListener(new ITPRecyclerItemClickListener(getContext(), this));
    }

    /**
     * The APIs need a context, so they are created here before any load. loadUser is asynchronous,
     * so the first load may run while mUser is still null.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mUserApi = new ITUserApi(getContext());
        mDataApi = new ITDataApi(getContext());
        loadUser();
        if (ITConnectivityHelper.isNetworkAvailable(getContext())) {
            loadData();
        } else {
            loadDataOffline();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.itp_sync, menu);
    }

    /**
     * The sync action is hidden while syncing or when no reading needs sync. Each rebuild with
     * pending readings also targets the single-shot tooltip.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (isAllDataSynced() || mSyncing) {
            menu.findItem(R.id.itp_menu_action_sync).setVisible(false);
        } else {
            menu.findItem(R.id.itp_menu_action_sync).setVisible(true);
            Toolbar toolbar = getActivity().findViewById(R.id.toolbar);
            if (toolbar != null) {
                int[] location = new int[2];
                toolbar.getLocationInWindow(location);
                // Targets the middle of the toolbar's right edge; for a toolbar at window position
                // (0, 24), 1080 wide and 168 high, the point is (1080, 108).
                Point point = new Point(location[0] + toolbar.getWidth(), location[1] + toolbar.getHeight() / 2);
                new ShowcaseView.Builder(getActivity())
                        .hideOnTouchOutside()
                        .setContentText(R.string.data_sync_tooltip)
                        .setTarget(new PointTarget(point))
                        .setStyle(R.style.IntentTheme_ShowcaseView)
                        .singleShot(TOOLTIP_SYNC)
                        .build();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        if (item.getItemId() == R.id.itp_menu_action_sync) {
            sync();
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Only results of the reading screen started with REQUEST_METER_READING are handled; other
     * result codes leave the list as is.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_METER_READING) {
            switch (resultCode) {
                // A reading published online is refetched with a full server load.
                case Activity.RESULT_OK:
                    loadData();
                    break;
                // For RESULT_SAVED_OFFLINE the list is rebuilt from local storage only. The sync
                // action is offered in the snackbar only if a network is available now.
                case ITPMeterReadingActivity.RESULT_SAVED_OFFLINE:
                    final Snackbar snackbar = Snackbar.make(mRecyclerView, R.string.data_offline, Snackbar.LENGTH_LONG);
                    if (ITConnectivityHelper.isNetworkAvailable(getContext())) {
                        snackbar.setAction(R.string.action_sync, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                sync();
                            }
                        });
                    }
                    snackbar.show();
                    loadDataOffline();
                    break;
                default:
                    // do nothing
            }
        }
    }

    /**
     * Safe to index mIndexList by position because the adapter was given the same list in the same
     * order.
     */
    @Override
    public void onItemClick(View view, int position) {
        ITPIndex index = mIndexList.get(position);
        if (isIndexEditable(index)) {
            startMeterReadingActivity(index);
            if (getActivity().getApplication() instanceof ITPApp) {
                ((ITPApp) getActivity().getApplication()).getDefaultTracker()
                        .send(new HitBuilders.EventBuilder()
                        .setCategory(getString(R.string.ga_category_energy))
                        .setAction(getString(R.string.ga_action_energy_index_modify))
                        .build());
            }
        } else {
            Snackbar.make(mRecyclerView, R.string.meter_reading_edit_forbidden, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * A reading is editable when it has no sponsor, or when its sponsor equals the current user's
     * domain. While mUser is null, only readings without a sponsor pass.
     */
    private boolean isIndexEditable(@NonNull ITPIndex index) {
        return TextUtils.isEmpty(index.sponsor)
                || mUser != null && TextUtils.equals(mUser.domain, index.sponsor);
    }

    @Override
    public void onEnergyClick(ITEnergy energy) {
        startMeterReadingActivity(energy);
    }

    /**
     * On failure mUser stays null, which limits editing to readings without a sponsor.
     */
    private void loadUser() {
        mUserApi.getCurrentUser(new ITApiCallback<ITUser>() {
            @Override
            public void onSuccess(ITUser result) {
                mUser = result;
                mRecyclerAdapter.setUser(mUser);
            }

            @Override
            public void onFailure(int httpCode, @NonNull String message, @NonNull String errorBody) {
                // do nothing
            }
        });
    }

    /**
     * Clears the list and the adapter, shows the spinner, then rebuilds the list from the server
     * response plus local storage.
     */
    private void loadData() {
        mIndexList.clear();
        mRecyclerAdapter.clearIndexes();
        showLoadingView();
        // A set, so keys shared by several energies are sent only once.
        Set<String> activityKeys = new HashSet<>();
        for (ITEnergy energy : ENERGIES) {
            activityKeys.addAll(ITPEnergy.getEditableEnergyActivityKeys(energy));
        }
        String[] activityKeysArray = activityKeys.toArray(new String[activityKeys.size()]);
        ITSort sortByTimestampDescending = new ITSort("timestamp", ITSort.Order.DESCENDING);
        // Asks for manual snapshots of this part for those keys, newest first, first page only.
        mDataApi.getByPartId(mPartId, ITData.Type.SNAPSHOT, activityKeysArray, ITData.Granularity.MANUAL, sortByTimestampDescending, MAX_ITEM_COUNT, 1, new ITApiCallback<List<ITDataResult>>() {
            @Override
            public void onSuccess(List<ITDataResult> result) {
                // The callback may arrive after the fragment is detached; without this check
                // getActivity() and getContext() would not be usable.
                if (isAdded()) {
                    // Only server results whose stream maps to a human source become rows.
                    List<ITDataResult> humanDataResults = filterDataResultsFromHumanStreams(result);
                    mIndexList.addAll(ITPData.getHumanIndices(humanDataResults));
                    // Local readings are appended after server ones so removeDuplicates can
                    // replace a server reading with its pending local copy.
                    mIndexList.addAll(buildIndexListFromDb());
                    removeDuplicates();
                    // Compares boxed longs for descending timestamps, so 2000 sorts before 1000
                    // with no subtraction that could overflow.
                    Collections.sort(mIndexList, new Comparator<ITPIndex>() {
                        @Override
                        public int compare(ITPIndex first, ITPIndex second) {
                            return Long.valueOf(second.timestamp).compareTo(first.timestamp);
                        }
                    });
                    mRecyclerAdapter.setIndexes(mIndexList);
                    if (mIndexList.isEmpty()) {
                        showEmptyView();
                    } else {
                        showResultsView();
                    }
                    // Rebuilds the menu so sync visibility follows the new list.
                    getActivity().invalidateOptionsMenu();
                }
            }

            @Override
            public void onFailure(int httpCode, @NonNull String message, @NonNull String errorBody) {
                // The list was cleared when the request began, so the view shown depends only on
                // what was added since.
                if (isAdded()) {
                    message = ITApiError.getHumanReadableMessage(getContext(), httpCode, message);
                    Snackbar.make(mRecyclerView, message, Snackbar.LENGTH_LONG).show();
                    if (mIndexList.isEmpty()) {
                        showEmptyView();
                    } else {
                        showResultsView();
                    }
                    getActivity().invalidateOptionsMenu();
                }
            }
        });
    }

    /**
     * Runs without the server: server rows already in the list are kept, and local rows are reread
     * from storage.
     */
    private void loadDataOffline() {
        // Drops previous local rows first, so a stored reading that was edited or deleted does not
        // remain in its old form.
        removeDbDataFromIndexList();
        mIndexList.addAll(buildIndexListFromDb());
        removeDuplicates();
        Collections.sort(mIndexList, new Comparator<ITPIndex>() {
            @Override
            public int compare(ITPIndex first, ITPIndex second) {
                return Long.valueOf(second.timestamp).compareTo(first.timestamp);
            }
        });
        mRecyclerAdapter.setIndexes(mIndexList);
        if (mIndexList.isEmpty()) {
            showEmptyView();
        } else {
            showResultsView();
        }
        getActivity().invalidateOptionsMenu();
    }

    /**
     * {@link #mIndexList} contains all indices from WS and DB, this function removes indices from
     * DB.
     */
    private void removeDbDataFromIndexList() {
        List<ITPIndex> newIndexList = new ArrayList<>();
        for (ITPIndex index : mIndexList) {
            if (!index.needSync()) {
                newIndexList.add(index);
            }
        }
        mIndexList.clear();
        mIndexList.addAll(newIndexList);
    }

    /**
     * For each duplicate, keep only index to sync.
     */
    private void removeDuplicates() {
        List<ITPIndex> indicesToKeep = new ArrayList<>();
        for (ITPIndex indexToAdd : mIndexList) {
            ITPIndex duplicate = null;
            for (ITPIndex indexAlreadyAdded : indicesToKeep) {
                if (ITPIndex.areDuplicates(indexToAdd, indexAlreadyAdded)) {
                    duplicate = indexAlreadyAdded;
                    break;
                }
            }
            if (indexToAdd.needSync()) {
                // Keep index to sync
                indicesToKeep.add(indexToAdd);
                // And delete its duplicate
                if (duplicate != null) {
                    indicesToKeep.remove(duplicate);
                }
            } else if (duplicate == null) {
                // Keep non-duplicated synced index
                indicesToKeep.add(indexToAdd);
            }
        }
        mIndexList.clear();
        mIndexList.addAll(indicesToKeep);
    }

    /**
     * Results with a null stream are dropped, as are those whose source is not human.
     */
    private List<ITDataResult> filterDataResultsFromHumanStreams(List<ITDataResult> dataResults) {
        List<ITDataResult> humanDataResults = new ArrayList<>();
        for (ITDataResult dataResult : dataResults) {
            if (dataResult.stream != null) {
                ITPSourceType source = ITPSourceType.fromStream(dataResult.stream);
                if (source == ITPSourceType.HUMAN) {
                    humanDataResults.add(dataResult);
                }
            }
        }
        return humanDataResults;
    }

    /**
     * Without a loaded user the domain is empty. Stored rows whose conversion throws
     * IllegalArgumentException are left out of the list.
     */
    private List<ITPIndex> buildIndexListFromDb() {
        List<ITPIndexDb> indicesFromDb = ITPIndexDb.getByPartId(mPartId);
        List<ITPIndex> indexList = new ArrayList<>();
        for (ITPIndexDb indexFromDb : indicesFromDb) {
            try {
                String domain = mUser == null ? "" : mUser.domain;
                indexList.add(new ITPIndex(indexFromDb, domain));
            } catch (IllegalArgumentException e) {
                // Skip indices that cannot be converted
            }
        }
        return indexList;
    }

    /**
     * True on an empty list, so the sync action is hidden when there is nothing to show.
     */
    private boolean isAllDataSynced() {
        boolean allDataSynced = true;
        for (ITPIndex index : mIndexList) {
            if (index.needSync()) {
                allDataSynced = false;
                break;
            }
        }
        return allDataSynced;
    }

    @NonNull
    private List<ITPIndexDb> getIndicesToSync() {
        List<ITPIndexDb> indicesToSync = new ArrayList<>();
        for (ITPIndex index : mIndexList) {
            if (index.needSync()) {
                indicesToSync.add(index.indexToSync);
            }
        }
        return indicesToSync;
    }

    /**
     * Without a network only a snackbar is shown. A call made while a sync runs is ignored.
     */
    private void sync() {
        if (!ITConnectivityHelper.isNetworkAvailable(getContext())) {
            Snackbar.make(mRecyclerView, R.string.data_sync_offline, Snackbar.LENGTH_LONG).show();
        } else if (!mSyncing) {
            synchronized (this) {
                mSyncing = true;
                mSyncError = false;
                mSyncResponseCount = 0;
                // Counters are reset before any request, and the request count is set before
                // publishing, so no callback compares against a stale total.
                mSyncRequestCount = 0;
                getActivity().invalidateOptionsMenu();
                List<ITPIndexDb> indicesToSync = getIndicesToSync();
                mSyncRequestCount = indicesToSync.size();
                for (ITPIndexDb index : indicesToSync) {
                    syncIndex(index);
                }
                // With nothing to send no callback would fire, so completion is triggered
                // directly.
                if (indicesToSync.isEmpty()) {
                    onSyncComplete();
                }
            }
        }
    }

    /**
     * Publishes each activity value of one stored reading as a trusted manual snapshot at the
     * reading's timestamp. All of these calls share one callback that counts results for this
     * reading.
     */
    private void syncIndex(final ITPIndexDb index) {
        ITApiCallback<Void> callback = new ITApiCallback<Void>() {
            // Per-reading state: resultCount counts answered values, and error records a failure
            // of any of them.
            private int resultCount = 0;
            private boolean error = false;

            @Override
            public void onSuccess(Void nothing) {
                onResult();
            }

            @Override
            public void onFailure(int httpCode, @NonNull String message, @NonNull String errorBody) {
                error = true;
                // Also marks the whole sync as failed for the final snackbar.
                mSyncError = true;
                onResult();
            }

            private void onResult() {
                // Here this is the callback object, so the lock is per reading rather than the
                // fragment's.
                synchronized (this) {
                    // Acts only once every value of this reading has answered. For a reading with
                    // values for 3 activities, the third answer passes. The local record is
                    // deleted only if all 3 succeeded.
                    if (++resultCount >= index.values.size() && isAdded()) {
                        if (!error) {
                            // when all activities have been sent, delete local index
                            index.delete();
                        }
                        // When all indices have been treated, prompt result
                        if (++mSyncResponseCount >= mSyncRequestCount) {
                            // With 2 readings sent, completion runs when the second reading's last
                            // value answers.
                            onSyncComplete();
                        }
                    }
                }
            }
        };

        for (Map.Entry<String, Number> entry : index.values.entrySet()) {
            String activity = entry.getKey();
            Number value = entry.getValue();
            mDataApi.publishToPartWithId(
                    mPartId,
                    activity,
                    ITData.Type.SNAPSHOT,
                    index.timestamp,
                    value.doubleValue(),
                    ITData.TrustLevel.TRUSTED_MANUAL,
                    callback);
        }
    }

    /**
     * Clears the syncing flag, then reloads from the server when a network is available, otherwise
     * from local storage. Readings that failed stay stored and show as pending again. The snackbar
     * reports failure if any publish in this sync failed.
     */
    private void onSyncComplete() {
        mSyncing = false;
        getActivity().invalidateOptionsMenu();
        if (ITConnectivityHelper.isNetworkAvailable(getContext())) {
            loadData();
        } else {
            loadDataOffline();
        }
        synchronized (this) {
            if (mSyncError) {
                Snackbar.make(mRecyclerView, R.string.data_sync_failed, Snackbar.LENGTH_LONG).show();
            } else {
                Snackbar.make(mRecyclerView, R.string.data_sync_success, Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The spinner is hidden and the empty text removed; the rows themselves are filled by
     * setIndexes.
     */
    private void showResultsView() {
        mLoadingProgressBar.hide();
        mEmptyView.setVisibility(View.GONE);
    }

    private void showLoadingView() {
        mEmptyView.setVisibility(View.GONE);
        mLoadingProgressBar.show();
    }

    /**
     * Also clears the adapter so no old rows remain behind the empty text.
     */
    private void showEmptyView() {
        mLoadingProgressBar.hide();
        mEmptyView.setVisibility(View.VISIBLE);
        mRecyclerAdapter.clearIndexes();
    }

    /**
     * Does nothing for a null energy. Values and time are added only for a non-empty map, and null
     * values are left out of the bundle. A stored record id marks the edit of a local reading. The
     * offline flag comes from the arguments given to newInstance.
     */
    private void startMeterReadingActivity(ITEnergy energy, @Nullable Map<String, Number> values, long timestamp, @Nullable Long dbIndexId) {
        if (energy != null) {
            Intent intent = new Intent(getContext(), ITPMeterReadingActivity.class);
            intent.putExtra(ITPMeterReadingActivity.EXTRA_PART_ID, mPartId);
            intent.putExtra(ITPMeterReadingActivity.EXTRA_ENERGY, energy.name());
            if (values != null && !values.isEmpty()) {
                Bundle valuesBundle = new Bundle();
                for (Map.Entry<String, Number> entry : values.entrySet()) {
                    String activity = entry.getKey();
                    Number value = entry.getValue();
                    if (value != null) {
                        valuesBundle.putDouble(activity, value.doubleValue());
                    }
                }
                intent.putExtra(ITPMeterReadingActivity.EXTRA_VALUES, valuesBundle);
                intent.putExtra(ITPMeterReadingActivity.EXTRA_TIME, timestamp);
            }
            if (dbIndexId != null) {
                intent.putExtra(ITPMeterReadingActivity.EXTRA_DB_INDEX_ID, dbIndexId);
            }
            intent.putExtra(
                    ITPMeterReadingActivity.EXTRA_ALLOW_OFFLINE,
                    getArguments().getBoolean(ARG_ALLOW_OFFLINE, false)
            );
            startActivityForResult(intent, REQUEST_METER_READING);
        }
    }

    /**
     * Opens an empty form for a new reading; the timestamp 0 is not sent because no values are
     * passed. It also records an analytics event when the application provides a tracker.
     */
    private void startMeterReadingActivity(ITEnergy energy) {
        startMeterReadingActivity(energy, null, 0, null);
        if (getActivity().getApplication() instanceof ITPApp) {
            ((ITPApp) getActivity().getApplication()).getDefaultTracker()
                    .send(new HitBuilders.EventBuilder()
                    .setCategory(getString(R.string.ga_category_energy))
                    .setAction(getString(R.string.ga_action_energy_index_new))
                    .setLabel(getString(R.string.ga_label_energy_index_new_from_history))
                    .build());
        }
    }

    /**
     * Opens the form prefilled with the row's energy, values and time. The stored record id is
     * added only when the row comes from local storage.
     */
    private void startMeterReadingActivity(ITPIndex index) {
        if (index != null) {
            Long dbIndexId = null;
            if (index.indexToSync != null) {
                dbIndexId = index.indexToSync.getId();
            }
            startMeterReadingActivity(index.energy, index.values, index.timestamp, dbIndexId);
        }
    }
}
