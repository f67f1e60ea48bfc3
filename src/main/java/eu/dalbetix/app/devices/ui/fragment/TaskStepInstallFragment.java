/*
 * Collects the inputs for a device-installation step of a task: the device id, a floor, room or
 * asset depending on the task's asset type, and the activity (and, if present, the usage room)
 * bound to each device output. The device id can be typed with autocompletion, read from an NFC
 * tag, or scanned as a QR code that is optionally decoded through a URL. onViewCreated builds the
 * fixed fields and auto-assigns activities to outputs, and onActivityCreated loads the activity
 * catalogue and the known device ids asynchronously. Click handlers open dialogs or child
 * activities whose results land in fragment fields or straight in the current action's payload
 * maps. update() validates and then copies the collected values into the given task and action.
 * When the payload has a deviceBindings map, every method that reads or writes bindings works on
 * that same map.
 */
package eu.dalbetix.app.devices.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

import eu.dalbetix.app.devices.R;
import eu.dalbetix.app.devices.data.api.DeviceApi;
import eu.dalbetix.app.devices.ui.activity.AssetsActivity;
import eu.dalbetix.app.devices.util.NfcUtils;
import eu.dalbetix.app.devices.util.di.Injector;
import eu.dalbetix.sdk.api.ITActivityApi;
import eu.dalbetix.sdk.api.ITApiCallback;
import eu.dalbetix.sdk.api.ITGenericApi;
import eu.dalbetix.sdk.api.ITTaskApi;
import eu.dalbetix.sdk.internal.model.ITPTags;
import eu.dalbetix.sdk.internal.ui.activity.ITPScannerActivity;
import eu.dalbetix.sdk.internal.util.ITPAddressUtils;
import eu.dalbetix.sdk.internal.util.ITPUiUtils;
import eu.dalbetix.sdk.model.ITAction;
import eu.dalbetix.sdk.model.ITActivity;
import eu.dalbetix.sdk.model.ITActivityList;
import eu.dalbetix.sdk.model.ITAssetType;
import eu.dalbetix.sdk.model.ITDeviceId;
import eu.dalbetix.sdk.model.ITDeviceOutput;
import eu.dalbetix.sdk.model.ITDeviceType;
import eu.dalbetix.sdk.model.ITEquipment;
import eu.dalbetix.sdk.model.ITPart;
import eu.dalbetix.sdk.model.ITTag;
import eu.dalbetix.sdk.model.ITTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;

import okhttp3.ResponseBody;

/**
 * One click listener serves all inputs: the clicked view's id picks the action, and on binding
 * rows the view tag carries the output key.
 */
public class TaskStepInstallFragment extends TaskStepFragment implements View.OnClickListener {

    /**
     * Prefixes for the tags on binding-row edit texts, with the output key appended. For the tag
     * "TAG_ACTIVITY_ROOM" + "out1", onClick's first replace changes nothing and the second strips
     * the room prefix, leaving "out1".
     */
    private static final String TAG_EDIT_ACTIVITY = "TAG_ACTIVITY_ACTIVITY";
    private static final String TAG_EDIT_ROOM = "TAG_ACTIVITY_ROOM";

    /**
     * Request codes that tell the asset picker and scanner results apart in onActivityResult.
     */
    private static final int ASSET_REQUEST_CODE = 0;
    private static final int SCANNER_REQUEST_CODE = 1;

    /**
     * Tag categories passed to TagsDialogFragment and compared with ITTag.category in
     * onTagSelected to route the selection.
     */
    private static final String TAGS_FLOOR = "level";
    private static final String TAGS_ROOM = "room";

    /**
     * Injected fields are filled by Injector.inject in onCreate and stay null before that.
     */
    @Inject
    ITActivityApi mActivityApi;
    @Inject
    DeviceApi mDeviceApi;
    @Inject
    ITTaskApi mTaskApi;
    @Inject
    ITGenericApi mGenericApi;

    /**
     * Activity catalogue used to turn activity ids into labels and to fill the choice dialog. It
     * is fetched only when some output offers more than one activity, so it stays empty otherwise.
     */
    private ArrayList<ITActivity> mActivities = new ArrayList<>();
    /**
     * Parts of the task, fetched only for PART tasks. An empty list is reported to the user as
     * still loading.
     */
    private ArrayList<ITPart> mAllParts = new ArrayList<>();
    /**
     * Equipment offered in the asset picker when the task's asset type is EQUIPMENT; onClick
     * treats an empty list as still loading.
     */
    private ArrayList<ITEquipment> mAllEquipments = new ArrayList<>();
    /**
     * Current asset choice. getAssetLabel prefers the part when both are set.
     */
    private ITPart mSelectedPart;
    private ITEquipment mSelectedEquipment;
    /**
     * Tag keys, not labels, of the chosen floor and room. The edit texts only display the short
     * labels.
     */
    private String mSelectedFloor;
    private String mSelectedRoom;

