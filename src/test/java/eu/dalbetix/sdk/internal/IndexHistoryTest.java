/*
 * Covers the SDK's index history screen for a part and the meter reading screen it opens, run
 * under Robolectric against ServerTest's stub server. A history is opened by part id with an
 * offline flag, waited on until its list fills or its empty view shows, and read row by row
 * through assertRow. Readings are entered by picking an energy from the add dialog, filling the
 * numbered fields of the reading screen and pressing done, then handing its result back to the
 * history. Offline cases stop the server or remove the active network and check the index kept in
 * ITPIndexDb; after a restart they confirm that sync moves it to the server at the same timestamp.
 */
package eu.dalbetix.sdk.internal;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import eu.dalbetix.app.devices.ServerTest;
import eu.dalbetix.sdk.internal.model.ITPIndexDb;
import eu.dalbetix.sdk.internal.ui.activity.ITPIndexHistoryActivity;
import eu.dalbetix.sdk.internal.ui.activity.ITPMeterReadingActivity;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Energy index history of a part, meter reading, local indexes and their sync.
 */
public class IndexHistoryTest extends ServerTest {
    /**
     * Row text expected for the water reading entered as "130,5" and "45": the comma input is
     * shown as 130.5, and the whole number is shown without decimals.
     */
    private static final String OFFLINE_WATER = "Cold water index: 130.5 m3\nHot water index: 45 m3";

