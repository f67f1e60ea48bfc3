/*
 * Shows the details of the device passed as an argument: four status rows with tinted icons,
 * optional identity and address fields, and a map marker at the device's location. When the device
 * has a task, it also shows a button that opens TaskActivity for it. onCreate injects the two
 * APIs, onViewCreated only looks up views, and onActivityCreated fills everything from mDevice
 * before starting loadDeviceTask. That chain fetches the device's task, then the task templates,
 * stores the matching template inside the task and reveals the button; startTaskActivity later
 * reads that template back to label the task.
 */
package eu.dalbetix.app.devices.ui.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import eu.dalbetix.app.devices.R;
import eu.dalbetix.app.devices.data.api.DeviceApi;
import eu.dalbetix.app.devices.data.model.Device;
import eu.dalbetix.app.devices.ui.activity.TaskActivity;
import eu.dalbetix.app.devices.util.ResourceUtils;
import eu.dalbetix.app.devices.util.di.Injector;
import eu.dalbetix.sdk.api.ITApiCallback;
import eu.dalbetix.sdk.api.ITTaskApi;
import eu.dalbetix.sdk.internal.util.ITPAddressUtils;
import eu.dalbetix.sdk.internal.util.ITPMapUtils;
import eu.dalbetix.sdk.model.ITTask;
import eu.dalbetix.sdk.model.ITTaskTemplate;

import java.util.List;

import javax.inject.Inject;

/**
 * The only intent of this {@link Fragment} is to show
 * the information related to a {@link Device}.
 */
public class DeviceInfoFragment extends Fragment {

    /**
     * Argument key shared by newInstance and onActivityCreated.
     */
    private static final String ARG_DEVICE = "ARG_DEVICE";

    /**
     * Both APIs are set by Injector.inject in onCreate and are used only from loadDeviceTask.
     */
    @Inject
    DeviceApi mDeviceApi;

    @Inject
    ITTaskApi mTaskApi;

    private ImageView mConfigurationImageView;
    private ImageView mLastCommunicationImageView;
    private ImageView mDataImageView;
    private ImageView mPowerImageView;
    private TextView mConfigurationTextView;
    private TextView mLastCommunicationTextView;
    private TextView mDataTextView;
    private TextView mPowerTextView;

    private TextView mEntityTextView;
    private TextView mOwnerTextView;
    private TextView mNetworkProviderTextView;
    private TextView mNetworkIdTextView;
    private TextView mAddressTextView;

    /**
     * Container for the map, hidden when the device has no valid location.
     */
    private View mMapView;
    /**
     * Made visible only by showTaskButton, once a task has been fetched.
     */
    private FloatingActionButton mTaskButton;

    private Device mDevice;

