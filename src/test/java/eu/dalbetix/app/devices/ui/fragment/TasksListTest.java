/*
 * Robolectric tests for MainActivity's task list against the seeded stub server. startMain grants
 * coarse location, enables GPS and simulates a fixed position, then calls
 * startMainWithoutLocation, which signs in, builds MainActivity and waits for the eight seeded
 * tasks. Both set the controller, recycler and adapter fields that every helper reads, so one of
 * them must run first. The helpers read ids in adapter order, bind detached row views, click
 * filter checkboxes by label and read server tasks by seed index. Tests cover ordering and row
 * text, receiver cleanup on destroy, search and filters, and the replay of queued updates on
 * restart.
 */
package eu.dalbetix.app.devices.ui.fragment;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import eu.dalbetix.app.devices.R;
import eu.dalbetix.app.devices.ServerTest;
import eu.dalbetix.app.devices.data.db.PersistenceHelper;
import eu.dalbetix.app.devices.ui.activity.MainActivity;
import eu.dalbetix.app.devices.ui.activity.TaskActivity;
import eu.dalbetix.app.devices.ui.adapter.TaskAdapter;
import eu.dalbetix.app.devices.ui.widget.FilterView;
import eu.dalbetix.sdk.model.ITAction;
import eu.dalbetix.sdk.model.ITDeviceType;
import eu.dalbetix.sdk.model.ITTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

/** MainActivity's tasks list against the seed, the phone near Lyon Part-Dieu (45.7600, 4.8560). */
public class TasksListTest extends ServerTest {
    /**
     * Application used as the context for the location service, broadcasts and PersistenceHelper.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * Set by startMainWithoutLocation; the helpers below read these fields, so they are null until
     * a start method has run.
     */
    private ActivityController<MainActivity> mController;
    private RecyclerView mRecycler;
    private TaskAdapter mAdapter;

