/*
 * Lets a user assign a device, identified by an ID typed in or read from an NFC tag, to stock, to
 * after-sales, or to stock under a chosen operation. onCreate wires the form, prepares NFC
 * dispatch when NFC is on, and starts loading the operation list in the background. The two picker
 * dialogs call back into the activity, which records the chosen action and operation in fields.
 * save() validates those fields and the device ID against the device types passed in the intent,
 * then calls the matching DeviceApi method, hiding the button and showing progress until the
 * result arrives.
 */
package eu.dalbetix.app.devices.ui.activity;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.ContentLoadingProgressBar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.gms.analytics.HitBuilders;

import eu.dalbetix.app.devices.App;
import eu.dalbetix.app.devices.R;
import eu.dalbetix.app.devices.data.api.DeviceApi;
import eu.dalbetix.app.devices.util.NfcUtils;
import eu.dalbetix.app.devices.util.di.Injector;
import eu.dalbetix.sdk.api.ITApiCallback;
import eu.dalbetix.sdk.api.ITApiError;
import eu.dalbetix.sdk.api.ITTaskApi;
import eu.dalbetix.sdk.model.ITDeviceType;
import eu.dalbetix.sdk.model.ITOperation;
import eu.dalbetix.sdk.model.ITOperationList;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

public class StockActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Key under which callers pass the list of device types; save() checks the entered ID against
     * each type's id pattern.
     */
    public static final String EXTRA_DEVICE_TYPES = "EXTRA_DEVICE_TYPES";

    /**
     * Action keys held in mSelectedAction; save() switches on them to pick both the success
     * message and the DeviceApi call, and also sends the key as the analytics label.
     */
    private static final String ACTION_ASSIGN_STOCK = "ACTION_ASSIGN_STOCK";
    private static final String ACTION_ASSIGN_CAMPAIGN = "ACTION_ASSIGN_CAMPAIGN";
    private static final String ACTION_ASSIGN_AFTER_SALES = "ACTION_ASSIGN_AFTER_SALES";

    /**
     * Filled by Injector.inject in onCreate and null before that call.
     */
    @Inject
    DeviceApi mDeviceApi;
    @Inject
    ITTaskApi mTaskApi;

    /**
     * May be null if the caller left out the extra; save() then skips pattern validation and
     * accepts any non-empty ID.
     */
    private List<ITDeviceType> mDeviceTypes;
    /**
     * Only created when NFC is enabled during onCreate.
     */
    private PendingIntent mNfcIntent;
    private TextInputLayout mActionInputLayout;
    private EditText mActionEditText;
    private TextInputLayout mOperationInputLayout;
    private EditText mOperationEditText;
    private TextInputLayout mDeviceIdInputLayout;
    private EditText mDeviceIdEditText;
    /**
     * Null until an action is picked in ActionsDialog; save() reports it as a required field while
     * empty.
     */
    private String mSelectedAction;
    /**
     * Stays null until getOperations succeeds, which is what showOperationsDialog checks before
     * opening the picker.
     */
    private ArrayList<ITOperation> mOperations;
    /**
     * Cleared whenever a non-campaign action is chosen, so it is only set together with
     * ACTION_ASSIGN_CAMPAIGN.
     */
    private ITOperation mSelectedOperation;
    private Button mDoneButton;
    private ContentLoadingProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_stock);

        // Has to run before loadOperations below, which uses the injected mTaskApi.
        Injector.inject(this);

        mDeviceTypes = getIntent().getParcelableArrayListExtra(EXTRA_DEVICE_TYPES);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setTitle(R.string.stock);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The NFC hint image and text stay hidden unless NFC is on.
        if (NfcUtils.isNfcEnabled(this)) {
            findViewById(R.id.image_nfc).setVisibility(View.VISIBLE);
            findViewById(R.id.text_nfc).setVisibility(View.VISIBLE);

            // Pending intent that brings NFC tag dispatches back to this activity
            Intent intent = new Intent(this, getClass());
            // SINGLE_TOP makes a scanned tag reach onNewIntent of this running instance instead of
            // starting a new activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            mNfcIntent = PendingIntent.getActivity(this, 0, intent, 0);
        }

        mActionInputLayout = findViewById(R.id.layout_action);
        mActionEditText = findViewById(R.id.edit_action);
        // The action and operation fields are filled through picker dialogs opened on click rather
        // than by typing.
        mActionEditText.setOnClickListener(this);
        mOperationInputLayout = findViewById(R.id.layout_operation);
        mOperationEditText = findViewById(R.id.edit_operation);
        mOperationEditText.setOnClickListener(this);
        mDeviceIdInputLayout = findViewById(R.id.layout_device_id);
        mDeviceIdEditText = findViewById(R.id.edit_device_id);
        mDoneButton = findViewById(R.id.button_done);
        mDoneButton.setOnClickListener(this);
        mProgressBar = findViewById(R.id.progress_bar);

        // Asynchronous; until it succeeds, tapping the operation field shows an error snackbar
        // instead of the picker.
        loadOperations();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (NfcUtils.isNfcEnabled(this)) {
            String deviceId = NfcUtils.parseDeviceId(intent);

            if (TextUtils.isEmpty(deviceId)) {
                Snackbar.make(mDeviceIdEditText, R.string.nfc_unknown_device, Snackbar.LENGTH_LONG).show();
            } else {
                mDeviceIdEditText.setText(deviceId);
            }

            ((App) getApplication()).getDefaultTracker().send(new HitBuilders.EventBuilder()
                    .setCategory(getString(R.string.ga_category_devices))
                    .setAction(getString(R.string.ga_action_devices_nfc))
                    .build());
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (NfcUtils.isNfcEnabled(this)) {
            // Foreground dispatch is enabled here and disabled in onPause, so tags are routed to
            // this screen only while it is in the foreground.
            NfcUtils.enableForegroundDispatch(this, mNfcIntent);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (NfcUtils.isNfcEnabled(this)) {
            NfcUtils.disableForegroundDispatch(this);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.edit_action:
                showActionsDialog();
                break;
            case R.id.edit_operation:
                showOperationsDialog();
                break;
            case R.id.button_done:
                save();
                break;
        }
    }

    private void loadOperations() {
        // onFailure does nothing, so on error mOperations stays null and the operation picker
        // keeps showing the error snackbar.
        mTaskApi.getOperations(new ITApiCallback<ITOperationList>() {
            @Override
            public void onSuccess(ITOperationList result) {
                // Copied into an ArrayList because OperationsDialog.newInstance needs one to put
                // the operations in a Bundle.
                mOperations = new ArrayList<>(result.operations);
            }

            @Override
            public void onFailure(int httpCode, @NonNull String message, @NonNull String errorBody) {
            }
        });
    }

    private void showActionsDialog() {
        DialogFragment newFragment = new ActionsDialog();
        newFragment.show(getSupportFragmentManager(), "ActionsDialog");
    }

    /**
     * Static so the framework can recreate the fragment; it reaches the activity through
     * getActivity and a cast, so it only works when shown from StockActivity.
     */
    public static class ActionsDialog extends DialogFragment {

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // actions and items are parallel arrays: the tapped index which picks both the key and
            // its label, so both must keep the same order.
            final String[] actions = {ACTION_ASSIGN_STOCK, ACTION_ASSIGN_AFTER_SALES, ACTION_ASSIGN_CAMPAIGN};
            final String[] items = {getString(R.string.stock_action_assign_stock),
                    getString(R.string.stock_action_assign_after_sales),
                    getString(R.string.stock_action_assign_campaign)};

            // Build the dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ((StockActivity) getActivity()).onActionSelected(actions[which], items[which]);
                }
            });

            return builder.create();
        }
    }

    private void showOperationsDialog() {
        if (null != mOperations) {
            DialogFragment newFragment = OperationsDialog.newInstance(mOperations);
            newFragment.show(getSupportFragmentManager(), "OperationsDialog");
        } else {
            Snackbar.make(mOperationEditText, R.string.stock_operation_error, Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Receives the operations through its arguments Bundle rather than a field, so the list is
     * still there if the framework recreates the dialog.
     */
    public static class OperationsDialog extends DialogFragment {

        public static final String ARG_OPERATIONS = "operations";

        public static OperationsDialog newInstance(@NonNull ArrayList<ITOperation> operations) {
            Bundle args = new Bundle();
            args.putParcelableArrayList(ARG_OPERATIONS, operations);

            OperationsDialog dialog = new OperationsDialog();
            dialog.setArguments(args);

            return dialog;
        }

        @NonNull
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final ArrayList<ITOperation> operations = getArguments().getParcelableArrayList(ARG_OPERATIONS);
            assert null != operations;

            // Names are filled in list order, so the tapped index which maps back to the same
            // entry of operations.
            String[] items = new String[operations.size()];
            for (int i = 0; i < operations.size(); i++) {
                items[i] = operations.get(i).name;
            }

            // Build the dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ((StockActivity) getActivity()).onOperationSelected(operations.get(which));
                }
            });

            return builder.create();
        }
    }

    /**
     * The campaign action reveals the operation field; any other action hides it and clears the
     * selected operation, so save() never sends an operation picked for an earlier choice.
     */
    private void onActionSelected(String action, String label) {
        mSelectedAction = action;

        mActionEditText.setText(label);
        if (ACTION_ASSIGN_CAMPAIGN.equals(mSelectedAction)) {
            // Removes an action error left by a previous save() so the layout does not keep
            // showing it.
            mActionInputLayout.setErrorEnabled(false);
            mOperationInputLayout.setVisibility(View.VISIBLE);
        } else {
            mSelectedOperation = null;
            mOperationInputLayout.setVisibility(View.GONE);
            mOperationEditText.setText("");
        }
    }

    private void onOperationSelected(ITOperation operation) {
        mSelectedOperation = operation;

        mOperationEditText.setText(operation.name);
    }

    /**
     * All previous errors are cleared first and every field is then checked without returning
     * early, so the user sees all problems at once.
     */
    private void save() {

        boolean error = false;

        mActionInputLayout.setError(null);
        mOperationInputLayout.setError(null);
        mDeviceIdInputLayout.setError(null);

        String deviceId = mDeviceIdEditText.getText().toString();
        ITDeviceType deviceType = null;
        if (TextUtils.isEmpty(deviceId)) {
            mDeviceIdInputLayout.setError(getText(R.string.required_field));
            error = true;
        } else if (null != mDeviceTypes) {
            // The first device type whose regex matches the whole ID wins (String.matches needs a
            // full match); if two types match, the earlier one in the list is used.
            for (ITDeviceType dt : mDeviceTypes) {
                if (deviceId.matches(dt.idPattern.regex)) {
                    deviceType = dt;
                    break;
                }
            }
            if (null == deviceType) {
                // The hint in the error message shows only the first device type's pattern.
                mDeviceIdInputLayout.setError(getString(R.string.stock_device_id_invalid, mDeviceTypes.get(0).idPattern.regex));
                error = true;
            }
        }

        if (TextUtils.isEmpty(mSelectedAction)) {
            mActionInputLayout.setError(getText(R.string.required_field));
            error = true;
        }

        // The operation is required only for the campaign action.
        if (TextUtils.equals(mSelectedAction, ACTION_ASSIGN_CAMPAIGN)
                && null == mSelectedOperation) {
            mOperationInputLayout.setError(getText(R.string.required_field));
            error = true;
        }

        if (!error) {

            // Hiding the button while the request runs keeps the user from sending it twice; both
            // callback paths show it again.
            mDoneButton.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.VISIBLE);

            // The type's prefix is removed only for the message: with prefix "AB" and ID "AB12"
            // the message shows "12", while "AB12" is what gets sent to the API.
            String deviceIdLabel = null != deviceType ? deviceId.replace(deviceType.idPattern.prefix, "") : deviceId;
            String deviceTypeLabel = null != deviceType ? deviceType.getLabel() : "";

            String msg = "";
            // mSelectedAction cannot be empty here, because the empty case set error above.
            switch (mSelectedAction) {
                case ACTION_ASSIGN_STOCK:
                    msg = getString(R.string.stock_action_assign_stock_done, deviceTypeLabel, deviceIdLabel);
                    break;
                case ACTION_ASSIGN_CAMPAIGN:
                    msg = getString(R.string.stock_action_assign_campaign_done, deviceTypeLabel, deviceIdLabel, mSelectedOperation.name);
                    break;
                case ACTION_ASSIGN_AFTER_SALES:
                    msg = getString(R.string.stock_action_assign_after_sales_done, deviceTypeLabel, deviceIdLabel);
                    break;
            }
            // Copied into a final local so the anonymous callback can use it.
            final String successMessage = msg;

            ITApiCallback<Void> callback = new ITApiCallback<Void>() {
                @Override
                public void onSuccess(Void result) {
                    Snackbar.make(mDoneButton, successMessage, Snackbar.LENGTH_SHORT).show();

                    mProgressBar.setVisibility(View.GONE);
                    mDoneButton.setVisibility(View.VISIBLE);
                }

                @Override
                public void onFailure(int httpCode, @NonNull String message, @NonNull String errorBody) {
                    // Turns the HTTP code and message into text for the user before showing it.
                    String readableMessage = ITApiError.getHumanReadableMessage(StockActivity.this, httpCode, message);
                    Snackbar.make(mDoneButton, readableMessage, Snackbar.LENGTH_LONG).show();

                    mProgressBar.setVisibility(View.GONE);
                    mDoneButton.setVisibility(View.VISIBLE);
                }
            };

            switch (mSelectedAction) {
                case ACTION_ASSIGN_STOCK:
                    mDeviceApi.assignToStock(deviceId, callback);
                    break;
                case ACTION_ASSIGN_CAMPAIGN:
                    // The campaign action uses the assignToStock overload that also takes the
                    // selected operation's id.
                    mDeviceApi.assignToStock(deviceId, mSelectedOperation.id, callback);
                    break;
                case ACTION_ASSIGN_AFTER_SALES:
                    mDeviceApi.assignToAfterSales(deviceId, callback);
                    break;
            }

            ((App) getApplication()).getDefaultTracker().send(new HitBuilders.EventBuilder()
                    .setCategory(getString(R.string.ga_category_devices))
                    .setAction(getString(R.string.ga_action_devices_stock))
                    .setLabel(mSelectedAction)
                    .build());
        }
    }
}