    public static DeviceInfoFragment newInstance(Device device) {
        DeviceInfoFragment fragment = new DeviceInfoFragment();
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
        return inflater.inflate(R.layout.fragment_device_info, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mConfigurationImageView = view.findViewById(R.id.image_configuration);
        mLastCommunicationImageView = view.findViewById(R.id.image_last_communication);
        mDataImageView = view.findViewById(R.id.image_data);
        mPowerImageView = view.findViewById(R.id.image_power);

        mConfigurationTextView = view.findViewById(R.id.text_configuration);
        mLastCommunicationTextView = view.findViewById(R.id.text_last_communication);
        mDataTextView = view.findViewById(R.id.text_data);
        mPowerTextView = view.findViewById(R.id.text_power);

        mEntityTextView = view.findViewById(R.id.text_entity);
        mOwnerTextView = view.findViewById(R.id.text_owner);
        mNetworkProviderTextView = view.findViewById(R.id.text_network_provider);
        mNetworkIdTextView = view.findViewById(R.id.text_network_id);
        mAddressTextView = view.findViewById(R.id.text_address);

        mMapView = view.findViewById(R.id.layout_map);

        mTaskButton = view.findViewById(R.id.button_task);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // With no device in the arguments, the views keep their layout defaults and no task
        // request is made.
        mDevice = getArguments().getParcelable(ARG_DEVICE);

        if (mDevice == null) {
            return;
        }

        // mutate gives this view its own drawable state, so the MULTIPLY tint does not spread to
        // other views that load the same background resource. The color comes from ResourceUtils,
        // chosen by a category name and the device's status value, and the same pattern repeats
        // for the other three status rows.
        mConfigurationImageView.getBackground().mutate()
                .setColorFilter(ResourceUtils.getDeviceStatusColor(getContext(), "configuration", mDevice.configStatus), PorterDuff.Mode.MULTIPLY);
        mConfigurationTextView.setText(getString(R.string.device_configuration, mDevice.configVersion, mDevice.softVersion));

        mLastCommunicationImageView.getBackground().mutate()
                .setColorFilter(ResourceUtils.getDeviceStatusColor(getContext(), "communication", mDevice.communicationStatus), PorterDuff.Mode.MULTIPLY);
        // Times less than a week old read as relative text at minute resolution, while older ones
        // switch to a plain date and time; flags 0 requests default formatting.
        mLastCommunicationTextView.setText(getString(R.string.device_last_communication, DateUtils.getRelativeDateTimeString(getContext(),
                mDevice.lastCommunication, DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0)));

        mDataImageView.getBackground().mutate()
                .setColorFilter(ResourceUtils.getDeviceStatusColor(getContext(), "data", mDevice.dataStatus), PorterDuff.Mode.MULTIPLY);
        mDataTextView.setText(ResourceUtils.getDeviceStatusLabel(getContext(), "data", mDevice.dataStatus));

        mPowerImageView.getBackground().mutate()
                .setColorFilter(ResourceUtils.getDeviceStatusColor(getContext(), "power", mDevice.powerStatus), PorterDuff.Mode.MULTIPLY);
        mPowerTextView.setText(ResourceUtils.getDeviceStatusLabel(getContext(), "power", mDevice.powerStatus));

        // Each optional text field is hidden rather than left blank when its value is null or
        // empty, since TextUtils.isEmpty treats both alike.
        if (TextUtils.isEmpty(mDevice.entity)) {
            mEntityTextView.setVisibility(View.GONE);
        } else {
            mEntityTextView.setText(ResourceUtils.getEntityLabel(getContext(), mDevice.entity));
        }

        if (TextUtils.isEmpty(mDevice.owner)) {
            mOwnerTextView.setVisibility(View.GONE);
        } else {
            mOwnerTextView.setText(ResourceUtils.getEntityLabel(getContext(), mDevice.owner));
        }

        if (TextUtils.isEmpty(mDevice.networkProvider)) {
            mNetworkProviderTextView.setVisibility(View.GONE);
        } else {
            mNetworkProviderTextView.setText(ResourceUtils.getNetworkProviderLabel(getContext(), mDevice.networkProvider));
        }

        if (TextUtils.isEmpty(mDevice.networkId)) {
            mNetworkIdTextView.setVisibility(View.GONE);
        } else {
            mNetworkIdTextView.setText(ResourceUtils.getEntityLabel(getContext(), mDevice.networkId));
        }

        // The address row follows the same rule but is applied to the formatted string, so an
        // address that formats to nothing is hidden as well.
        String address = ITPAddressUtils.formatAddress(mDevice.address, 127);
        if (TextUtils.isEmpty(address)) {
            mAddressTextView.setVisibility(View.GONE);
        } else {
            mAddressTextView.setText(address);
        }

        // Needs mDevice.address and its location to be non-null. The map is added only for a valid
        // location; otherwise its container is hidden. A map restored with this fragment is reused.
        if (mDevice.address.location.isValid()) {
            SupportMapFragment restoredMap = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.layout_map);
            SupportMapFragment mapFragment = restoredMap != null ? restoredMap : SupportMapFragment.newInstance();
            // Once the map is ready, the callback adds one accent-colored marker at the device's
            // coordinates and animates the camera there at zoom level 16.
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    int color = ContextCompat.getColor(getContext(), R.color.accent);
                    Bitmap icon = ITPMapUtils.getMarkerBitmap(getContext(), color);
                    LatLng location = new LatLng(mDevice.address.location.lat, mDevice.address.location.lng);
                    googleMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromBitmap(icon)).position(location));
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(location, 16));
                }
            });

            // Only a newly created map needs a transaction; a restored one is already attached to
            // R.id.layout_map.
            if (restoredMap == null) {
                FragmentTransaction ft = getChildFragmentManager().beginTransaction();
                ft.add(R.id.layout_map, mapFragment);
                ft.commit();
            }
        } else {
            mMapView.setVisibility(View.GONE);
        }

        loadDeviceTask();
    }

    /**
     * The two requests run in sequence, and the template list is fetched only after the task
     * arrives. The outcome of the template request never stops the button from appearing.
     */
    private void loadDeviceTask() {
        mDeviceApi.getTask(mDevice.id, new ITApiCallback<ITTask>() {
            @Override
            public void onSuccess(final ITTask task) {
                mTaskApi.getTemplates(new ITApiCallback<List<ITTaskTemplate>>() {
                    @Override
                    public void onSuccess(List<ITTaskTemplate> result) {
                        for (ITTaskTemplate template : result) {
                            // TextUtils.equals also treats two null ids as equal. The first
                            // matching template is stored and the loop stops.
                            if (TextUtils.equals(template.id, task.templateId)) {
                                // Stored under the "template" key that startTaskActivity reads
                                // back; when nothing matches, nothing is stored.
                                task.custom.putParcelable("template", template);
                                break;
                            }
                        }

                        showTaskButton(task);
                    }

                    @Override
                    public void onFailure(int httpCode, @NonNull String message, @NonNull String errorBody) {
                        // A failed template request still shows the button. The task then has no
                        // stored template, and its label falls back to the template id.
                        showTaskButton(task);
                    }
                });
            }

            @Override
            public void onFailure(int httpCode, @NonNull String message, @NonNull String errorBody) {
                // Leave the task button hidden
            }
        });
    }

    /**
     * Each call replaces the click listener, so the button opens the task passed in most recently.
     */
    private void showTaskButton(final ITTask task) {
        mTaskButton.setVisibility(View.VISIBLE);
        mTaskButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startTaskActivity(task);
            }
        });
    }

    private void startTaskActivity(ITTask task) {
        ITTaskTemplate template = task.custom.getParcelable("template");

        Intent taskIntent = new Intent(getActivity(), TaskActivity.class);
        taskIntent.putExtra(TaskActivity.EXTRA_TASK, task);
        // A stored template labelled "Install" gives that label; without a stored template, the
        // raw templateId is shown instead.
        taskIntent.putExtra(TaskActivity.EXTRA_TASK_LABEL, template != null ? template.label : task.templateId);
        // mDevice is non-null here because loadDeviceTask only starts after the null check in
        // onActivityCreated.
        taskIntent.putExtra(TaskActivity.EXTRA_DEVICE_TYPE, mDevice.type);
        startActivity(taskIntent);
    }
}