    private MainActivity startMain() {
        // Permission, provider state and position are all set before the activity is built, so it
        // can find a position when it starts.
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) mApp.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLocationEnabled(true);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(45.7600);
        location.setLongitude(4.8560);
        shadowOf(manager).simulateLocation(location);
        return startMainWithoutLocation();
    }

    private MainActivity startMainWithoutLocation() {
        signIn("jdupont", "secret1");
        mController = Robolectric.buildActivity(MainActivity.class).setup();
        mRecycler = mController.get().findViewById(R.id.recycler);
        mAdapter = (TaskAdapter) mRecycler.getAdapter();
        // The seed has eight tasks; waiting for all of them means later reads of the adapter see
        // the full list.
        await(() -> mAdapter.getItemCount() == 8);
        return mController.get();
    }

    /**
     * Ids in adapter order; with sorted true they are put in alphabetical order, so filter checks
     * ignore the distance ordering.
     */
    private List<String> shown(boolean sorted) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < mAdapter.getItemCount(); i++) {
            ids.add(mAdapter.getItem(i).getId());
        }
        if (sorted) {
            Collections.sort(ids);
        }
        return ids;
    }

    /** The row view the adapter binds for a task. */
    private View row(String id) {
        // Holder of view type 0, created and bound by hand: the returned view is not attached to
        // the recycler, so off-screen rows can be read too.
        RecyclerView.Adapter adapter = mAdapter;
        RecyclerView.ViewHolder holder = adapter.createViewHolder(mRecycler, 0);
        adapter.bindViewHolder(holder, shown(false).indexOf(id));
        return holder.itemView;
    }

    private static String text(View view, int id) {
        // Id 0 means the given view is itself the TextView, as for tag chips and filter
        // checkboxes.
        return ((TextView) (id == 0 ? view : view.findViewById(id))).getText().toString();
    }

    private ITTask task(String id) {
        // Finds the adapter item by id and converts it to an ITTask.
        return mAdapter.getItem(shown(false).indexOf(id)).toTask();
    }

    /** TaskStepActivity's broadcast after a saved step: the list loads again. */
    private void reload() {
        LocalBroadcastManager.getInstance(mApp).sendBroadcast(new Intent("BROADCAST_ACTION_TASK"));
    }

    /**
     * Collects the text of the CheckBox children only, and clicks the one whose text equals click;
     * a null click clicks none.
     */
    private static List<String> labels(FilterView filter, String click) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < filter.getChildCount(); i++) {
            if (filter.getChildAt(i) instanceof CheckBox) {
                labels.add(text(filter.getChildAt(i), 0));
                if (labels.get(labels.size() - 1).equals(click)) {
                    filter.getChildAt(i).performClick();
                }
            }
        }
        return labels;
    }

    private JsonObject serverTask(int index) { // seed order: t101 is 0, t102 is 1
        return server.getStateCopy().getAsJsonArray("tasks").get(index).getAsJsonObject();
    }

    /**
     * Checks the distance-based order, the text bound into several rows and the intent a tap on
     * the first row starts.
     */
    @Test
    public void listIsSortedAndLabelledFromTheSeedAndARowOpensItsTask() {
        MainActivity activity = startMain();
        // t101 (first by id, or second by distance when the location came before the tasks) has activities.
        await(() -> mAdapter.getItem(7).getTemplate() != null && mAdapter.getItem(7).getDeviceType() != null
                && !mAdapter.getItem(shown(false).indexOf("t101")).getActivityLabels().isEmpty()
                && !Float.isNaN(mAdapter.getItem(0).getDistance()));
        // The location is known now, so the next load sorts by it: unvalidated first, then nearer,
        // then id; t110 (no location) last of them; validated t106 at the end.
        reload();
        await(() -> "t105".equals(mAdapter.getItem(0).getId()));
        assertEquals(Arrays.asList("t105", "t101", "t102", "t104", "t103", "t107", "t110", "t106"), shown(false));

        View row = row("t101");
        assertEquals("Pulse transmitter", text(row, R.id.text_title));
        assertEquals("Résidence Les Tilleuls\nCommon parts Floor -1\n"
                + "14 Rue des Tilleuls, Bâtiment A, 69003 Lyon, Auvergne-Rhône-Alpes, France", text(row, R.id.text_address));
        // Distances under a kilometre show in metres, 446 m; longer ones in kilometres, 92 km or
        // 2.5 km.
        assertEquals("446 m", text(row, R.id.text_distance));
        ViewGroup tags = row.findViewById(R.id.layout_tags);
        assertEquals(Arrays.asList("Cold water", "Gas"), Arrays.asList(text(tags.getChildAt(0), 0), text(tags.getChildAt(1), 0)));
        assertEquals("92 km", text(row("t104"), R.id.text_distance));
        // t110 has no location, so its distance view is invisible rather than showing a value.
        assertEquals(View.INVISIBLE, row("t110").findViewById(R.id.text_distance).getVisibility());
        row = row("t106");
        assertEquals("2.5 km", text(row, R.id.text_distance));
        // The validated task t106 is drawn at half opacity.
        assertEquals(0.5f, row.getAlpha(), 0f);

        // A tap on the first row opens TaskActivity with the task, template label and device type.
        float y = mRecycler.getChildAt(0).getTop() + 10;
        long t = SystemClock.uptimeMillis();
        mRecycler.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y, 0));
        mRecycler.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, y, 0));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(TaskActivity.class.getName(), started.getComponent().getClassName());
        // Extras are read by their string keys, so the tap must have sent the task, the template
        // label and the device type.
        assertEquals("t105", ((ITTask) started.getParcelableExtra("EXTRA_TASK")).id);
        assertEquals("SIM card change", started.getStringExtra("EXTRA_TASK_LABEL"));
        assertEquals("lora_concentrator", ((ITDeviceType) started.getParcelableExtra("EXTRA_DEVICE_TYPE")).fullName);
    }

    /**
     * Without a position the list is in id order, except that t106 comes last, and destroying the
     * screen unregisters its receivers.
     */
    @Test
    public void withoutALocationTasksAreInIdOrderAndTheClosedListLeavesNoReceiver() throws Exception {
        startMainWithoutLocation();
        // The server sends the most recently updated first (t104); no distance is known.
        assertEquals(Arrays.asList("t101", "t102", "t103", "t104", "t105", "t107", "t110", "t106"), shown(false));

        // The full lifecycle down to destroy, so that unregistering has run before the receiver
        // map is read.
        mController.pause().stop().destroy();
        // LocalBroadcastManager keeps receivers in a private map keyed by action; reflection reads
        // it to prove neither action has one left.
        Field actions = LocalBroadcastManager.class.getDeclaredField("mActions");
        actions.setAccessible(true);
        Map<?, ?> receivers = (Map<?, ?>) actions.get(LocalBroadcastManager.getInstance(mApp));
        assertFalse(receivers.containsKey("BROADCAST_ACTION_SYNC_NEEDED"));
        assertFalse(receivers.containsKey("BROADCAST_ACTION_TASK"));
    }

    /**
     * Search matches ignore case and whitespace, the filter button toggles the panel, and checking
     * operations narrows the list and the city and address filters.
     */
    @Test
    public void searchFilterButtonAndChainedFiltersNarrowTheList() {
        MainActivity activity = startMain();
        MenuItem searchItem = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.itp_menu_action_search);
        searchItem.expandActionView();
        SearchView search = (SearchView) searchItem.getActionView();

        // Whitespace and case are ignored; the search text has no country (mask 63).
        search.setQuery("rue DESTilleuls ", false);
        assertEquals(Arrays.asList("t101", "t102"), shown(true));
        search.setQuery("38000", false);
        assertEquals(Arrays.asList("t104", "t110"), shown(true));
        search.setQuery("France", false);
        // France finds nothing, so the list is empty and the empty-state text is visible.
        assertEquals(0, mAdapter.getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.text_empty).getVisibility());
        search.setQuery("", false);
        assertEquals(8, mAdapter.getItemCount());

        TextView button = activity.findViewById(R.id.button_filters);
        View panel = activity.findViewById(R.id.scroll_filters);
        assertEquals(View.GONE, panel.getVisibility());
        button.performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Colour with no filter active, compared below to show that checking a filter changes it
        // and clearing all filters restores it.
        int plain = button.getCurrentTextColor();
        FilterView operations = activity.findViewById(R.id.filter_operations);
        FilterView cities = activity.findViewById(R.id.filter_cities);
        FilterView addresses = activity.findViewById(R.id.filter_addresses);
        // Cities stay hidden until an operation is checked.
        assertEquals(View.GONE, cities.getVisibility());

        assertEquals(Arrays.asList("Grenoble water meters 2024", "Lyon pilot 2023", "Lyon Tilleuls retrofit 2024"),
                labels(operations, "Grenoble water meters 2024"));
        assertEquals(Arrays.asList("t103", "t104", "t107", "t110"), shown(true));
        assertEquals(Arrays.asList("Grenoble"), labels(cities, null));
        assertNotEquals(plain, button.getCurrentTextColor());
        labels(operations, "Lyon Tilleuls retrofit 2024");
        // Once two operations are checked, both cities are offered; checking Lyon leaves the three
        // Lyon tasks.
        assertEquals(Arrays.asList("Grenoble", "Lyon"), labels(cities, "Lyon"));
        assertEquals(Arrays.asList("t101", "t102", "t105"), shown(true));
        // Street-level addresses (mask 48) of what is left: no Austerlitz (Lyon pilot 2023).
        assertEquals(Arrays.asList("14 Rue des Tilleuls", "5 Boulevard Vivier-Merle"), labels(addresses, null));

        // Clicking the same labels again unchecks them, which brings back all eight tasks and
        // hides the city filter.
        labels(operations, "Lyon Tilleuls retrofit 2024");
        labels(operations, "Grenoble water meters 2024");
        assertEquals(8, mAdapter.getItemCount());
        assertEquals(View.GONE, cities.getVisibility());
        assertEquals(plain, button.getCurrentTextColor());
        button.performClick();
        assertEquals(View.GONE, panel.getVisibility());
    }

    /**
     * Queues updates locally as a step screen would, then checks that a restart replays them in
     * order and that an HTTP error drops only the failing task's queue.
     */
    @Test
    public void queuedUpdatesAreReplayedOnStartAndAnHttpErrorCancelsOnlyThatTasksQueue() throws Exception {
        startMain();
        // Waits until the database holds all eight tasks, since the queued test below reads the
        // list from it.
        await(() -> PersistenceHelper.loadTasks(mApp).size() == 8);
        // Counts sync-finished broadcasts so each replay round can be awaited by number: 1 after
        // the first, 2 after the second.
        final int[] finished = {0};
        LocalBroadcastManager.getInstance(mApp).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finished[0]++;
            }
        }, new IntentFilter("BROADCAST_ACTION_SYNC_FINISHED"));

        // As TaskStepActivity does when no answer comes: task saved locally, its steps queued.
        ITTask task = task("t101");
        ITAction install = task.actions.get(0);
        install.payload.deviceId = "urn:intent:123_0A1B2C3D";
        install.finished = true;
        task.currentStep = 1;
        PersistenceHelper.saveTask(mApp, task);
        PersistenceHelper.saveUpdateRequest(mApp, "t101", install);
        // Keeps the two saves apart in time so their oldest-first replay order is clear.
        Thread.sleep(5);
        task.actions.get(1).finished = true;
        PersistenceHelper.saveUpdateRequest(mApp, "t101", task.actions.get(1));
        // Only the sync-needed broadcast is sent here; the updates go out on the restart below.
        LocalBroadcastManager.getInstance(mApp).sendBroadcast(new Intent("BROADCAST_ACTION_SYNC_NEEDED"));
        // Address read before the reload, to show the list built from the database gives t101 the
        // same address text.
        String address = text(row("t101"), R.id.text_address);
        reload();
        // While queued the list comes from the database: step 1 there, still 0 on the server.
        await(() -> mAdapter.getItemCount() == 8 && task("t101").currentStep == 1);
        assertEquals(0, serverTask(0).get("step").getAsInt());
        assertEquals(address, text(row("t101"), R.id.text_address));

        // On start with a network, oldest first (install then settings: step 0 -> 1 -> 2).
        mController.pause().stop().restart().resume();
        await(() -> finished[0] == 1);
        assertFalse(PersistenceHelper.hasPendingRequests(mApp));
        JsonObject t101 = serverTask(0);
        assertEquals(2, t101.get("step").getAsInt());
        assertEquals("urn:intent:123_0A1B2C3D", t101.getAsJsonArray("actions").get(0).getAsJsonObject()
                .getAsJsonObject("payload").get("deviceId").getAsString());

        // An HTTP error (409: the install of a device installed by t104) drops that task's queue;
        // the other tasks' requests still go out and the sync finishes.
        ITAction wrong = task("t102").actions.get(0);
        wrong.payload.deviceId = "urn:intent:123_DEADBEEF";
        PersistenceHelper.saveUpdateRequest(mApp, "t102", wrong);
        Thread.sleep(5);
        ITAction good = task("t102").actions.get(1);
        good.finished = true;
        PersistenceHelper.saveUpdateRequest(mApp, "t102", good);
        Thread.sleep(5);
        ITAction pairing = task("t104").actions.get(2);
        pairing.finished = true;
        PersistenceHelper.saveUpdateRequest(mApp, "t104", pairing);
        mController.pause().stop().restart().resume();
        // Second round done: the queue is empty although t102 failed, t102 is still on step 1 on
        // the server and t104 reached step 3.
        await(() -> finished[0] == 2);
        assertFalse(PersistenceHelper.hasPendingRequests(mApp));
        assertEquals(1, serverTask(1).get("step").getAsInt());
        assertEquals(3, serverTask(3).get("step").getAsInt());
    }
}