    private TextInputLayout mDeviceIdInputLayout;
    private AutoCompleteTextView mDeviceIdTextView;
    private EditText mFloorEditText;
    private EditText mRoomEditText;
    private EditText mAssetEditText;
    private ViewGroup mBindingsView;
    private TextView mBindingsHeaderTextView;
    private ImageButton mQrCodeButton;
    private TextInputLayout mFloorInputLayout;
    private TextInputLayout mAssetInputLayout;
    private TextInputLayout mRoomInputLayout;

    public static TaskStepInstallFragment newInstance() {
        return new TaskStepInstallFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate so the APIs are available before onActivityCreated calls them.
        Injector.inject(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_task_step_install, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        TextView deviceHeader = view.findViewById(R.id.text_header_device);
        deviceHeader.setText(getString(R.string.task_action_install_device, getDeviceType().getLabel()));

        TextView commentTextView = view.findViewById(R.id.text_comment);
        if (!TextUtils.isEmpty(getTask().comment)) {
            commentTextView.setText(getTask().comment);
            commentTextView.setVisibility(View.VISIBLE);
        }

        mDeviceIdInputLayout = view.findViewById(R.id.layout_device_id);
        mDeviceIdTextView = view.findViewById(R.id.autocomplete_device_id);
        // The field holds the short form from getShortId. update() and fieldsAreValid put
        // getBrandPrefix() in front of whatever is typed.
        mDeviceIdTextView.setText(getDeviceType().idPattern.getShortId(getAction().payload.deviceId));
        // Suggestions appear after the first typed character.
        mDeviceIdTextView.setThreshold(1);
        // Leaving the field normalises its text to the padded short form.
        mDeviceIdTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (!hasFocus) {
                    TaskStepInstallFragment.this.autoCompleteDeviceId();
                }
            }
        });

        TextView nfcTextView = view.findViewById(R.id.text_nfc);
        // Shows the NFC hint only while NFC is on. The reading itself arrives through onNfcIntent.
        if (NfcUtils.isNfcEnabled(getContext())) {
            nfcTextView.setVisibility(View.VISIBLE);
        }

        mQrCodeButton = view.findViewById(R.id.button_qrcode);
        setupQrCodeUi();

        mFloorInputLayout = view.findViewById(R.id.layout_floor);
        mFloorEditText = view.findViewById(R.id.edit_floor);
        mAssetInputLayout = view.findViewById(R.id.layout_asset);
        mAssetEditText = view.findViewById(R.id.edit_asset);
        mRoomInputLayout = view.findViewById(R.id.layout_room);
        mRoomEditText = view.findViewById(R.id.edit_room);

        // The asset type decides which of the floor, asset and room inputs stay visible. That
        // visibility later decides what fieldsAreValid checks and what update writes.
        switch (getTask().assetType) {
            case SITE:
                // A floor already stored in the action wins over the task's floor. For example, an
                // empty payload floor and a task floor "L2" select "L2".
                mSelectedFloor = !TextUtils.isEmpty(getAction().payload.floor) ? getAction().payload.floor : getTask().floor;
                mFloorEditText.setText(TextUtils.isEmpty(mSelectedFloor) ? "" : ITPTags.getShortLabel(getContext(), mSelectedFloor));
                mFloorEditText.setOnClickListener(this);
                mAssetInputLayout.setVisibility(View.GONE);
                mRoomInputLayout.setVisibility(View.GONE);
                break;
            case PART:
                // Parts arrive asynchronously. updateSelectedPart then preselects the part whose
                // id equals task.assetId.
                loadParts();
                mFloorInputLayout.setVisibility(View.GONE);
                mAssetInputLayout.setHint(getText(R.string.task_action_install_part));
                mAssetEditText.setOnClickListener(this);
                mSelectedRoom = getAction().payload.installRoom;
                mRoomEditText.setText(ITPTags.getShortLabel(getContext(), mSelectedRoom));
                mRoomEditText.setOnClickListener(this);
                break;
            // All three inputs end up hidden here, so update writes no floor, asset or room for
            // equipment tasks.
            case EQUIPMENT:
                mFloorInputLayout.setVisibility(View.GONE);
                mAssetInputLayout.setVisibility(View.GONE);
                mAssetInputLayout.setHint(getText(R.string.task_action_install_equipment));
                mRoomInputLayout.setVisibility(View.GONE);
                break;
        }

        mBindingsView = view.findViewById(R.id.layout_bindings);
        mBindingsHeaderTextView = view.findViewById(R.id.text_header_bindings);

        // Works only with activity keys, so it can run before the catalogue arrives. The bindings
        // form built later shows the result.
        autoAssignActivitiesToOutputs();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The catalogue is fetched and the bindings form built only when some output offers a
        // choice. Otherwise the section is hidden and the auto-assigned bindings stand unchanged.
        if (outputsHaveMultiplePossibleActivities()) {
            mActivityApi.get(new ITApiCallback<ITActivityList>() {
                @Override
                public void onSuccess(ITActivityList result) {
                    // The callback can arrive after the fragment was detached, when its views and
                    // context can no longer be used.
                    if (TaskStepInstallFragment.this.isAdded()) {
                        mActivities.clear();
                        mActivities.addAll(result.activities);
                        createBindingsForm();
                    }
                }

                @Override
                public void onFailure(int httpCode, @NonNull String message, @NonNull String errorBody) {
                    if (TaskStepInstallFragment.this.isAdded()) {
                        // The form is still built on failure. getActivityLabel then shows raw keys
                        // for any id missing from mActivities.
                        createBindingsForm();
                    }
                }
            });
        } else {
            mBindingsView.setVisibility(View.GONE);
        }

        // The device ids known for the task's operation feed the autocompletion. Only ids matching
        // this device type's regex are offered.
        if (getTask().operation != null) {
            mDeviceApi.get(getTask().operation.id, new ITApiCallback<List<String>>() {
                @Override
                public void onSuccess(List<String> result) {
                    if (TaskStepInstallFragment.this.isAdded()) {
                        List<String> relevantDeviceIds = filterDeviceIdsForDeviceType(result, getDeviceType());
                        mDeviceIdTextView.setAdapter(new DeviceIdAdapter(getContext(), relevantDeviceIds));
                    }
                }

                @Override
                public void onFailure(int httpCode, @NonNull String message, @NonNull String errorBody) {
                }

                @NonNull
                private List<String> filterDeviceIdsForDeviceType(List<String> deviceIds, ITDeviceType deviceType) {
                    List<String> relevantIds = new ArrayList<>();
                    if (deviceType != null && deviceType.idPattern != null && !TextUtils.isEmpty(deviceType.idPattern.regex)) {
                        for (String id : deviceIds) {
                            if (id.matches(deviceType.idPattern.regex)) {
                                relevantIds.add(id);
                            }
                        }
                    }
                    return relevantIds;
                }
            });
        }
    }

    private void setupQrCodeUi() {
        // Only device types that declare a "qrcode" scan tag get the scan button and its tooltip.
        if (getDeviceType().hasScanTag("qrcode")) {
            mQrCodeButton.setOnClickListener(this);
            mQrCodeButton.setVisibility(View.VISIBLE);

            // singleShot makes ShowcaseView remember the given id once shown, so the tooltip
            // appears only once for that id.
            new ShowcaseView.Builder(getActivity())
                    .hideOnTouchOutside()
                    .setContentText(R.string.qrcode_tooltip)
                    .setTarget(new ViewTarget(R.id.button_qrcode, getActivity()))
                    .setStyle(R.style.IntentTheme_ShowcaseView)
                    .singleShot(2131689488L)
                    .build();
        }
    }

    /**
     * Returns true as soon as one output lists more than one activity. For example, outputs with
     * [a] and [b, c] give true.
     */
    private boolean outputsHaveMultiplePossibleActivities() {
        if (getDeviceType().outputs != null) {
            for (ITDeviceOutput output : getDeviceType().outputs) {
                if (output.activities != null && output.activities.size() > 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Fills only empty bindings and keeps existing ones. It walks the keys already in the bindings
     * map in sorted order, so earlier keys claim required activities first, and outputs absent
     * from the map are not assigned. Iterating a sorted copy lets put run on the map inside the
     * loop.
     */
    private void autoAssignActivitiesToOutputs() {
        Map<String, String> bindings = getDeviceBindings();
        for (String output : getSortedOutputs()) {
            String activity = bindings.get(output);
            if (TextUtils.isEmpty(activity)) {
                String defaultActivity = getPreferredActivityForOutput(output);
                if (!TextUtils.isEmpty(defaultActivity))
                    bindings.put(output, defaultActivity);
            }
        }
    }

    /**
     * Returns "" when no output has this key or no candidate is found. Outputs with the same key
     * are tried until one yields a non-empty activity.
     */
    private String getPreferredActivityForOutput(String outputName) {
        String activityKey = "";
        if (getDeviceType().outputs != null) {
            for (ITDeviceOutput output : getDeviceType().outputs) {
                if (TextUtils.equals(output.key, outputName) && output.activities != null) {
                    activityKey = getPreferredActivity(output.activities);
                    if (!TextUtils.isEmpty(activityKey)) {
                        break;
                    }
                }
            }
        }
        return activityKey;
    }

    /**
     * First pick: the first listed activity that the task requires and that no output has yet.
     * Fallback: the only activity, if exactly one is listed and it is unbound. With [x, y],
     * required [y] and nothing bound, the result is y. With [x], nothing required and x already
     * bound, the result is "".
     */
    private String getPreferredActivity(List<String> activities) {
        String preferredActivity = "";
        for (String activity : activities) {
            if (!isActivityAssigned(activity) && isActivityRequired(activity)) {
                preferredActivity = activity;
                break;
            }
        }
        if (TextUtils.isEmpty(preferredActivity)) {
            preferredActivity = getSingleUnassignedActivity(activities);
        }
        return preferredActivity;
    }

    private String getSingleUnassignedActivity(List<String> activities) {
        String activity = "";
        if (activities.size() == 1 && !isActivityAssigned(activities.get(0))) {
            activity = activities.get(0);
        }
        return activity;
    }

    private boolean isActivityRequired(String activity) {
        return getRequiredActivities().contains(activity);
    }

    /**
     * An activity counts as assigned if any output, not just this one, is bound to it.
     */
    private boolean isActivityAssigned(String activity) {
        return getDeviceBindings().containsValue(activity);
    }

    /**
     * Handles the asset picker and scanner results. Cancelled or otherwise non-OK results are
     * ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ASSET_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            switch (getTask().assetType) {
                case PART:
                    mSelectedPart = data.getParcelableExtra(AssetsActivity.EXTRA_ASSET);
                    break;
                case EQUIPMENT:
                    mSelectedEquipment = data.getParcelableExtra(AssetsActivity.EXTRA_ASSET);
                    break;
            }
            // Refreshes the asset field from whichever selection is now set.
            mAssetEditText.setText(getAssetLabel());
        } else if (requestCode == SCANNER_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            String content = data.getStringExtra(ITPScannerActivity.EXTRA_CONTENT);
            if (!TextUtils.isEmpty(content)) {
                handleQrCodeContent(content);
            }
        }
    }

    private void loadParts() {
        mTaskApi.getParts(getTask().id, new ITApiCallback<List<ITPart>>() {
            @Override
            public void onSuccess(List<ITPart> result) {
                if (TaskStepInstallFragment.this.isAdded()) {
                    mAllParts.clear();
                    mAllParts.addAll(result);
                    updateSelectedPart();
                }
            }

            @Override
            public void onFailure(int httpCode, @NonNull String message, @NonNull String errorBody) {
            }
        });
    }

    /**
     * Matches by id against task.assetId. Without a match, the selection and the field text are
     * left as they were.
     */
    private void updateSelectedPart() {
        for (ITPart part : mAllParts) {
            if (TextUtils.equals(part.id, getTask().assetId)) {
                mSelectedPart = part;
                mAssetEditText.setText(getAssetLabel());
                break;
            }
        }
    }

    /**
     * Returns "" when neither a part nor equipment is selected.
     */
    private String getAssetLabel() {
        return mSelectedPart != null ? ITPAddressUtils.formatPart(getContext(), mSelectedPart) :
                (mSelectedEquipment != null ? ITPAddressUtils.formatEquipment(getContext(), mSelectedEquipment) : "");
    }

    /**
     * Builds one row per device output in device-type order. Rows with a room field are used when
     * the payload has a usageRooms map, otherwise activity-only rows hinted with the output key.
     * Each edit text is tagged with a prefix plus the output key so onClick, onActivitySelected
     * and onTagSelected can find it again.
     */
    private void createBindingsForm() {
        if (getDeviceType().outputs != null) {
            for (ITDeviceOutput output : getDeviceType().outputs) {
                String activity = getDeviceBindings().get(output.key);

                View view;

                if (getAction().payload.usageRooms != null) {
                    view = LayoutInflater.from(getContext()).inflate(R.layout.item_device_binding_activity_room,
                            mBindingsView, false);
                    TextView titleTextView = view.findViewById(R.id.text_title);
                    EditText roomEditText = view.findViewById(R.id.edit_room);
                    titleTextView.setText(output.key);
                    String room = getAction().payload.usageRooms.get(output.key);
                    // An empty room sets null text, leaving the field empty.
                    roomEditText.setText(!TextUtils.isEmpty(room) ? ITPTags.getShortLabel(getContext(), room) : null);
                    roomEditText.setOnClickListener(this);
                    roomEditText.setTag(TAG_EDIT_ROOM + output.key);
                } else {
                    view = LayoutInflater.from(getContext()).inflate(R.layout.item_device_binding_activity,
                            mBindingsView, false);
                    TextInputLayout layout = view.findViewById(R.id.layout_activity);
                    layout.setHint(output.key);
                }

                EditText activityEditText = view.findViewById(R.id.edit_activity);
                activityEditText.setText(getActivityLabel(activity));
                activityEditText.setOnClickListener(this);
                activityEditText.setTag(TAG_EDIT_ACTIVITY + output.key);

                mBindingsView.addView(view);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Normalises the device id on every click, in addition to the focus-loss hook.
        autoCompleteDeviceId();

        // Only binding-row fields carry tags. For other views output stays null, which
        // showTagsDialog reads as the main room field.
        String output = null;
        if (view.getTag() != null) {
            output = ((String) view.getTag()).replace(TAG_EDIT_ACTIVITY, "").replace(TAG_EDIT_ROOM, "");
        }
        switch (view.getId()) {
            case R.id.button_qrcode:
                startScannerActivity();
                break;
            case R.id.edit_floor:
                showTagsDialog(TAGS_FLOOR, null);
                break;
            case R.id.edit_asset:
                // For PART or EQUIPMENT tasks the picker opens only when asset selection on
                // install is allowed and the list is non-empty. Otherwise a snackbar explains why,
                // and break leaves the switch. Other asset types pass an empty list.
                ArrayList<? extends Parcelable> assets = new ArrayList<>();
                if (getTask().assetType == ITAssetType.PART) {
                    if (!getTask().selectAssetOnInstall) {
                        Snackbar.make(mAssetEditText, R.string.task_action_install_parts_disabled, Snackbar.LENGTH_SHORT).show();
                        break;
                    } else if (mAllParts.isEmpty()) {
                        Snackbar.make(mAssetEditText, R.string.task_action_install_parts_loading, Snackbar.LENGTH_SHORT).show();
                        break;
                    } else {
                        assets = mAllParts;
                    }
                } else if (getTask().assetType == ITAssetType.EQUIPMENT) {
                    if (!getTask().selectAssetOnInstall) {
                        Snackbar.make(mAssetEditText, R.string.task_action_install_equipments_disabled, Snackbar.LENGTH_SHORT).show();
                        break;
                    } else if (mAllEquipments.isEmpty()) {
                        Snackbar.make(mAssetEditText, R.string.task_action_install_equipments_loading, Snackbar.LENGTH_SHORT).show();
                        break;
                    } else {
                        assets = mAllEquipments;
                    }
                }
                Intent assetIntent = new Intent(getContext(), AssetsActivity.class);
                assetIntent.putExtra(AssetsActivity.EXTRA_ASSET_TYPE, getTask().assetType.ordinal());
                assetIntent.putExtra(AssetsActivity.EXTRA_ASSET, getTask().assetType.ordinal());
                assetIntent.putParcelableArrayListExtra(AssetsActivity.EXTRA_ASSETS, assets);
                startActivityForResult(assetIntent, ASSET_REQUEST_CODE);
                break;
            // This id is shared by the main room field (no tag, output null) and the binding-row
            // room fields (tagged). showTagsDialog tells them apart by output.
            case R.id.edit_room:
                showTagsDialog(TAGS_ROOM, output);
                break;
            case R.id.edit_activity:
                showActivitiesDialog(output);
                break;
        }
    }

    /**
     * Clearing focus first fires the focus listener, so the id is normalised before it is read.
     * With validateFields false, values are written even when incomplete. The result is false only
     * when validation was requested and failed.
     */
    @Override
    public boolean update(ITTask task, ITAction action, boolean validateFields) {
        if (mDeviceIdTextView.hasFocus()) {
            mDeviceIdTextView.clearFocus();
        }

        if (validateFields && !fieldsAreValid()) {
            return false;
        } else {
            // Stores the full id. For example, brand prefix "ab" and typed "0012" give "ab0012".
            action.payload.deviceId = getDeviceType().idPattern.getBrandPrefix() + mDeviceIdTextView.getText().toString().trim();
            if (mFloorInputLayout.getVisibility() == View.VISIBLE) {
                action.payload.floor = mSelectedFloor;
            }
            // Writes the asset id only when one is selected, and mirrors it into task.assetId.
            if (mAssetInputLayout.getVisibility() == View.VISIBLE && isAssetSelected()) {
                switch (task.assetType) {
                    case PART:
                        action.payload.assetId = mSelectedPart.id;
                        break;
                    case EQUIPMENT:
                        action.payload.assetId = mSelectedEquipment.id;
                        break;
                }
                task.assetId = action.payload.assetId;
            }
            if (mRoomInputLayout.getVisibility() == View.VISIBLE) {
                action.payload.installRoom = mSelectedRoom;
            }
            // Bindings and usage rooms come from this fragment's current action and are placed on
            // the action passed in.
            action.payload.deviceBindings = getDeviceBindings();
            action.payload.usageRooms = getAction().payload.usageRooms;
            return true;
        }
    }

    /**
     * Clears earlier errors first so stale ones vanish. Every check runs before returning, so all
     * problems are flagged at once.
     */
    private boolean fieldsAreValid() {
        mDeviceIdInputLayout.setError(null);
        mFloorInputLayout.setError(null);
        mAssetInputLayout.setError(null);
        mRoomInputLayout.setError(null);
        mBindingsHeaderTextView.setTextColor(ContextCompat.getColor(getContext(),
                android.R.color.tertiary_text_light));

        boolean ok = true;

        String deviceId = mDeviceIdTextView.getText().toString().trim();
        if (TextUtils.isEmpty(deviceId)) {
            mDeviceIdInputLayout.setError(getText(R.string.required_field));
            ok = false;
        } else {
            // Matches the brand-prefixed id against the whole regex. On a mismatch the hint shows
            // the short prefix followed by variableSize placeholders: short prefix "AB-", size 4
            // and placeholder "X" give "AB-XXXX".
            ITDeviceId idPattern = getDeviceType().idPattern;
            deviceId = idPattern.getBrandPrefix() + deviceId;
            if (!deviceId.matches(idPattern.regex)) {
                StringBuilder format = new StringBuilder(idPattern.getShortPrefix());
                for (int i = 0; i < idPattern.variableSize; ++i) {
                    format.append(idPattern.placeholderChar);
                }
                mDeviceIdInputLayout.setError(getString(R.string.task_action_install_device_id_format, format.toString()));
                ok = false;
            }
        }
        if (mFloorInputLayout.getVisibility() == View.VISIBLE && TextUtils.isEmpty(mSelectedFloor)) {
            mFloorInputLayout.setError(getText(R.string.required_field));
            ok = false;
        }
        if (mAssetInputLayout.getVisibility() == View.VISIBLE && !isAssetSelected()) {
            mAssetInputLayout.setError(getText(R.string.required_field));
            ok = false;
        }
        if (mRoomInputLayout.getVisibility() == View.VISIBLE && TextUtils.isEmpty(mSelectedRoom)) {
            mRoomInputLayout.setError(getText(R.string.required_field));
            ok = false;
        }

        // Lists every required activity that no output is bound to, by label, in a dialog, and
        // turns the bindings header red.
        List<String> missingActivityKeys = getMissingActivityKeys();
        if (!missingActivityKeys.isEmpty()) {
            mBindingsHeaderTextView.setTextColor(ContextCompat.getColor(getContext(), R.color.material_red));
            List<String> missingActivityLabels = new ArrayList<>();
            for (String activityKey : missingActivityKeys) {
                missingActivityLabels.add("- " + getActivityLabel(activityKey));
            }
            String missingActivitiesString = TextUtils.join("\n", missingActivityLabels);
            new AlertDialog.Builder(getContext()).setMessage(getString(R.string.task_action_install_usage_missing,
                    missingActivitiesString)).setPositiveButton(android.R.string.ok, null).show();
            ok = false;
        }

        return ok;
    }

    /**
     * Only PART and EQUIPMENT tasks can count as having an asset selected.
     */
    private boolean isAssetSelected() {
        return (getTask().assetType == ITAssetType.PART && mSelectedPart != null) ||
                (getTask().assetType == ITAssetType.EQUIPMENT && mSelectedEquipment != null);
    }

    /**
     * Strips the full and short prefixes wherever they occur, left-pads with spaces to
     * variableSize, turns spaces into the placeholder and puts the short prefix back. With short
     * prefix "C-", size 4 and placeholder "0", typed "12" becomes "  12", then "0012", then
     * "C-0012". %Ns never truncates, so longer text keeps its length. Empty text is left
     * untouched.
     */
    private void autoCompleteDeviceId() {
        ITDeviceId pattern = getDeviceType().idPattern;
        String text = mDeviceIdTextView.getText().toString().trim();
        if (!TextUtils.isEmpty(text)) {
            text = text.replace(pattern.prefix, "");
            text = text.replace(pattern.getShortPrefix(), "");
            if (pattern.variableSize > 0) {
                text = String.format("%" + pattern.variableSize + "s", text);
            }
            text = text.replace(" ", pattern.placeholderChar);
            text = pattern.getShortPrefix() + text;
            mDeviceIdTextView.setText(text);
        }
    }

    /**
     * Returns the id itself when no catalogue entry with a non-empty label matches. The loop does
     * not stop early, so the last matching entry wins.
     */
    private String getActivityLabel(String activity) {
        String label = activity;
        if (!TextUtils.isEmpty(activity)) {
            for (ITActivity itActivity : mActivities) {
                if (TextUtils.equals(itActivity.id, activity) && !TextUtils.isEmpty(itActivity.label)) {
                    label = itActivity.label;
                }
            }
        }
        return label;
    }

    /**
     * Offers the catalogue activities allowed for this output, in catalogue order. The required
     * and already-bound keys are passed along for the dialog to use. With an empty catalogue the
     * list is empty.
     */
    private void showActivitiesDialog(String output) {
        ITPUiUtils.hideKeyboard(getActivity());
        List<String> outputActivities = getOutputActivities(output);
        ArrayList<ITActivity> availableActivities = new ArrayList<>();
        for (ITActivity activity : mActivities) {
            if (outputActivities.contains(activity.id)) {
                availableActivities.add(activity);
            }
        }
        ArrayList<String> requiredActivityKeys = new ArrayList<>(getRequiredActivities());
        ArrayList<String> assignedActivityKeys = new ArrayList<>(getDeviceBindings().values());
        ActivitiesDialogFragment activitiesDialog = ActivitiesDialogFragment.newInstance(
                availableActivities, requiredActivityKeys, assignedActivityKeys);
        activitiesDialog.setOnActivitySelectedListener(new ActivitiesDialogFragment.OnActivitySelectedListener() {
            @Override
            public void onActivitySelected(ITActivity activity) {
                TaskStepInstallFragment.this.onActivitySelected(activity, output);
            }
        });
        activitiesDialog.show(getFragmentManager(), null);
    }

    /**
     * An empty activity id clears the row's text, but the binding is still stored with that id, so
     * the output key stays in the map.
     */
    private void onActivitySelected(ITActivity activity, String output) {
        EditText activityEditText = mBindingsView.findViewWithTag(TAG_EDIT_ACTIVITY + output);
        if (activityEditText != null) {
            if (!TextUtils.isEmpty(activity.id)) {
                activityEditText.setText(activity.label);
            } else {
                activityEditText.setText("");
            }
        }
        getDeviceBindings().put(output, activity.id);
    }

    /**
     * The "undefined" entry is offered only for per-output room rows, where choosing it removes
     * that output's usage room.
     */
    private void showTagsDialog(String category, final String output) {
        ITPUiUtils.hideKeyboard(getActivity());
        boolean showUndefinedItem = TextUtils.equals(category, TAGS_ROOM) && !TextUtils.isEmpty(output);
        TagsDialogFragment tagsDialog = TagsDialogFragment.newInstance(category, showUndefinedItem ?
                getString(R.string.task_action_install_room_undefined) : null);
        tagsDialog.setOnTagSelectedListener(new TagsDialogFragment.OnTagSelectedListener() {
            @Override
            public void onTagSelected(ITTag tag) {
                TaskStepInstallFragment.this.onTagSelected(tag, output);
            }
        });
        tagsDialog.show(getFragmentManager(), null);
    }

    /**
     * Routes by category: a room with an output goes to that binding row and to usageRooms, a room
     * without one to the main room field, and a floor to the floor field. Keys are stored, and
     * short labels in the device language are displayed.
     */
    private void onTagSelected(ITTag tag, String output) {
        String tagLabel = tag.getShortLabel(Locale.getDefault().getLanguage());
        if (TextUtils.equals(tag.category, TAGS_ROOM)) {
            if (!TextUtils.isEmpty(output)) {
                EditText roomEditText = mBindingsView.findViewWithTag(TAG_EDIT_ROOM + output);
                if (roomEditText != null) {
                    if (TextUtils.isEmpty(tag.key)) {
                        roomEditText.setText(getString(R.string.task_action_install_room_undefined));
                    } else {
                        roomEditText.setText(tagLabel);
                    }
                }
                if (TextUtils.isEmpty(tag.key)) {
                    // usageRooms is non-null here, because per-output room fields exist only when
                    // createBindingsForm found that map.
                    getAction().payload.usageRooms.remove(output);
                } else {
                    getAction().payload.usageRooms.put(output, tag.key);
                }
            } else {
                mSelectedRoom = tag.key;
                mRoomEditText.setText(tagLabel);
            }
        } else if (TextUtils.equals(tag.category, TAGS_FLOOR)) {
            mSelectedFloor = tag.key;
            mFloorEditText.setText(tagLabel);
        }
    }

    /**
     * Returns the required activities missing from the bound values, in required-list order. A key
     * listed twice as required is reported twice.
     */
    private List<String> getMissingActivityKeys() {
        List<String> missingActivityKeys = new ArrayList<>();
        Collection<String> assignedActivities = getDeviceBindings().values();
        for (String activity : getRequiredActivities()) {
            if (!assignedActivities.contains(activity)) {
                missingActivityKeys.add(activity);
            }
        }
        return missingActivityKeys;
    }

    /**
     * Returns the action's own map, so callers' puts change the payload directly. When any link is
     * null, a new empty map is returned.
     */
    @NonNull
    private Map<String, String> getDeviceBindings() {
        return getAction() != null && getAction().payload != null && getAction().payload.deviceBindings != null ?
                getAction().payload.deviceBindings : new HashMap<String, String>();
    }

    /**
     * Plain String order, so "out10" sorts before "out2".
     */
    @NonNull
    private List<String> getSortedOutputs() {
        List<String> outputs = new ArrayList<>(getDeviceBindings().keySet());
        Collections.sort(outputs);
        return outputs;
    }

    /**
     * Returns an empty list when no output has this key.
     */
    private List<String> getOutputActivities(String output) {
        ITDeviceType deviceType = getDeviceType();
        for (ITDeviceOutput deviceOutput : deviceType.outputs) {
            if (TextUtils.equals(deviceOutput.key, output)) {
                return deviceOutput.activities;
            }
        }
        return new ArrayList<>();
    }

    /**
     * Required activity keys come from the task data, or an empty list when any link is missing.
     */
    private List<String> getRequiredActivities() {
        return getTask() != null && getTask().data != null && getTask().data.activities != null ?
                getTask().data.activities : new ArrayList<String>();
    }

    /**
     * This step accepts device ids read from NFC tags through onNfcIntent.
     */
    @Override
    public boolean usesNfc() {
        return true;
    }

    /**
     * A parsed id must fully match the type's regex before it is shown and normalised. A mismatch
     * names the expected device type and vendor, and an unparseable tag gets a generic message.
     */
    @Override
    public void onNfcIntent(Intent intent) {
        String deviceId = NfcUtils.parseDeviceId(intent);
        if (!TextUtils.isEmpty(deviceId)) {
            if (deviceId.matches(getDeviceType().idPattern.regex)) {
                mDeviceIdTextView.setText(deviceId);
                autoCompleteDeviceId();
            } else {
                Snackbar.make(mDeviceIdTextView, getString(R.string.nfc_wrong_device, getDeviceType().getLabel(), getDeviceType().vendor), Snackbar.LENGTH_LONG).show();
            }
        } else {
            Snackbar.make(mDeviceIdTextView, R.string.nfc_unknown_device, Snackbar.LENGTH_LONG).show();
        }
    }

    private void startScannerActivity() {
        Intent scannerIntent = new Intent(getContext(), ITPScannerActivity.class);
        startActivityForResult(scannerIntent, SCANNER_REQUEST_CODE);
    }

    /**
     * With a "url" decoder the content is turned into a URL, and the fetched response becomes the
     * id. Otherwise the raw content is shown as is, and normalisation waits for focus loss or the
     * next click. Without a "qrcode" scan tag nothing happens.
     */
    private void handleQrCodeContent(String content) {
        ITDeviceType.ScanTag scanTag = getDeviceType().getScanTag("qrcode");
        if (scanTag != null) {
            if (scanTag.decoder != null && TextUtils.equals(scanTag.decoder.type, "url")) {
                String decodeUrl = scanTag.decoder.getDecodeUrl(content);
                decodeTag(decodeUrl);
            } else {
                mDeviceIdTextView.setText(content);
            }
        }
    }

    /**
     * Reads the whole response body as the device id and normalises it. A read error and an API
     * failure each show a snackbar, the latter with the server message.
     */
    private void decodeTag(final String url) {
        mGenericApi.get(url, new ITApiCallback<ResponseBody>() {
            @Override
            public void onSuccess(ResponseBody result) {
                try {
                    mDeviceIdTextView.setText(result.string());
                    autoCompleteDeviceId();
                } catch (IOException e) {
                    Snackbar.make(mDeviceIdTextView, R.string.qrcode_error, Snackbar.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int httpCode, @NonNull String message, @NonNull String errorBody) {
                Snackbar.make(mDeviceIdTextView, message, Snackbar.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Replaces ArrayAdapter's default filter with a substring match, so typing "12" also offers
     * "AB0123".
     */
    private class DeviceIdAdapter extends ArrayAdapter<String> {

        /**
         * Full, unfiltered id list that every filtering pass starts from.
         */
        private List<String> mIds;

        DeviceIdAdapter(Context context, List<String> ids) {
            super(context, android.R.layout.simple_dropdown_item_1line, ids);
            // Own copy: the adapter's list is cleared and refilled on every filtering
            mIds = new ArrayList<>(ids);
        }

        @NonNull
        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence charSequence) {
                    ArrayList<String> subset = new ArrayList<>();
                    if (charSequence != null) {
                        for (String id : mIds) {
                            if (id.contains(charSequence)) {
                                subset.add(id);
                            }
                        }
                    }
                    FilterResults results = new FilterResults();
                    results.values = subset;
                    results.count = subset.size();
                    return results;
                }

                @Override
                protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                    // Filter publishes on the UI thread, where the adapter contents are swapped
                    // for the subset and the dropdown refreshed.
                    clear();
                    for (String value : (Collection<String>) filterResults.values) {
                        add(value);
                    }
                    notifyDataSetChanged();
                }
            };
        }
    }
}
