/*
 * Exercises the device screens against the stub server: the device search, the device activity's
 * info, linked-devices and events tabs, the grouping of events, and the stock screen's campaign
 * assignment. Most tests sign in through ServerTest, open MainActivity's Devices item and search
 * from the toolbar, then build each next activity from the intent the previous one sent. Helpers
 * find fragments, rows, texts, tints, dialog items and on-screen text. Waiting goes through await;
 * await(() -> true) skips its loop and only idles the main looper once, to flush pending work.
 */
package eu.dalbetix.app.devices.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import eu.dalbetix.app.devices.R;
import eu.dalbetix.app.devices.ServerTest;
import eu.dalbetix.app.devices.data.model.DeviceEvent;
import eu.dalbetix.app.devices.ui.activity.DeviceActivity;
import eu.dalbetix.app.devices.ui.activity.MainActivity;
import eu.dalbetix.app.devices.ui.activity.StockActivity;
import eu.dalbetix.app.devices.ui.activity.TaskActivity;
import eu.dalbetix.app.devices.ui.fragment.DeviceEventsFragment;
import eu.dalbetix.app.devices.ui.fragment.DeviceInfoFragment;
import eu.dalbetix.app.devices.ui.fragment.DevicesFragment;
import eu.dalbetix.app.devices.ui.fragment.DevicesLinkedFragment;
import eu.dalbetix.app.devices.util.ResourceUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Device search, the device screen with its task, linked devices and events, stock. */
public class DevicesTest extends ServerTest {

    @Test
    public void searchListsDevicesWithLimitNoticeAndAddButtonOnlyForStockRoles() {
        MainActivity main = devicesScreen("jdupont", "secret1");
        // The add button only shows once the user's roles have loaded, and only for users with a
        // stock role.
        await(() -> main.findViewById(R.id.button_add).getVisibility() == View.VISIBLE);
        RecyclerView recycler = search(main, "tilleuls");
        // Twenty rows come with the notice that the search exceeded its limit.
        assertEquals(20, recycler.getAdapter().getItemCount());
        assertTrue(shows(main.getWindow().getDecorView(), main.getString(R.string.devices_search_exceed_limit)));
        assertEquals("Pulse transmitter", text(row(recycler, 0), R.id.text_type));
        assertEquals("123_00C0FFEE", text(row(recycler, 0), R.id.text_id));
        assertTrue(text(row(recycler, 0), R.id.text_address).contains("Rue des Tilleuls"));

        MainActivity other = devicesScreen("mmartin", "secret2");
        search(other, "DEADBEEF"); // answered after the user call sent before it
        // mmartin has no stock role, so the add button stays GONE.
        assertEquals(View.GONE, other.findViewById(R.id.button_add).getVisibility());
    }

    @Test
    public void deviceScreenShowsStatusesLabelsTaskAndGroupedEvents() {
        ActivityController<DeviceActivity> controller = openDevice("DEADBEEF");
        DeviceActivity device = controller.get();
        assertEquals("Pulse transmitter", device.getSupportActionBar().getTitle());
        View info = fragment(device, DeviceInfoFragment.class).getView();
        // Each status icon is tinted through its background's color filter with the color of its
        // state (ok or warning).
        assertEquals(device.getColor(R.color.device_status_configuration_ok), tint(info, R.id.image_configuration));
        assertEquals(device.getColor(R.color.device_status_communication_warning), tint(info, R.id.image_last_communication));
        assertEquals(device.getColor(R.color.device_status_data_warning), tint(info, R.id.image_data));
        assertEquals(device.getColor(R.color.device_status_power_ok), tint(info, R.id.image_power));
        assertEquals("Configuration cfg-2.1, software 3.4.0", text(info, R.id.text_configuration));
        // Seen 90 minutes ago: relative ("Yesterday" just after midnight), then the time of day.
        String seen = text(info, R.id.text_last_communication);
        // The pattern accepts either relative word and requires an h:mm time later in the line.
        assertTrue(seen, seen.matches("Last communication: (1 hour ago|Yesterday), .*\\d:\\d\\d.*"));
        assertEquals("Data warning", text(info, R.id.text_data));
        assertEquals("Battery OK", text(info, R.id.text_power));
        // A box with no labels of its own falls back to the plain unknown label.
        assertEquals("Unknown", ResourceUtils.getDeviceStatusLabel(device, "radio", "ok"));
        assertEquals("Dalbetix", text(info, R.id.text_entity));
        assertEquals("Sigfox", text(info, R.id.text_network_provider));
        assertEquals("1A2B3C", text(info, R.id.text_network_id));

        View taskButton = info.findViewById(R.id.button_task);
        // The task button only shows once the device's task has been fetched.
        await(() -> taskButton.getVisibility() == View.VISIBLE);
        taskButton.performClick();
        assertEquals("Replacement", started(device, TaskActivity.class).get().getSupportActionBar().getTitle());

        // Critical tamper, tamper, low-battery twice: the plain tamper keeps a row of its own.
        ((ViewPager) device.findViewById(R.id.view_pager)).setCurrentItem(2);
        // The events tab, at index 2, was selected above; its list fills once the events answer
        // arrives.
        RecyclerView events = list(fragment(device, DeviceEventsFragment.class));
        // Four events give three rows: the two low-battery events merge, while the critical tamper
        // and the plain tamper stay apart.
        await(() -> events.getAdapter().getItemCount() == 3);
        // The first row is the critical tamper, and it shows its icon.
        assertEquals(View.VISIBLE, row(events, 0).findViewById(R.id.image_icon).getVisibility());
        // The count column gives how many events each row stands for.
        assertEquals("Tampering 1", text(row(events, 1), R.id.text_title) + " " + text(row(events, 1), R.id.text_count));
        assertEquals("Low battery 2", text(row(events, 2), R.id.text_title) + " " + text(row(events, 2), R.id.text_count));

        // Re-created (a rotation), the info tab reuses its restored map rather than adding one.
        controller.recreate();
        await(() -> true);
        // A single child fragment means the restored map was reused.
        assertEquals(1, fragment(controller.get(), DeviceInfoFragment.class).getChildFragmentManager().getFragments().size());
        // Tears the activity down so it does not outlive the test.
        controller.pause().stop().destroy();
    }

