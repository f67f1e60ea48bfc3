/*
 * Shows a searchable list of devices that stays empty until the user submits a query in the
 * options-menu SearchView; that submit calls loadDevices, which runs a limited search through
 * DeviceApi. Device types are fetched once when the activity is created and matched onto devices
 * by name in updateDevicesType. That method runs both when types arrive and when devices arrive,
 * so either response may come first. setDevices copies the results into mDevices, then refreshUi
 * switches between the recycler and the empty view. The add button opens StockActivity with the
 * loaded types and is made visible only for users holding both required roles.
 */
package eu.dalbetix.app.devices.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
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
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import eu.dalbetix.app.devices.App;
import eu.dalbetix.app.devices.data.api.DeviceApi;
import eu.dalbetix.app.devices.data.model.Device;
import eu.dalbetix.app.devices.ui.activity.DeviceActivity;
import eu.dalbetix.app.devices.ui.activity.StockActivity;
import eu.dalbetix.app.devices.ui.adapter.DeviceAdapter;
import eu.dalbetix.app.devices.util.di.Injector;
import eu.dalbetix.sdk.api.ITApiCallback;
import eu.dalbetix.sdk.api.ITApiError;
import eu.dalbetix.sdk.api.ITUserApi;
import eu.dalbetix.sdk.internal.ui.widget.ITPDividerItemDecoration;
import eu.dalbetix.sdk.internal.ui.widget.ITPRecyclerItemClickListener;
import eu.dalbetix.sdk.model.ITDeviceType;
import eu.dalbetix.sdk.model.ITUser;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class DevicesFragment
    extends Fragment
    implements View.OnClickListener, ITPRecyclerItemClickListener.OnItemClickListener {

  /**
   * Maximum number of devices requested per search; when the server reports a larger total count,
   * loadDevices shows a Snackbar saying the limit was exceeded.
   */
  private static final int SEARCH_LIMIT = 20;

  /**
   * The current user needs both this entity role and STOCK_USER_ROLE for the add button to be
   * shown.
   */
  private static final String STOCK_ENTITY_ROLE = "owner";

  private static final String STOCK_USER_ROLE = "admin";

  @Inject DeviceApi mDeviceApi;

  @Inject ITUserApi mUserApi;

  private DeviceAdapter mAdapter;

  private FloatingActionButton mAddButton;

  private ImageView mEmptyImageView;

  private TextView mEmptyTextView;

  private View mEmptyView;

  /**
   * Only ever cleared and refilled in place by setDevices; updateDevicesType sets the type field
   * on the devices it holds.
   */
  private List<Device> mDevices = new ArrayList<>();

  /**
   * Kept as an ArrayList because putParcelableArrayListExtra in onClick requires that type, which
   * is why loadDeviceTypes refills it in place instead of replacing it.
   */
  private ArrayList<ITDeviceType> mDeviceTypes = new ArrayList<>();

  private SwipeRefreshLayout mRefreshLayout;

  /**
   * Set only in onCreateOptionsMenu, so onClick must check it for null before expanding it.
   */
  private MenuItem mSearchItem;

  /**
   * Also set only in onCreateOptionsMenu; loadDevices and refreshEmptyView treat a null view as an
   * empty query.
   */
  private SearchView mSearchView;

  @Override
  public void onCreate(@Nullable final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Injection must come before onActivityCreated, which calls mDeviceApi and mUserApi.
    Injector.inject(this);
    // Without this the search menu is never inflated and no query can be entered.
    setHasOptionsMenu(true);
  }

  @Nullable
  @Override
  public View onCreateView(
      final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    return inflater.inflate(
        eu.dalbetix.app.devices.R.layout.fragment_devices, container, false /* attachToRoot */);
  }

  @Override
  public void onViewCreated(final View view, final Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    mEmptyView = view.findViewById(eu.dalbetix.app.devices.R.id.layout_empty);
    mEmptyView.setOnClickListener(this);
    mEmptyTextView = view.findViewById(eu.dalbetix.app.devices.R.id.text_empty);
    mEmptyImageView = view.findViewById(eu.dalbetix.app.devices.R.id.image_empty);
    mRefreshLayout = view.findViewById(eu.dalbetix.app.devices.R.id.layout_refresh);
    mRefreshLayout.setColorSchemeResources(eu.dalbetix.app.devices.R.color.accent);
    mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
      @Override
      public void onRefresh() {
        loadDevices();
      }
    });
    mAdapter = new DeviceAdapter();
    RecyclerView recycler = view.findViewById(eu.dalbetix.app.devices.R.id.recycler);
    recycler.addItemDecoration(new ITPDividerItemDecoration(getContext(), LinearLayoutManager.VERTICAL));
    recycler.setAdapter(mAdapter);
    recycler.setHasFixedSize(true);
    recycler.setLayoutManager(new LinearLayoutManager(getContext()));
    // Taps on rows are passed to onItemClick with the adapter position.
    recycler.addOnItemTouchListener(new ITPRecyclerItemClickListener(getContext(), this));
    mAddButton = view.findViewById(eu.dalbetix.app.devices.R.id.button_add);
    mAddButton.setOnClickListener(this);
  }

  @Override
  public void onActivityCreated(final Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Both requests are asynchronous, so their callbacks may return in either order, whatever the
    // call order here.
    loadDeviceTypes();
    showStockButtonIfUserIsAllowed();
  }

  @Override
  public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
    inflater.inflate(eu.dalbetix.app.devices.R.menu.itp_search, menu);
    mSearchItem = menu.findItem(eu.dalbetix.app.devices.R.id.itp_menu_action_search);
    mSearchView = (SearchView) MenuItemCompat.getActionView(mSearchItem);
    MenuItemCompat.setOnActionExpandListener(mSearchItem, new MenuItemCompat.OnActionExpandListener() {
      @Override
      public boolean onMenuItemActionExpand(final MenuItem item) {
        return true;
      }

      @Override
      public boolean onMenuItemActionCollapse(final MenuItem item) {
        // Clearing the query without submitting avoids a search; loadDevices then sees an empty
        // query and empties the list.
        mSearchView.setQuery("", false /* submit */);
        loadDevices();
        return true;
      }
    });
    mSearchView.setQueryHint(getText(eu.dalbetix.app.devices.R.string.devices_search_hint));
    mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
      @Override
      public boolean onQueryTextSubmit(final String query) {
        mSearchView.clearFocus();
        loadDevices();
        return true;
      }

      @Override
      public boolean onQueryTextChange(final String newText) {
        // Returning false leaves typing to the default handling, so a search runs only on submit
        // and not on each keystroke.
        return false;
      }
    });
    mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
      @Override
      public boolean onClose() {
        mSearchView.setQuery("", false /* submit */);
        loadDevices();
        // Returning false lets the SearchView carry on with its default close behaviour after the
        // list is cleared.
        return false;
      }
    });
  }

  @Override
  public void onClick(final View view) {
    switch (view.getId()) {
      // A tap on the empty view, its text or its image opens the search field so the user can type
      // a query.
      case eu.dalbetix.app.devices.R.id.text_empty:
      case eu.dalbetix.app.devices.R.id.layout_empty:
      case eu.dalbetix.app.devices.R.id.image_empty:
        if (mSearchItem != null) {
          mSearchItem.expandActionView();
        }
        break;
      case eu.dalbetix.app.devices.R.id.button_add:
        final Intent stockIntent = new Intent(getContext(), StockActivity.class);
        // Passes the device types loaded so far; if getTypes failed or has not returned yet, this
        // list is empty.
        stockIntent.putParcelableArrayListExtra(StockActivity.EXTRA_DEVICE_TYPES, mDeviceTypes);
        startActivity(stockIntent);
        break;
      default:
        break;
    }
  }

  @Override
  public void onItemClick(final View view, final int position) {
    // The position indexes the list most recently handed to the adapter through setDevices.
    final Device device = mAdapter.getItem(position);
    final Intent deviceIntent = new Intent(getActivity(), DeviceActivity.class);
    deviceIntent.putExtra(DeviceActivity.EXTRA_DEVICE, device);
    startActivity(deviceIntent);
  }

  private void showStockButtonIfUserIsAllowed() {
    mUserApi.getCurrentUser(new ITApiCallback<ITUser>() {
      @Override
      public void onSuccess(@NonNull final ITUser user) {
        // Both roles are required: a user with the owner entity role but no admin user role leaves
        // the button as it was, and so does a failed request.
        if (user.entityRoles.contains(STOCK_ENTITY_ROLE) && user.userRoles.contains(STOCK_USER_ROLE)) {
          mAddButton.setVisibility(View.VISIBLE);
        }
      }

      @Override
      public void onFailure(
          final int httpCode, @NonNull final String message, @NonNull final String errorBody) {
        // Ignored
      }
    });
  }

  private void loadDeviceTypes() {
    mDeviceApi.getTypes(new ITApiCallback<List<ITDeviceType>>() {
      @Override
      public void onSuccess(@NonNull final List<ITDeviceType> result) {
        // Refilled in place so the field keeps its ArrayList instance; the types are stored even
        // after detach, and only the view update waits for isAdded.
        mDeviceTypes.clear();
        mDeviceTypes.addAll(result);
        if (isAdded()) {
          updateDevicesType();
        }
      }

      @Override
      public void onFailure(
          final int httpCode, @NonNull final String message, @NonNull final String errorBody) {
        // Ignored
      }
    });
  }

  private void loadDevices() {
    // The query stays empty until the options menu exists, so an early refresh simply clears the
    // list.
    String query = "";
    if (mSearchView != null) {
      query = mSearchView.getQuery().toString();
    }
    if (TextUtils.isEmpty(query)) {
      // No request is made for an empty query: the list is cleared and the empty view shows its
      // search prompt.
      setDevices(null /* devices */);
    } else {
      // Shows the spinner during the search; both callbacks clear it, but only while the fragment
      // is still added.
      mRefreshLayout.setRefreshing(true);
      mDeviceApi.search(query, SEARCH_LIMIT, new ITApiCallback<Device.DeviceList>() {
          @Override
          public void onSuccess(@NonNull final Device.DeviceList result) {
            // Callbacks may arrive after the fragment has been detached, when its views and
            // context are unusable, so the results are then dropped.
            if (isAdded()) {
              setDevices(result.devices);
              mRefreshLayout.setRefreshing(false);
              // count is the server's total number of matches: for example, 35 matches with
              // SEARCH_LIMIT 20 return 20 devices, and the Snackbar tells the user the list is cut
              // short.
              if (result.count > result.devices.size()) {
                Snackbar.make(
                    mRefreshLayout,
                    eu.dalbetix.app.devices.R.string.devices_search_exceed_limit,
                    Snackbar.LENGTH_LONG /* duration */)
                    .show();
              }
            }
          }

          @Override
          public void onFailure(
              final int httpCode, @NonNull final String message, @NonNull final String errorBody) {
            if (isAdded()) {
              // Builds user-facing text from the HTTP code and message; the error body is not
              // shown.
              final String readableMessage =
                  ITApiError.getHumanReadableMessage(getContext(), httpCode, message);
              Snackbar.make(
                  mEmptyView,
                  readableMessage,
                  Snackbar.LENGTH_LONG /* duration */)
                  .show();
              mRefreshLayout.setRefreshing(false);
            }
          }
        });
    }
  }

  /**
   * Copies the given list into mDevices, and null means clear. Types are matched before the UI
   * refresh so that rows appear with their types.
   */
  private void setDevices(final List<Device> devices) {
    mDevices.clear();
    if (devices != null) {
      mDevices.addAll(devices);
    }
    updateDevicesType();
    refreshUi();
    // The analytics event is sent only for non-empty results, with the device count as its value;
    // for example, 7 devices give a value of 7.
    if (!mDevices.isEmpty()) {
      ((App) getActivity().getApplication()).getDefaultTracker().send(new HitBuilders.EventBuilder()
          .setCategory(getString(eu.dalbetix.app.devices.R.string.ga_category_devices))
          .setAction(getString(eu.dalbetix.app.devices.R.string.ga_action_devices_load))
          .setValue(mDevices.size())
          .build());
    }
  }

  /**
   * For each device, scans the types for the first one whose fullName equals the device's
   * typeName, using a null-safe comparison. Devices with no match keep their current type. The
   * cost grows with the number of devices times the number of types.
   */
  private void updateDevicesType() {
    for (final Device device : mDevices) {
      for (final ITDeviceType deviceType : mDeviceTypes) {
        if (TextUtils.equals(device.typeName, deviceType.fullName)) {
          device.type = deviceType;
          break;
        }
      }
    }
    // Rebinds the rows so newly assigned types show, even when this is called from loadDeviceTypes
    // with no change to the list.
    mAdapter.notifyDataSetChanged();
  }

  private void refreshUi() {
    refreshRecycler();
    refreshEmptyView();
  }

  private void refreshRecycler() {
    mAdapter.setDevices(mDevices);
    // When the list is empty the refresh layout, and the recycler inside it, is hidden so that the
    // empty view shown by refreshEmptyView takes its place.
    mRefreshLayout.setVisibility(mDevices.isEmpty() ? View.INVISIBLE : View.VISIBLE);
  }

  private void refreshEmptyView() {
    // A non-empty query with no results shows the empty image and the no-results text; with no
    // query, the search image and the prompt are shown instead.
    if (mSearchView != null && !TextUtils.isEmpty(mSearchView.getQuery())) {
      mEmptyImageView.setImageResource(eu.dalbetix.app.devices.R.drawable.empty);
      mEmptyTextView.setText(eu.dalbetix.app.devices.R.string.devices_empty);
    } else {
      mEmptyImageView.setImageResource(eu.dalbetix.app.devices.R.drawable.search);
      mEmptyTextView.setText(eu.dalbetix.app.devices.R.string.devices_search);
    }
    mEmptyView.setVisibility(mDevices.isEmpty() ? View.VISIBLE : View.INVISIBLE);
  }
}