    @Test
    public void listShowsTheServersHumanManualIndexesNewestFirst() {
        signIn("jdupont", "secret1");
        ITPIndexHistoryActivity history = openHistory("part-101", false);
        RecyclerView list = history.findViewById(R.id.itp_recycler);
        // Human manual snapshots grouped per time and energy; the sensor stream is left out.
        assertEquals(5, list.getAdapter().getItemCount());
        // Values use grouping separators and drop zero decimals, e.g. 2262.5 shows as 2,262.5 and
        // 3302 as 3,302.
        assertRow(list, 0, "Gas", "Index: 2,262.5 m3", false);
        assertRow(list, 1, "Electricity", "Peak hours index: 5,120.5 kWh\nOff-peak hours index: 3,302 kWh", false);
        assertRow(list, 2, "Water", "Cold water index: 123.4 m3\nHot water index: 41.7 m3", false);

        // The foreign sponsor's index is not editable.
        assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.itp_image_index_editable).getVisibility());
        tap(list, 0);
        assertTrue(hasText(history, R.string.meter_reading_edit_forbidden));
        assertNull(shadowOf(history).getNextStartedActivity());
        tap(list, 1);
        // Row 1 is editable, and its tap opens the reading screen for ELEC with the current values
        // prefilled in the EXTRA_VALUES bundle.
        Intent edit = shadowOf(history).getNextStartedActivity();
        assertEquals("ELEC", edit.getStringExtra(ITPMeterReadingActivity.EXTRA_ENERGY));
        assertEquals(5120.5, edit.getBundleExtra(ITPMeterReadingActivity.EXTRA_VALUES).getDouble("elec_index_peak"), 0);

        // part-103 has no readings, so the empty view shows instead of rows.
        ITPIndexHistoryActivity empty = openHistory("part-103", false);
        assertEquals(View.VISIBLE, empty.findViewById(R.id.itp_text_empty).getVisibility());
        assertEquals(0, ((RecyclerView) empty.findViewById(R.id.itp_recycler)).getAdapter().getItemCount());
    }

    @Test
    public void offlineReadingIsListedThenSyncedToTheServer() throws Exception {
        signIn("jdupont", "secret1");
        // Offline saving is allowed for this history; the server is stopped before the reading is
        // entered.
        ITPIndexHistoryActivity history = openHistory("part-101", true);
        RecyclerView list = history.findViewById(R.id.itp_recycler);
        server.stop();

        Intent reading = pickEnergy(history, "Water");
        ITPMeterReadingActivity meter = openMeterReading(reading);
        // A comma decimal is accepted as input.
        setField(meter, 0, "130,5");
        setField(meter, 1, "45");
        shadowOf(meter).clickMenuItem(R.id.itp_menu_action_done);
        await(meter::isFinishing);
        // With no server reachable, the reading is kept locally and the screen reports
        // RESULT_SAVED_OFFLINE.
        assertEquals(ITPMeterReadingActivity.RESULT_SAVED_OFFLINE, shadowOf(meter).getResultCode());
        assertEquals(1, ITPIndexDb.getByPartId("part-101").size());
        // The local timestamp is kept so that the synced value can later be found on the server by
        // that same timestamp.
        long timestamp = ITPIndexDb.getByPartId("part-101").get(0).timestamp;

        // Hands the result back to the history as the framework would, which reloads the list and
        // shows the offline notice.
        shadowOf(history).receiveResult(reading, ITPMeterReadingActivity.RESULT_SAVED_OFFLINE, null);
        await(() -> hasText(history, R.string.data_offline));
        // Six rows: the five earlier rows plus the local reading first, marked as waiting to sync.
        assertEquals(6, list.getAdapter().getItemCount());
        assertRow(list, 0, "Water", OFFLINE_WATER, true);

        // With no network at all the list is built from the phone's indexes only.
        ConnectivityManager connectivity = (ConnectivityManager) history.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is saved so it can be restored before syncing.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        ITPIndexHistoryActivity offline = openHistory("part-101", true);
        RecyclerView offlineList = offline.findViewById(R.id.itp_recycler);
        // Without an active network, only the one local index is listed, and the sync action is
        // offered.
        assertEquals(1, offlineList.getAdapter().getItemCount());
        assertRow(offlineList, 0, "Water", OFFLINE_WATER, true);
        assertTrue(shadowOf(offline).getOptionsMenu().findItem(R.id.itp_menu_action_sync).isVisible());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The server is restarted from the default seed and signed into again before syncing.
        server = StubServer.start(PORT, new File(StubServer.DEFAULT_SEED));
        signIn("jdupont", "secret1");
        shadowOf(offline).clickMenuItem(R.id.itp_menu_action_sync);
        // Sync has finished once the list shows six rows again.
        await(() -> offlineList.getAdapter().getItemCount() == 6);
        assertTrue(hasText(offline, R.string.data_sync_success));
        // After sync, the part's local store is empty, the row no longer shows as waiting and the
        // sync action is hidden.
        assertTrue(ITPIndexDb.getByPartId("part-101").isEmpty());
        assertRow(offlineList, 0, "Water", OFFLINE_WATER, false);
        assertFalse(shadowOf(offline).getOptionsMenu().findItem(R.id.itp_menu_action_sync).isVisible());
        // The server holds both water values under the user's human stream at the exact timestamp
        // recorded locally.
        assertEquals(130.5, serverValue("water_cold_index", timestamp), 0);
        assertEquals(45, serverValue("water_hot_index", timestamp), 0);
    }

    @Test
    public void meterReadingChecksConfirmsAndPublishes() {
        signIn("jdupont", "secret1");
        ITPIndexHistoryActivity history = openHistory("part-101", false);
        Intent reading = pickEnergy(history, "Gas");
        ITPMeterReadingActivity meter = openMeterReading(reading);
        // Gas has a single field, at position 0.
        TextInputLayout field = field(meter, 0);
        // Pressing done with an empty field gives the required error; a negative value then gives
        // the invalid error.
        shadowOf(meter).clickMenuItem(R.id.itp_menu_action_done);
        assertEquals(meter.getString(R.string.itp_meter_reading_value_required), String.valueOf(field.getError()));
        setField(meter, 0, "-1");
        shadowOf(meter).clickMenuItem(R.id.itp_menu_action_done);
        assertEquals(meter.getString(R.string.itp_meter_reading_value_invalid), String.valueOf(field.getError()));

        // The consumption since the last index (2262.5 m3, the gas supplier's) is confirmed first.
        setField(meter, 0, "2300");
        shadowOf(meter).clickMenuItem(R.id.itp_menu_action_done);
        // Runs posted work so the confirmation dialog exists before it is read.
        idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("37.50 m3", ((TextView) confirm.findViewById(R.id.itp_text_cons_value)).getText().toString());
        // Confirming publishes the reading, and the screen finishes with RESULT_OK.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(meter::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(meter).getResultCode());
        shadowOf(history).receiveResult(reading, Activity.RESULT_OK, null);
        RecyclerView list = history.findViewById(R.id.itp_recycler);
        // The history reloads to six rows with the new reading first.
        await(() -> list.getAdapter().getItemCount() == 6);
        assertRow(list, 0, "Gas", "Index: 2,300 m3", false);

        // Without EXTRA_ALLOW_OFFLINE an unreachable server keeps the screen open and saves nothing.
        server.stop();
        ITPMeterReadingActivity noOffline = openMeterReading(reading);
        setField(noOffline, 0, "2400");
        shadowOf(noOffline).clickMenuItem(R.id.itp_menu_action_done);
        // Waits for the failed request to hide the progress bar, then checks that the screen is
        // still open and nothing was stored locally.
        await(() -> noOffline.findViewById(R.id.itp_progress_meter_reading).getVisibility() != View.VISIBLE);
        assertFalse(noOffline.isFinishing());
        assertTrue(ITPIndexDb.getByPartId("part-101").isEmpty());
    }

    /**
     * Builds the history for a part, with EXTRA_ALLOW_OFFLINE controlling whether readings may be
     * saved locally.
     */
    private ITPIndexHistoryActivity openHistory(String partId, boolean allowOffline) {
        Intent intent = new Intent()
                .putExtra(ITPIndexHistoryActivity.EXTRA_PART_ID, partId)
                .putExtra(ITPIndexHistoryActivity.EXTRA_ALLOW_OFFLINE, allowOffline);
        ITPIndexHistoryActivity activity = Robolectric.buildActivity(ITPIndexHistoryActivity.class, intent).setup().get();
        RecyclerView list = activity.findViewById(R.id.itp_recycler);
        View empty = activity.findViewById(R.id.itp_text_empty);
        // Returns once loading has ended either way: rows present or the empty view visible.
        await(() -> list.getAdapter().getItemCount() > 0 || empty.getVisibility() == View.VISIBLE);
        return activity;
    }

    /** Taps the add button and picks the energy; returns the meter reading Intent it starts. */
    private static Intent pickEnergy(Activity history, String label) {
        // Clicking the add button opens the energy dialog, which is read back through
        // ShadowDialog.
        history.findViewById(R.id.itp_fab_add_index).performClick();
        ListView energies = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Clicks the entry whose text equals label; if none matches, no activity starts and the
        // assertNotNull below fails.
        for (int i = 0; i < energies.getAdapter().getCount(); i++) {
            if (label.equals(String.valueOf(energies.getAdapter().getItem(i)))) {
                shadowOf(energies).performItemClick(i);
            }
        }
        // Runs posted work so the started activity is recorded before it is read.
        idle();
        Intent intent = shadowOf(history).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    private static ITPMeterReadingActivity openMeterReading(Intent intent) {
        ITPMeterReadingActivity activity = Robolectric.buildActivity(ITPMeterReadingActivity.class, intent).setup().get();
        View progress = activity.findViewById(R.id.itp_progress_meter_reading);
        // Waits until the reading screen has finished its initial load and hidden its progress
        // bar.
        await(() -> progress.getVisibility() != View.VISIBLE);
        return activity;
    }

    private static void setField(Activity meter, int position, String text) {
        field(meter, position).getEditText().setText(text);
    }

    private static TextInputLayout field(Activity meter, int position) {
        // Fields are read by their position among the children of the fields layout, each of which
        // is cast to a TextInputLayout.
        return (TextInputLayout) ((ViewGroup) meter.findViewById(R.id.itp_layout_meter_reading_fields)).getChildAt(position);
    }

    private static void assertRow(RecyclerView list, int position, String energy, String values, boolean waiting) {
        // getChildAt counts laid-out children, so position matches the adapter position only while
        // the list is scrolled to the top.
        View row = list.getChildAt(position);
        assertEquals(energy, ((TextView) row.findViewById(R.id.itp_text_index_energy)).getText().toString());
        assertEquals(values, ((TextView) row.findViewById(R.id.itp_text_index_values)).getText().toString());
        // The sync marker is visible for a reading waiting to sync and gone otherwise.
        assertEquals(waiting ? View.VISIBLE : View.GONE, row.findViewById(R.id.itp_text_index_sync).getVisibility());
    }

    /**
     * Sends a down and an up event 50 ms apart at the row's centre through the list, so the click
     * goes through the RecyclerView's touch handling as a real tap would.
     */
    private static void tap(RecyclerView list, int position) {
        View row = list.getChildAt(position);
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long time = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Looks through the whole window for a view whose text equals the string resource.
     */
    private static boolean hasText(Activity activity, int stringId) {
        return hasText(activity.getWindow().getDecorView(), activity.getString(stringId));
    }

    /**
     * Depth-first search of the view tree for a TextView with exactly this text, stopping at the
     * first match.
     */
    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Finds the value the server stored for part-101 from the signed-in user's human stream with
     * the given activity and exact timestamp; throws if none matches.
     */
    private double serverValue(String activity, long timestamp) {
        for (JsonElement element : server.getStateCopy().getAsJsonObject("data").getAsJsonArray("part-101")) {
            JsonObject value = element.getAsJsonObject();
            if ("human:jdupont".equals(value.get("stream").getAsString()) && activity.equals(value.get("activity").getAsString())
                    && value.get("timestamp").getAsLong() == timestamp) {
                return value.get("value").getAsDouble();
            }
        }
        throw new AssertionError("no " + activity + " at " + timestamp + " on the server");
    }
}