    @Test
    public void linkedDevicesAreListedAndOpenTheirDevice() {
        ActivityController<DeviceActivity> controller = openDevice("00C0FFEE");
        Fragment fragment = fragment(controller.get(), DevicesLinkedFragment.class);
        RecyclerView linked = list(fragment);
        // Waits for both the row and its type label, so the type has been resolved before it is
        // read.
        await(() -> linked.getAdapter().getItemCount() == 1 && "LoRa concentrator".equals(text(row(linked, 0), R.id.text_type)));
        assertEquals("CTR-0001", text(row(linked, 0), R.id.text_id));
        ((DevicesLinkedFragment) fragment).onItemClick(row(linked, 0), 0);
        DeviceActivity ctr = started(controller.get(), DeviceActivity.class).get();
        assertEquals("LoRa concentrator", ctr.getSupportActionBar().getTitle());
        // The subtitle carries the device identifier.
        assertEquals("CTR-0001", ctr.getSupportActionBar().getSubtitle());
        controller.pause().stop().destroy();
    }

    /**
     * Builds events from tokens (letter = type, "!" = critical) and checks the grouping: plain
     * events of one type merge only while they follow each other, and critical events never merge.
     * "A A B A! A A C! C!" gives A2@0, B1@2, A!1@3, A2@4, then C!1@6 and C!1@7 apart.
     */
    @Test
    public void groupEventsMergesOnlyRunsOfPlainEventsOfOneType() {
        DeviceEvent.DeviceEventList list = new DeviceEvent.DeviceEventList();
        list.events = new ArrayList<>();
        for (String e : "A A B A! A A C! C!".split(" ")) {
            DeviceEvent event = new DeviceEvent();
            event.type = e.substring(0, 1);
            event.critical = e.endsWith("!");
            // The date is the event's index, so each group shows the event it starts at.
            event.date = list.events.size();
            list.events.add(event);
        }
        StringBuilder grouped = new StringBuilder();
        for (DeviceEvent e : list.groupEvents()) {
            grouped.append(e.type).append(e.critical ? "!" : "").append(e.count).append('@').append(e.date).append(' ');
        }
        assertEquals("A2@0 B1@2 A!1@3 A2@4 C!1@6 C!1@7 ", grouped.toString());
    }

    @Test
    public void campaignAssignmentReachesTheOperationStockAndUnknownIdIsRefused() {
        MainActivity main = devicesScreen("jdupont", "secret1");
        Fragment devices = main.getSupportFragmentManager().findFragmentById(R.id.layout_content);
        // Clicking too early would open the stock screen before the device types are known, so
        // this waits for the add button and the fragment's mDeviceTypes list.
        await(() -> main.findViewById(R.id.button_add).getVisibility() == View.VISIBLE
                && !((List<?>) ReflectionHelpers.getField(devices, "mDeviceTypes")).isEmpty());
        main.findViewById(R.id.button_add).performClick();
        StockActivity stock = started(main, StockActivity.class).get();
        // The action and operation pickers need the operations list from the server.
        await(() -> ReflectionHelpers.getField(stock, "mOperations") != null);
        stock.findViewById(R.id.edit_action).performClick();
        pick(stock.getString(R.string.stock_action_assign_campaign));
        stock.findViewById(R.id.edit_operation).performClick();
        pick("Lyon Tilleuls retrofit 2024");
        View done = stock.findViewById(R.id.button_done);
        EditText id = stock.findViewById(R.id.edit_device_id);

        // An identifier the app refuses: the layout shows the invalid-id error with its pattern
        // and no request is sent.
        id.setText("DLX-WM-12");
        done.performClick();
        assertEquals(stock.getString(R.string.stock_device_id_invalid, "^urn:intent:123_[0-9A-Fa-f]{8}$"),
                String.valueOf(((TextInputLayout) stock.findViewById(R.id.layout_device_id)).getError()));
        assertEquals(View.VISIBLE, done.getVisibility()); // nothing sent

        // An accepted identifier: the done button hides while the request runs and shows again
        // once it is answered.
        id.setText("DLX-WM-000200");
        done.performClick();
        await(() -> done.getVisibility() == View.VISIBLE);
        assertTrue(shows(done.getRootView(), "Water meter 000200 assigned to the operation Lyon Tilleuls retrofit 2024"));
        // The server's state proves the identifier was added to the op-lyon-2024 operation.
        JsonObject operations = server.getStateCopy().getAsJsonObject("stock").getAsJsonObject("operations");
        assertTrue(operations.getAsJsonArray("op-lyon-2024").contains(new JsonPrimitive("DLX-WM-000200")));
    }

