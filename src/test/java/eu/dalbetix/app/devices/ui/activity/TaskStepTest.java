/*
 * Robolectric tests that drive the task screen and its step screens against the stub server from
 * ServerTest, then check the result in a copy of the server state or in the local database. Each
 * test signs in and loads tags, then opens TaskActivity with an intent built from the task and
 * device type fetched through the SDK APIs. It selects the second tab, taps a step row and builds
 * TaskStepActivity from the intent that the tap started. Fields are filled, the Done menu item is
 * clicked, and await polls until the step finishes, a snackbar shows or a queue fills. The helpers
 * share mApp and the inherited server.
 */
package eu.dalbetix.app.devices.ui.activity;

import android.app.AlertDialog;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.ExecutorService;

import me.dm7.barcodescanner.zbar.Result;

import eu.dalbetix.app.devices.R;
import eu.dalbetix.app.devices.ServerTest;
import eu.dalbetix.app.devices.data.db.PersistenceHelper;
import eu.dalbetix.app.devices.data.model.LazyTask;
import eu.dalbetix.app.devices.ui.fragment.TaskStepsFragment;
import eu.dalbetix.sdk.api.ITApiCallback;
import eu.dalbetix.sdk.api.ITDeviceApi;
import eu.dalbetix.sdk.api.ITTaskApi;
import eu.dalbetix.sdk.internal.model.ITPTags;
import eu.dalbetix.sdk.internal.ui.activity.ITPScannerActivity;
import eu.dalbetix.sdk.model.ITActivity;
import eu.dalbetix.sdk.model.ITDeviceType;
import eu.dalbetix.sdk.model.ITTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Task screen and its steps, opened as TasksFragment and TaskStepsFragment open them, saved
 * through the Done menu item against the stub server.
 */
public class TaskStepTest extends ServerTest {

    /**
     * Robolectric application, used as the context for the SDK APIs, local broadcasts and
     * PersistenceHelper in every test and helper.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test, so every test starts signed in and with tags in local storage.
     */
    @Before
    public void signInAndLoadTags() {
        signIn("jdupont", "secret1");
        ITPTags.loadFromServerAndSaveToLocalStorage(mApp);
        // Loading is asynchronous, so the test blocks until the level category has entries before
        // any screen is opened.
        await(() -> !ITPTags.getTagsFromCategory(mApp, "level").isEmpty());
    }

    @Test
    public void installStepWithValidIdReachesServerAndAdvancesTask() {
        TaskActivity taskActivity = openTask("t101");
        TaskStepActivity step = openStep(taskActivity, 0);
        // Seven characters typed: the payload below shows the id left-padded with a zero to eight
        // characters and prefixed, giving urn:intent:123_0A1B2C3D.
        typeDeviceId(step, "A1B2C3D");
        step.findViewById(R.id.edit_floor).performClick();
        pick("GF");
        save(step);
        await(step::isFinishing);

        // The server step goes from 0 to 1 and the first action is finished, which shows the save
        // reached the server rather than a local queue.
        JsonObject task = serverTask("t101");
        assertEquals(1, task.get("step").getAsInt());
        JsonObject action = task.getAsJsonArray("actions").get(0).getAsJsonObject();
        assertTrue(action.get("finished").getAsBoolean());
        JsonObject payload = action.getAsJsonObject("payload");
        assertEquals("urn:intent:123_0A1B2C3D", payload.get("deviceId").getAsString());
        // The floor picked as GF is stored by its value, "0", not by its label.
        assertEquals("0", payload.get("floor").getAsString());
        assertEquals("water_cold_index", payload.getAsJsonObject("bindings").get("A").getAsString());
        assertEquals("gas_index", payload.getAsJsonObject("bindings").get("B").getAsString());
    }

    /**
     * Walks three ids through one open step: a local format check, then two server refusals, with
     * no save going through.
     */
    @Test
    public void installStepRefusesWrongIdFormatAndShowsConflictMessages() {
        TaskStepActivity step = openStep(openTask("t101"), 0);
        TextInputLayout idLayout = step.findViewById(R.id.layout_device_id);

        // XYZ fails the local format check, so the error is set on the layout and no request is
        // needed.
        typeDeviceId(step, "XYZ");
        save(step);
        assertEquals("Expected format: 123_00000000", String.valueOf(idLayout.getError()));

        // Eight hex characters pass the format check and clear the layout error, so the refusal
        // now comes from the server as a snackbar.
        typeDeviceId(step, "1000A001");
        save(step);
        await(() -> snackbar(step) != null);
        assertNull(idLayout.getError());
        assertEquals(mApp.getString(R.string.task_error_tasks_device_already_installed), snackbar(step));

        typeDeviceId(step, "FFFFFFFF");
        save(step);
        // The snackbar already shows the previous message, so the wait is on the new text rather
        // than on any snackbar.
        await(() -> mApp.getString(R.string.task_error_tasks_device_not_provisioned).equals(snackbar(step)));

        // After three refusals the screen is still open and the server task is still on step 0.
        assertFalse(step.isFinishing());
        assertEquals(0, serverTask("t101").get("step").getAsInt());
    }

