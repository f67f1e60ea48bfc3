/*
 * Lists the devices linked to one device that is passed in through newInstance. The list is loaded
 * from DeviceApi.getLinkedDevices when the activity is created and again on swipe-to-refresh.
 * Device types are fetched in parallel and matched onto the devices by name in updateDevicesType;
 * both callbacks call it, so the two responses may arrive in either order. Tapping a row opens
 * DeviceActivity for that device. The fragment_devices layout is reused, with the empty text and
 * image fixed to the linked-devices message.
 */
package eu.dalbetix.app.devices.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import eu.dalbetix.app.devices.data.api.DeviceApi;
import eu.dalbetix.app.devices.data.model.Device;
import eu.dalbetix.app.devices.ui.activity.DeviceActivity;
import eu.dalbetix.app.devices.ui.adapter.DeviceAdapter;
import eu.dalbetix.app.devices.util.di.Injector;
import eu.dalbetix.sdk.api.ITApiCallback;
import eu.dalbetix.sdk.api.ITApiError;
import eu.dalbetix.sdk.internal.ui.widget.ITPDividerItemDecoration;
import eu.dalbetix.sdk.internal.ui.widget.ITPRecyclerItemClickListener;
import eu.dalbetix.sdk.model.ITDeviceType;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class DevicesLinkedFragment
    extends Fragment
    implements ITPRecyclerItemClickListener.OnItemClickListener {

  /**
   * Bundle key under which newInstance stores the device and onActivityCreated reads it back.
   */
  private static final String ARG_DEVICE = "ARG_DEVICE";

  @Inject DeviceApi mDeviceApi;

  private DeviceAdapter mAdapter;

  /**
   * Read from the arguments in onActivityCreated; loadDevices uses its id, so it must be set
   * before the first load.
   */
  private Device mDevice;

  private TextView mEmptyTextView;

  /**
   * Replaced by reference in setDevices with the list from the response, not copied.
   */
  private List<Device> mDevices = new ArrayList<>();

  /**
   * Starts empty so that updateDevicesType can run before the types arrive, and is then replaced
   * by reference with the response list.
   */
  private List<ITDeviceType> mDeviceTypes = new ArrayList<>();

  private SwipeRefreshLayout mRefreshLayout;

  /**
   * Creates the fragment with the device stored in its arguments Bundle, which Android keeps when
   * it recreates the fragment.
   */
  public static DevicesLinkedFragment newInstance(final Device device) {
    final DevicesLinkedFragment fragment = new DevicesLinkedFragment();
    final Bundle args = new Bundle();
    args.putParcelable(ARG_DEVICE, device);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(@Nullable final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Injector.inject(this);
  }

  @Nullable
  @Override
  public View onCreateView(
      final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
    return inflater.inflate(
        eu.dalbetix.app.devices.R.layout.fragment_devices,
        container,
        false /* attachToRoot */);
  }

  @Override
  public void onViewCreated(final View view, final Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    mEmptyTextView = view.findViewById(eu.dalbetix.app.devices.R.id.text_empty);
    // The text and image are set once here, because this screen has no search and only one empty
    // state.
    mEmptyTextView.setText(eu.dalbetix.app.devices.R.string.devices_linked_empty);
    ImageView emptyImageView = view.findViewById(eu.dalbetix.app.devices.R.id.image_empty);
    emptyImageView.setImageResource(eu.dalbetix.app.devices.R.drawable.empty);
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
    recycler.addItemDecoration(new ITPDividerItemDecoration(
        getContext(), LinearLayoutManager.VERTICAL));
    recycler.setAdapter(mAdapter);
    recycler.setHasFixedSize(true);
    recycler.setLayoutManager(new LinearLayoutManager(getContext()));
    recycler.addOnItemTouchListener(new ITPRecyclerItemClickListener(getContext(), this));
  }

  @Override
  public void onActivityCreated(final Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Must come before loadDevices, which reads mDevice.id.
    mDevice = getArguments().getParcelable(ARG_DEVICE);
    loadDevices();
    loadDeviceTypes();
  }

  @Override
  public void onItemClick(final View view, final int position) {
    final Device device = mAdapter.getItem(position);
    final Intent deviceIntent = new Intent(getActivity(), DeviceActivity.class);
    deviceIntent.putExtra(DeviceActivity.EXTRA_DEVICE, device);
    startActivity(deviceIntent);
  }

  private void loadDeviceTypes() {
    mDeviceApi.getTypes(new ITApiCallback<List<ITDeviceType>>() {
      @Override
      public void onSuccess(@NonNull final List<ITDeviceType> result) {
        // Stored even after detach; only the view update waits for isAdded.
        mDeviceTypes = result;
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
    // Each response replaces the whole list, and both callbacks stop the swipe spinner while the
    // fragment is added.
    mDeviceApi.getLinkedDevices(mDevice.id, new ITApiCallback<Device.DeviceList>() {
      @Override
      public void onSuccess(@NonNull final Device.DeviceList result) {
        // Results that arrive after detach are dropped, because the views may be gone.
        if (isAdded()) {
          setDevices(result.devices);
          mRefreshLayout.setRefreshing(false);
        }
      }

      @Override
      public void onFailure(
          final int httpCode, @NonNull final String message, @NonNull final String errorBody) {
        if (isAdded()) {
          final String readableMessage =
              ITApiError.getHumanReadableMessage(getContext(), httpCode, message);
          // The empty text view serves as the anchor for the Snackbar.
          Snackbar.make(
              mEmptyTextView,
              readableMessage,
              Snackbar.LENGTH_LONG /* duration */)
              .show();
          mRefreshLayout.setRefreshing(false);
        }
      }
    });
  }

  private void setDevices(final List<Device> devices) {
    // The list is taken as it is, so mDevices and the response share one list object.
    mDevices = devices;
    updateDevicesType();
    refreshUi();
  }

  private void updateDevicesType() {
    // The first type whose fullName equals the device's typeName wins; devices with no match keep
    // their current type.
    for (final Device device : mDevices) {
      for (final ITDeviceType deviceType : mDeviceTypes) {
        if (TextUtils.equals(device.typeName, deviceType.fullName)) {
          device.type = deviceType;
          break;
        }
      }
    }
    mAdapter.notifyDataSetChanged();
  }

  private void refreshUi() {
    mAdapter.setDevices(mDevices);
    // Only the empty text is toggled; GONE removes it from the layout while there are devices to
    // show.
    mEmptyTextView.setVisibility(mDevices.isEmpty() ? View.VISIBLE : View.GONE);
  }
}