    // Signs in, starts the main screen and picks the drawer's Devices item.
    private MainActivity devicesScreen(String user, String password) {
        // Signs in through the SDK first, so MainActivity starts with a stored token.
        signIn(user, password);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.navigation)).getMenu().performIdentifierAction(R.id.main_menu_devices, 0);
        // The fragment switch commits on the looper, hence the wait.
        await(() -> main.getSupportFragmentManager().findFragmentById(R.id.layout_content) instanceof DevicesFragment);
        return main;
    }

    // Submits a search through the toolbar's search view and waits for the answer.
    private RecyclerView search(MainActivity main, String query) {
        // The search is submitted from the toolbar's search view: expanding it makes the action
        // view available, and setQuery with true submits.
        MenuItem item = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.itp_menu_action_search);
        item.expandActionView();
        ((SearchView) MenuItemCompat.getActionView(item)).setQuery(query, true);
        // The search is over once the refresh layout stops refreshing.
        await(() -> !((SwipeRefreshLayout) main.findViewById(R.id.layout_refresh)).isRefreshing());
        return main.findViewById(R.id.recycler);
    }

    // Searches as jdupont, taps the only row (once typed) and starts the device screen it asks for.
    private ActivityController<DeviceActivity> openDevice(String query) {
        // The phone's clock is the real one (Robolectric's starts near 1970), as the server's is.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        // Every device opened here is searched as jdupont.
        MainActivity main = devicesScreen("jdupont", "secret1");
        RecyclerView recycler = search(main, query);
        assertEquals(1, recycler.getAdapter().getItemCount());
        // Waits until the type column shows something other than the raw value "intent_pulse", so
        // the type label has loaded before the tap.
        await(() -> !"intent_pulse".equals(text(row(recycler, 0), R.id.text_type)));
        ((DevicesFragment) main.getSupportFragmentManager().findFragmentById(R.id.layout_content)).onItemClick(row(recycler, 0), 0);
        return started(main, DeviceActivity.class);
    }

    // Starts the activity that the given one asked for, with the intent it sent.
    private static <T extends Activity> ActivityController<T> started(Activity from, Class<T> type) {
        // Pops the intent that the given activity asked to start and checks its target class.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        // Flushes what the new activity posted during setup.
        await(() -> true);
        return controller;
    }

    /**
     * Only the activity's own fragments are searched, not child fragments; the first one of the
     * type wins, and none fails the test.
     */
    private static Fragment fragment(AppCompatActivity activity, Class<?> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return f;
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    // Clicks the item with this label in the list dialog on screen.
    private static void pick(String label) {
        // Waits until a list dialog is showing, then clicks the item whose text equals the label;
        // no match fails the test.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (label.equals(String.valueOf(list.getItemAtPosition(i)))) {
                // The item is clicked by position, with no row view.
                list.performItemClick(null, i, i);
                await(() -> true);
                return;
            }
        }
        throw new AssertionError("no item " + label);
    }

    private static RecyclerView list(Fragment fragment) {
        return fragment.getView().findViewById(R.id.recycler);
    }

    private static View row(RecyclerView recycler, int position) {
        // Only rows that are laid out have a view holder.
        return recycler.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View root, int id) {
        // String.valueOf turns a null text into "null" instead of throwing.
        return String.valueOf(((TextView) root.findViewById(id)).getText());
    }

    private static int tint(View root, int id) {
        // Reads the color of the PorterDuff filter that tints the view's background.
        return ((PorterDuffColorFilter) root.findViewById(id).getBackground().getColorFilter()).getColor();
    }

    // Whether a TextView with this text is on screen (e.g. a snackbar's).
    private static boolean shows(View view, String text) {
        // Depth-first: the view itself first, then each child in order, stopping at the first
        // match.
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()))) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }
}