    /**
     * With the server stopped, the save still closes the screen: the update is queued and the task
     * saved locally.
     */
    @Test
    public void installStepWithServerDownIsQueuedLocally() {
        TaskStepActivity step = openStep(openTask("t101"), 0);
        // One-element array so the anonymous receiver can set a flag that the await lambda reads.
        final boolean[] syncNeeded = {false};
        LocalBroadcastManager.getInstance(mApp).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                syncNeeded[0] = true;
            }
        }, new IntentFilter("BROADCAST_ACTION_SYNC_NEEDED"));
        // Stopped only after the step screen is open, so opening it still uses the server.
        server.stop();

        typeDeviceId(step, "A1B2C3D");
        save(step);
        // All four conditions are awaited together because closing, the broadcast and the two
        // database writes need not come in a fixed order.
        await(() -> step.isFinishing() && syncNeeded[0] && PersistenceHelper.hasPendingRequests(mApp)
                && !PersistenceHelper.loadTasks(mApp).isEmpty());

        assertEquals("urn:intent:123_0A1B2C3D",
                PersistenceHelper.loadPendingRequests(mApp).get(0).getAction().payload.deviceId);
        LazyTask saved = PersistenceHelper.loadTasks(mApp).get(0);
        // The locally saved task already shows the advanced step, 1, although the server never got
        // it.
        assertEquals(1, saved.toTask().currentStep);
    }

    /**
     * Step 1 of t107 lists repeaters: the first row is removed, a new one added and given its own
     * id and floor.
     */
    @Test
    public void repeaterRowAddedAfterARemovalGetsItsOwnFloor() {
        TaskStepActivity step = openStep(openTask("t107"), 1);
        ViewGroup rows = step.findViewById(R.id.layout_repeaters);
        rows.getChildAt(0).findViewById(R.id.button_remove).performClick();
        step.findViewById(R.id.button_add).performClick();
        // After the removal one row is left at index 0, so the added row is child 1.
        View added = rows.getChildAt(1);
        ((EditText) added.findViewById(R.id.edit_id)).setText("RPT-0009");
        added.findViewById(R.id.edit_floor).performClick();
        pick("B1");
        save(step);
        await(step::isFinishing);

        JsonObject payload = serverTask("t107").getAsJsonArray("actions").get(1).getAsJsonObject()
                .getAsJsonObject("payload");
        // The remaining row keeps RPT-0002 at +1, and the added row has the picked B1 stored as
        // -1, not a floor taken from the removed row.
        assertEquals("[{\"id\":\"RPT-0002\",\"floor\":\"+1\"},{\"id\":\"RPT-0009\",\"floor\":\"-1\"}]",
                payload.get("repeaters").toString());
    }

    @Test
    public void qrCodeIsDecodedByTheServerIntoTheShortIdAndSaved() {
        // Turning the problem switch off is what leaves the QR button visible, as asserted next.
        TaskStepActivity step = openStep(openTask("t110"), 1);
        ((Switch) step.findViewById(R.id.switch_problem)).setChecked(false);
        View qrButton = step.findViewById(R.id.button_qrcode);
        assertEquals(View.VISIBLE, qrButton.getVisibility());
        qrButton.performClick();
        // The scanner is not started for real: its intent is taken from the shadow and a scanner
        // activity is built from it by hand.
        Intent scan = shadowOf(step).getNextStartedActivityForResult().intent;
        ITPScannerActivity scanner = Robolectric.buildActivity(ITPScannerActivity.class, scan).setup().get();
        Result code = new Result();
        code.setContents("https://qr.dalbetix.example/m/7Q2K9");
        scanner.handleResult(code);
        // Hands the scanner's result code and intent back to the step screen as if the scanner had
        // finished.
        shadowOf(step).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        EditText field = step.findViewById(R.id.autocomplete_device_id);
        // The field fills only after the server has turned the scanned code into the short id
        // WM-000124, so the test waits for text.
        await(() -> field.length() > 0);
        assertEquals("WM-000124", field.getText().toString());

        save(step);
        await(step::isFinishing);
        JsonObject task = serverTask("t110");
        assertEquals(2, task.get("step").getAsInt());
        // The saved id carries a prefix added to the short id shown in the field.
        assertEquals("DLX-WM-000124", task.getAsJsonArray("actions").get(1).getAsJsonObject()
                .getAsJsonObject("payload").get("deviceId").getAsString());
    }

    /**
     * Opens the activities dialog, recreates the step screen and checks that the dialog rebuilt
     * afterwards has the same number of rows.
     */
    @Test
    public void activitiesDialogListsTheUnusedEntryOnceAfterRecreation() {
        // Kept as a controller rather than an activity so it can be recreated below.
        ActivityController<TaskStepActivity> step = stepController(openTask("t101"), 0);
        step.get().getWindow().getDecorView().findViewWithTag("TAG_ACTIVITY_ACTIVITYA").performClick();
        await(() -> true);
        int count = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getCount();
        step.recreate();
        await(() -> true);
        ListAdapter items = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
        assertEquals(count, items.getCount());
        // First row after recreation is the unused-output entry.
        assertEquals(mApp.getString(R.string.task_action_install_unuse_output), ((ITActivity) items.getItem(0)).label);
    }

    /**
     * Reads TaskStepsFragment's private refresh executor by reflection and checks when it is shut
     * down across the screen's lifecycle.
     */
    @Test
    public void automaticStepIsPolledOnlyWhileTheTaskScreenIsStarted() throws Exception {
        ActivityController<TaskActivity> controller = Robolectric.buildActivity(TaskActivity.class, taskIntent("t104")).setup();
        await(() -> true);
        TaskStepsFragment steps = null;
        // The last TaskStepsFragment in the manager's list is kept; steps stays null if there is
        // none.
        for (Fragment fragment : controller.get().getSupportFragmentManager().getFragments()) {
            if (fragment instanceof TaskStepsFragment) {
                steps = (TaskStepsFragment) fragment;
            }
        }
        Field scheduler = TaskStepsFragment.class.getDeclaredField("mRefreshScheduler");
        scheduler.setAccessible(true);
        // Right after setup the screen is started, so the executor is running.
        assertFalse(((ExecutorService) scheduler.get(steps)).isShutdown());

        // An update (step 2, the automatic pairing) while the screen is stopped starts no polling.
        controller.pause().stop();
        ITTask task = controller.get().getIntent().getParcelableExtra(TaskActivity.EXTRA_TASK);
        // The task is sent back unchanged through the task broadcast while the screen is stopped.
        LocalBroadcastManager.getInstance(mApp).sendBroadcast(new Intent("BROADCAST_ACTION_TASK").putExtra("BROADCAST_EXTRA_TASK", task));
        await(() -> true);
        // Stopped screen: the executor is shut down and the update did not start it again.
        assertTrue(((ExecutorService) scheduler.get(steps)).isShutdown());
        controller.restart();
        // Restarting the screen gives the field a running executor again.
        assertFalse(((ExecutorService) scheduler.get(steps)).isShutdown());
        controller.pause().stop().destroy();
        // Shut down again once the screen is destroyed.
        assertTrue(((ExecutorService) scheduler.get(steps)).isShutdown());
    }

    /**
     * A problem report is refused without a comment, then saved with one; it marks the action as
     * an error without advancing the task.
     */
    @Test
    public void problemReportNeedsACommentAndLeavesTheStepOpen() {
        TaskStepActivity step = openStep(openTask("t103"), 0);
        ((Switch) step.findViewById(R.id.switch_problem)).setChecked(true);
        save(step);
        // No await here: the empty-comment message shows without a server round trip.
        assertEquals(mApp.getString(R.string.task_action_comment_empty), snackbar(step));
        assertFalse(step.isFinishing());

        ((EditText) step.findViewById(R.id.edit_comment)).setText("No access to the dwelling");
        save(step);
        await(step::isFinishing);
        JsonObject task = serverTask("t103");
        // The task stays on step 0, and the action is saved with error true, finished false and
        // the comment.
        assertEquals(0, task.get("step").getAsInt());
        JsonObject action = task.getAsJsonArray("actions").get(0).getAsJsonObject();
        assertTrue(action.get("error").getAsBoolean());
        assertFalse(action.get("finished").getAsBoolean());
        assertEquals("No access to the dwelling", action.get("comment").getAsString());
    }

    /**
     * Builds and starts TaskActivity for one server task, then waits before returning it.
     */
    private TaskActivity openTask(String taskId) {
        TaskActivity activity = Robolectric.buildActivity(TaskActivity.class, taskIntent(taskId)).setup().get();
        await(() -> true);
        return activity;
    }

    /** TaskActivity's intent as TasksFragment sends it: the task and its device type. */
    private Intent taskIntent(String taskId) {
        // Two slots, filled by the two API callbacks: index 0 the task, index 1 the device types.
        final Object[] got = new Object[2];
        new ITTaskApi(mApp).getTask(taskId, new Callback<ITTask>(got, 0));
        new ITDeviceApi(mApp).getTypes(new Callback<List<ITDeviceType>>(got, 1));
        // Both calls are asynchronous, so the intent is built only after both slots are filled.
        await(() -> got[0] != null && got[1] != null);
        ITTask task = (ITTask) got[0];
        ITDeviceType deviceType = null;
        // Matches on fullName; no break, so the last match wins, and the extra is null if no type
        // matches.
        for (ITDeviceType type : (List<ITDeviceType>) got[1]) {
            if (type.fullName.equals(task.data.deviceType)) {
                deviceType = type;
            }
        }
        return new Intent(mApp, TaskActivity.class)
                .putExtra(TaskActivity.EXTRA_TASK, task)
                .putExtra(TaskActivity.EXTRA_TASK_LABEL, task.templateId)
                .putExtra(TaskActivity.EXTRA_DEVICE_TYPE, deviceType);
    }

    /** Taps the step row in the steps tab; TaskStepsFragment starts TaskStepActivity. */
    private TaskStepActivity openStep(TaskActivity taskActivity, int position) {
        return stepController(taskActivity, position).get();
    }

    /**
     * Selects tab index 1, finds the first RecyclerView in the window and taps the row at this
     * child index, so position counts laid-out rows.
     */
    private ActivityController<TaskStepActivity> stepController(TaskActivity taskActivity, int position) {
        ((TabLayout) taskActivity.findViewById(R.id.layout_tab)).getTabAt(1).select();
        await(() -> true);
        RecyclerView recycler = findRecycler(taskActivity.getWindow().getDecorView());
        tap(recycler, recycler.getChildAt(position));
        Intent next = shadowOf(taskActivity).getNextStartedActivity();
        // Fails here if the tap started nothing, rather than later with a null intent.
        assertNotNull(next);
        ActivityController<TaskStepActivity> step = Robolectric.buildActivity(TaskStepActivity.class, next).setup();
        await(() -> true);
        return step;
    }

    /**
     * Sends a down then an up event at the row's centre, 10 ms apart, sharing one down time so
     * they form a single tap.
     */
    private static void tap(RecyclerView recycler, View row) {
        float x = row.getLeft() + row.getWidth() / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        recycler.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        recycler.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * Depth-first search returning the first RecyclerView met in child order, or null if the tree
     * has none.
     */
    private static RecyclerView findRecycler(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = findRecycler(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Types into the id field while it has focus; saving clears the focus, which completes it. */
    private static void typeDeviceId(TaskStepActivity step, String text) {
        EditText field = step.findViewById(R.id.autocomplete_device_id);
        // Focus comes first so that the loss of focus on save has something to complete.
        field.requestFocus();
        field.setText(text);
    }

    private static void save(TaskStepActivity step) {
        // Goes through the shadow's menu click, so the activity's Done handler runs as for a real
        // menu tap.
        shadowOf(step).clickMenuItem(R.id.itp_menu_action_done);
        await(() -> true);
    }

    /** Clicks the row with this label in the tags dialog that is showing. */
    private static void pick(String label) {
        await(() -> true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter items = dialog.getListView().getAdapter();
        // No break: every row whose text equals the label is clicked, so a repeated label is
        // clicked more than once.
        for (int i = 0; i < items.getCount(); i++) {
            if (label.equals(items.getItem(i).toString())) {
                shadowOf(dialog).clickOnItem(i);
            }
        }
        await(() -> true);
    }

    private static String snackbar(TaskStepActivity activity) {
        View view = activity.findViewById(android.support.design.R.id.snackbar_text);
        // Null when no snackbar text view is in the hierarchy, which is what the await lambdas
        // test against.
        return view == null ? null : ((TextView) view).getText().toString();
    }

    private JsonObject serverTask(String taskId) {
        // Searches a copy of the server state by _id and throws an AssertionError when no task
        // matches, so a wrong id fails the test at once.
        for (JsonElement task : server.getStateCopy().getAsJsonArray("tasks")) {
            if (taskId.equals(task.getAsJsonObject().get("_id").getAsString())) {
                return task.getAsJsonObject();
            }
        }
        throw new AssertionError("no task " + taskId);
    }

    /**
     * Stores a successful API result in its slot of a shared array; a failure throws an
     * AssertionError with the HTTP code and message.
     */
    private static class Callback<T> implements ITApiCallback<T> {
        private final Object[] mSlots;
        private final int mIndex;

        Callback(Object[] slots, int index) {
            mSlots = slots;
            mIndex = index;
        }

        @Override
        public void onSuccess(T result) {
            mSlots[mIndex] = result;
        }

        @Override
        public void onFailure(int httpCode, String message, String errorBody) {
            throw new AssertionError(httpCode + " " + message);
        }
    }
}
