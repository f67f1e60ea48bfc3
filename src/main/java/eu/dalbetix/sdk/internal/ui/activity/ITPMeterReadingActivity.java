package eu.dalbetix.sdk.internal.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import eu.dalbetix.sdk.api.ITApiCallback;
import eu.dalbetix.sdk.api.ITApiError;
import eu.dalbetix.sdk.api.ITDataApi;
import eu.dalbetix.sdk.api.ITSort;
import eu.dalbetix.sdk.internal.R;
import eu.dalbetix.sdk.internal.model.ITPEnergy;
import eu.dalbetix.sdk.internal.model.ITPIndexDb;
import eu.dalbetix.sdk.internal.model.ITPTags;
import eu.dalbetix.sdk.internal.ui.dialog.ITPMeterReadingConfirmDialogFragment;
import eu.dalbetix.sdk.model.ITData;
import eu.dalbetix.sdk.model.ITDataResult;
import eu.dalbetix.sdk.model.ITEnergy;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Meter reading of one energy of a part: one number field per activity key of the energy,
 * prefilled when an index is edited. Done checks the fields, asks for confirmation of the
 * consumption since the last index of each value, then publishes every value. The screen closes
 * with RESULT_OK once the server has them all. When no response comes back and offline saving
 * is allowed, the index is saved (or the edited local index updated) on the phone and the screen
 * closes with {@link #RESULT_SAVED_OFFLINE}. An HTTP error keeps the screen open with a message.
 */
public class ITPMeterReadingActivity extends AppCompatActivity implements ITPMeterReadingConfirmDialogFragment.OnNewIndexConfirmListener {

    public static final String EXTRA_PART_ID = "EXTRA_PART_ID";
    /**
     * The {@link ITEnergy} constant name.
     */
    public static final String EXTRA_ENERGY = "EXTRA_ENERGY";
    /**
     * Optional Bundle of activity key to double, sent together with {@link #EXTRA_TIME}.
     */
    public static final String EXTRA_VALUES = "EXTRA_VALUES";
    /**
     * Optional time of the edited index, in epoch milliseconds. A new reading has none and takes
     * the time of its first Done.
     */
    public static final String EXTRA_TIME = "EXTRA_TIME";
    /**
     * Optional id of the edited local {@link ITPIndexDb}.
     */
    public static final String EXTRA_DB_INDEX_ID = "EXTRA_DB_INDEX_ID";
    /**
     * Treated as false when absent.
     */
    public static final String EXTRA_ALLOW_OFFLINE = "EXTRA_ALLOW_OFFLINE";

    /**
     * Result code: the index was saved on the phone, waiting for a sync.
     */
    public static final int RESULT_SAVED_OFFLINE = 999;

    private static final int MAX_LAST_INDEX_COUNT = 365;


    private ITDataApi mDataApi;

    private String mPartId;
    private ITEnergy mEnergy;
    private List<String> mActivityKeys;
    /**
     * Time of the edited index, 0 for a new reading.
     */
    private long mEditedTimestamp;
    /**
     * Time the values are published with; 0 until the first Done of a new reading.
     */
    private long mTimestamp;
    @Nullable
    private Long mDbIndexId;
    private boolean mAllowOffline;

    private View mRootView;
    private View mProgress;
    private final Map<String, TextInputLayout> mInputLayouts = new LinkedHashMap<>();

    /**
     * True while the last indices load or while values are being published. It hides the done
     * action.
     */
    private boolean mLoading;
    /**
     * Last index before this reading, per activity key.
     */
    private final Map<String, Long> mLastTimestamps = new HashMap<>();
    private final Map<String, Double> mLastValues = new HashMap<>();

    /**
     * Values being confirmed, then published; null outside a Done.
     */
    @Nullable
    private Map<String, Double> mNewValues;
    /**
     * Position in mActivityKeys of the value whose confirmation is shown; -1 when none is.
     */
    private int mConfirmPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.itp_activity_meter_reading);

        mRootView = findViewById(R.id.itp_layout_meter_reading_root);
        mProgress = findViewById(R.id.itp_progress_meter_reading);

        mPartId = getIntent().getStringExtra(EXTRA_PART_ID);
        mEnergy = parseEnergy(getIntent().getStringExtra(EXTRA_ENERGY));
        mEditedTimestamp = getIntent().getLongExtra(EXTRA_TIME, 0);
        mTimestamp = mEditedTimestamp;
        mAllowOffline = getIntent().getBooleanExtra(EXTRA_ALLOW_OFFLINE, false);
        if (getIntent().hasExtra(EXTRA_DB_INDEX_ID)) {
            mDbIndexId = getIntent().getLongExtra(EXTRA_DB_INDEX_ID, 0);
        }

        setupToolbar();

        // Without a part or a known energy there is nothing to read.
        if (TextUtils.isEmpty(mPartId) || mEnergy == null) {
            finish();
            return;
        }
        mActivityKeys = ITPEnergy.getEditableEnergyActivityKeys(mEnergy);
        mDataApi = new ITDataApi(this);

        TextView dateTextView = findViewById(R.id.itp_text_meter_reading_date);
        if (mEditedTimestamp > 0) {
            dateTextView.setText(getString(R.string.itp_meter_reading_date, DateUtils.formatDateTime(this, mEditedTimestamp,
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME)));
            dateTextView.setVisibility(View.VISIBLE);
        } else {
            dateTextView.setVisibility(View.GONE);
        }

        setupFields(findViewById(R.id.itp_layout_meter_reading_fields));

        fillFieldsFromExtras();
        loadLastIndices();
    }

    @Nullable
    private static ITEnergy parseEnergy(String name) {
        if (name != null) {
            try {
                return ITEnergy.valueOf(name);
            } catch (IllegalArgumentException e) {
                // unknown energy
            }
        }
        return null;
    }

    private void setupToolbar() {
        setSupportActionBar(findViewById(R.id.toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.itp_meter_reading_title);
            if (mEnergy != null) {
                actionBar.setSubtitle(ITPEnergy.getLabelResId(mEnergy));
            }
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * One decimal field per activity key, hinted with the value label and the unit. Each field's
     * layout is tagged with its activity key.
     */
    private void setupFields(ViewGroup container) {
        String unit = ITPTags.getShortLabel(this, ITPEnergy.getUnitTag(mEnergy));
        for (String key : mActivityKeys) {
            TextInputLayout inputLayout = new TextInputLayout(this);
            inputLayout.setTag(key);
            inputLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            TextInputEditText editText = new TextInputEditText(inputLayout.getContext());
            editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            editText.setSingleLine(true);
            inputLayout.addView(editText, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            inputLayout.setHint(getString(R.string.itp_meter_reading_value_hint,
                    getString(ITPEnergy.getActivityLabelResId(key)), unit));
            container.addView(inputLayout);
            mInputLayouts.put(key, inputLayout);
        }
    }

    private void fillFieldsFromExtras() {
        Bundle values = getIntent().getBundleExtra(EXTRA_VALUES);
        if (values != null) {
            for (Map.Entry<String, TextInputLayout> entry : mInputLayouts.entrySet()) {
                if (values.containsKey(entry.getKey())) {
                    entry.getValue().getEditText().setText(formatValue(values.getDouble(entry.getKey())));
                }
            }
        }
    }

    /**
     * Plain text of a value with no exponent and no trailing zeros, for example 1250 or 1200.5.
     */
    private static String formatValue(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return "";
        }
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.itp_form, menu);
        menu.findItem(R.id.itp_menu_action_done).setVisible(!mLoading);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        if (item.getItemId() == R.id.itp_menu_action_done) {
            save();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setLoading(boolean loading) {
        mLoading = loading;
        if (mProgress != null) {
            mProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
        }
        invalidateOptionsMenu();
    }

    /**
     * Finds, for each activity key, the last index before this reading, among the server's
     * manual snapshots and the local indices. A failed request leaves only the local ones.
     */
    private void loadLastIndices() {
        setLoading(true);
        String[] keys = mActivityKeys.toArray(new String[mActivityKeys.size()]);
        ITSort sortByTimestampDescending = new ITSort("timestamp", ITSort.Order.DESCENDING);
        mDataApi.getByPartId(mPartId, ITData.Type.SNAPSHOT, keys, ITData.Granularity.MANUAL, sortByTimestampDescending, MAX_LAST_INDEX_COUNT, 1, new ITApiCallback<List<ITDataResult>>() {
            @Override
            public void onSuccess(List<ITDataResult> result) {
                if (result != null) {
                    for (ITDataResult dataResult : result) {
                        if (dataResult != null && dataResult.value != null) {
                            considerLastIndex(dataResult.activity, dataResult.timestamp, dataResult.value.doubleValue());
                        }
                    }
                }
                onLastIndicesLoaded();
            }

            @Override
            public void onFailure(int httpCode, @NonNull String message, @NonNull String errorBody) {
                onLastIndicesLoaded();
            }
        });
    }

    private void onLastIndicesLoaded() {
        for (ITPIndexDb localIndex : ITPIndexDb.getByPartId(mPartId)) {
            // The edited local index is not its own last index.
            if (mEnergy.name().equals(localIndex.energy)
                    && (mDbIndexId == null || !mDbIndexId.equals(localIndex.getId()))) {
                for (Map.Entry<String, Number> entry : localIndex.values.entrySet()) {
                    if (entry.getValue() != null) {
                        considerLastIndex(entry.getKey(), localIndex.timestamp, entry.getValue().doubleValue());
                    }
                }
            }
        }
        setLoading(false);
    }

    /**
     * Keeps the value when it is the newest one seen for the key that is older than the edited
     * index (any time counts for a new reading).
     */
    private void considerLastIndex(String activityKey, long timestamp, double value) {
        if (activityKey == null || !mActivityKeys.contains(activityKey)) {
            return;
        }
        if (mEditedTimestamp > 0 && timestamp >= mEditedTimestamp) {
            return;
        }
        Long lastTimestamp = mLastTimestamps.get(activityKey);
        if (lastTimestamp == null || timestamp > lastTimestamp) {
            mLastTimestamps.put(activityKey, timestamp);
            mLastValues.put(activityKey, value);
        }
    }

    /**
     * Done: checks the fields, then confirms each value that has a last index, then publishes.
     */
    private void save() {
        if (mLoading) {
            return;
        }
        Map<String, Double> values = readValues();
        if (values != null) {
            mNewValues = values;
            if (mTimestamp <= 0) {
                mTimestamp = System.currentTimeMillis();
            }
            mConfirmPosition = 0;
            confirmNext();
        }
    }

    /**
     * Reads the fields. Empty fields are skipped, but at least one value is required, and every
     * filled field must hold a number that is zero or more (a comma is read as the decimal
     * separator). Returns null, with the errors shown, when a check fails.
     */
    @Nullable
    private Map<String, Double> readValues() {
        Map<String, Double> values = new LinkedHashMap<>();
        boolean valid = true;
        TextInputLayout firstInputLayout = null;
        for (Map.Entry<String, TextInputLayout> entry : mInputLayouts.entrySet()) {
            TextInputLayout inputLayout = entry.getValue();
            if (firstInputLayout == null) {
                firstInputLayout = inputLayout;
            }
            inputLayout.setError(null);
            String text = inputLayout.getEditText().getText().toString().trim().replace(',', '.');
            if (!text.isEmpty()) {
                Double value = parseValue(text);
                if (value == null) {
                    inputLayout.setError(getText(R.string.itp_meter_reading_value_invalid));
                    valid = false;
                } else {
                    values.put(entry.getKey(), value);
                }
            }
        }
        if (valid && values.isEmpty() && firstInputLayout != null) {
            firstInputLayout.setError(getText(R.string.itp_meter_reading_value_required));
            valid = false;
        }
        return valid && !values.isEmpty() ? values : null;
    }

    @Nullable
    private static Double parseValue(String text) {
        try {
            double value = Double.parseDouble(text);
            if (Double.isNaN(value) || Double.isInfinite(value) || value < 0) {
                return null;
            }
            return value;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Shows the confirmation of the next value that has a last index, or publishes once none is
     * left.
     */
    private void confirmNext() {
        while (mConfirmPosition >= 0 && mConfirmPosition < mActivityKeys.size()) {
            String key = mActivityKeys.get(mConfirmPosition);
            if (mNewValues.containsKey(key) && mLastValues.containsKey(key)) {
                ITPMeterReadingConfirmDialogFragment dialog = ITPMeterReadingConfirmDialogFragment.newInstance(
                        mLastTimestamps.get(key), mLastValues.get(key), mNewValues.get(key),
                        ITPEnergy.getUnitTag(mEnergy));
                dialog.setListener(this);
                dialog.show(getSupportFragmentManager(), ITPMeterReadingConfirmDialogFragment.TAG);
                return;
            }
            mConfirmPosition++;
        }
        mConfirmPosition = -1;
        publish(mNewValues);
    }

    @Override
    public void onNewIndexConfirmed(double newIndexValue) {
        if (mConfirmPosition < 0) {
            return;
        }
        mConfirmPosition++;
        confirmNext();
    }

    /**
     * Sends one request per value, all sharing one callback, and handles the outcome once every
     * value has been answered.
     */
    private void publish(final Map<String, Double> values) {
        setLoading(true);
        ITApiCallback<Void> callback = new ITApiCallback<Void>() {
            private int resultCount = 0;
            private int httpErrorCode = -1;
            private String httpErrorMessage = null;
            private int noResponseCode = 0;
            private String noResponseMessage = null;

            @Override
            public void onSuccess(Void nothing) {
                onResult();
            }

            @Override
            public void onFailure(int httpCode, @NonNull String message, @NonNull String errorBody) {
                if (httpCode >= 0) {
                    if (httpErrorMessage == null) {
                        httpErrorCode = httpCode;
                        httpErrorMessage = message;
                    }
                } else if (noResponseMessage == null) {
                    noResponseCode = httpCode;
                    noResponseMessage = message;
                }
                onResult();
            }

            private void onResult() {
                if (++resultCount >= values.size()) {
                    onPublished(values, httpErrorCode, httpErrorMessage, noResponseCode, noResponseMessage);
                }
            }
        };
        for (Map.Entry<String, Double> entry : values.entrySet()) {
            mDataApi.publishToPartWithId(
                    mPartId,
                    entry.getKey(),
                    ITData.Type.SNAPSHOT,
                    mTimestamp,
                    entry.getValue(),
                    ITData.TrustLevel.TRUSTED_MANUAL,
                    callback);
        }
    }

    /**
     * An HTTP error wins over a missing response: the screen stays open with its message. A
     * missing response saves the index locally when allowed, else shows the connectivity message.
     */
    private void onPublished(Map<String, Double> values, int httpErrorCode, @Nullable String httpErrorMessage,
                             int noResponseCode, @Nullable String noResponseMessage) {
        setLoading(false);
        mNewValues = null;
        if (isFinishing()) {
            return;
        }
        if (httpErrorMessage != null) {
            String message = ITApiError.getHumanReadableMessage(this, httpErrorCode, httpErrorMessage);
            Snackbar.make(mRootView, message, Snackbar.LENGTH_LONG).show();
        } else if (noResponseMessage != null) {
            if (mAllowOffline) {
                saveOffline(values);
                setResult(RESULT_SAVED_OFFLINE);
                finish();
            } else {
                String message = ITApiError.getHumanReadableMessage(this, noResponseCode, noResponseMessage);
                Snackbar.make(mRootView, message, Snackbar.LENGTH_LONG).show();
            }
        } else {
            // The server now has the edited local index, so the local copy is dropped.
            ITPIndexDb localIndex = findLocalIndex();
            if (localIndex != null) {
                localIndex.delete();
            }
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    /**
     * Updates the edited local index, or creates one.
     */
    private void saveOffline(Map<String, Double> values) {
        ITPIndexDb localIndex = findLocalIndex();
        if (localIndex == null) {
            localIndex = new ITPIndexDb();
        }
        localIndex.partId = mPartId;
        localIndex.energy = mEnergy.name();
        localIndex.timestamp = mTimestamp;
        localIndex.setValues(new LinkedHashMap<String, Number>(values));
        localIndex.save();
    }

    @Nullable
    private ITPIndexDb findLocalIndex() {
        if (mDbIndexId != null) {
            for (ITPIndexDb localIndex : ITPIndexDb.getByPartId(mPartId)) {
                if (mDbIndexId.equals(localIndex.getId())) {
                    return localIndex;
                }
            }
        }
        return null;
    }
}
