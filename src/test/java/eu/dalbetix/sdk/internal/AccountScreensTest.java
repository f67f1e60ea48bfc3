/*
 * Drives the SDK's profile and notification-center activities and its push registration service
 * under Robolectric, against the stub server from ServerTest. Each UI test signs in, builds an
 * activity through Robolectric, waits until its first server load has shown on screen, then edits
 * views or clicks menu items as a user would. Results are checked in two ways: on the views, and
 * on a JSON copy of the server's state read through user and channel, which look up records by key
 * and fail the test when one is missing. The registration test listens to local broadcasts and
 * runs the intent service three times, covering a new token, an existing one and a refusal.
 */
package eu.dalbetix.sdk.internal;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.iid.InstanceID;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import eu.dalbetix.app.devices.App;
import eu.dalbetix.app.devices.ServerTest;
import eu.dalbetix.sdk.internal.ui.activity.ITPNotificationCenterActivity;
import eu.dalbetix.sdk.internal.ui.activity.ITPUserProfileActivity;
import eu.dalbetix.sdk.internal.util.ITPGcmHelper;
import eu.dalbetix.sdk.internal.util.ITPGcmRegistrationIntentService;
import eu.dalbetix.sdk.model.ITSubscription;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountScreensTest extends ServerTest {

    /**
     * Linear search of a JSON array of objects for the first whose key equals value; it throws an
     * AssertionError naming the missing value, so a lookup doubles as an assertion. Every element
     * must be an object holding the key.
     */
    private static JsonObject find(JsonArray array, String key, String value) {
        for (JsonElement element : array) {
            if (value.equals(element.getAsJsonObject().get(key).getAsString())) {
                return element.getAsJsonObject();
            }
        }
        throw new AssertionError(value);
    }

    /**
     * Reads a fresh state copy on every call, so polling through it in await sees changes the app
     * makes in the background.
     */
    private JsonObject user(String username) {
        return find(server.getStateCopy().getAsJsonArray("users"), "username", username);
    }

    /** The server's emails or push array of a user's subscription. */
    private JsonArray channel(String username, String category, String channel) {
        // Finds the subscription by category, then returns its emails or push array as named by
        // channel.
        return find(user(username).getAsJsonArray("subscriptions"), "category", category).getAsJsonArray(channel);
    }

    private ITPUserProfileActivity openProfile() {
        // setup runs the activity through create, start and resume, which starts the profile
        // request.
        final ITPUserProfileActivity activity = Robolectric.buildActivity(ITPUserProfileActivity.class).setup().get();
        // Waiting until the username field shows the signed-in user means the loaded profile is on
        // screen, so later edits are not overwritten by it.
        await(() -> "jdupont".equals(text(activity, R.id.itp_user_profile_edit_username)));
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Sets the text directly, so no keyboard or focus events are involved.
     */
    private static void type(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    @Test
    public void profileUpdateReachesTheServerAndCloses() {
        signIn("jdupont", "secret1");
        ITPUserProfileActivity activity = openProfile();
        assertEquals("Dupont", text(activity, R.id.itp_user_profile_edit_lastname));
        assertEquals("+33 6 12 34 56 78", text(activity, R.id.itp_user_profile_edit_mobile));

        // A padded first name and an emptied phone: the server receives the trimmed name, and the
        // empty phone is stored as an empty string.
        type(activity, R.id.itp_user_profile_edit_firstname, " Jeanne ");
        type(activity, R.id.itp_user_profile_edit_phone, "");
        // clickMenuItem returns false if the done item was not there to handle the click.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.itp_menu_action_done));
        // The activity finishes only after the update succeeds, so the server state read next
        // already holds the change.
        await(activity::isFinishing);

        JsonObject stored = user("jdupont");
        assertEquals("Jeanne", stored.get("firstName").getAsString());
        assertEquals("", stored.get("phone").getAsString());
        // The email is not among the edited fields and stays as it was.
        assertEquals("jean.dupont@acme-housing.example", stored.get("email").getAsString());
    }

    @Test
    public void refusedOrFailedUpdateKeepsTheForm() {
        signIn("jdupont", "secret1");
        final ITPUserProfileActivity activity = openProfile();
        // A first name of only spaces counts as missing, just like the empty last name; the phone
        // has letters and the mobile is valid.
        type(activity, R.id.itp_user_profile_edit_firstname, "  ");
        type(activity, R.id.itp_user_profile_edit_lastname, "");
        type(activity, R.id.itp_user_profile_edit_phone, "call me");
        type(activity, R.id.itp_user_profile_edit_mobile, "+33 6 00 00 00 01");
        shadowOf(activity).clickMenuItem(R.id.itp_menu_action_done);

        assertEquals(activity.getString(R.string.user_firstname_required), error(activity, R.id.itp_user_profile_input_firstname));
        assertEquals(activity.getString(R.string.user_lastname_required), error(activity, R.id.itp_user_profile_input_lastname));
        assertEquals(activity.getString(R.string.user_phone_invalid), error(activity, R.id.itp_user_profile_input_phone));
        // The valid mobile carries no error, so validation marks each field on its own.
        assertNull(error(activity, R.id.itp_user_profile_input_mobile));
        assertFalse(activity.isFinishing());
        // Validation failed before any request, so the progress indicator never shows and the
        // server keeps the old last name.
        assertNotEquals(View.VISIBLE, activity.findViewById(R.id.progress_toolbar).getVisibility());
        assertEquals("Dupont", user("jdupont").get("lastName").getAsString());

        // Corrected while the server is down: errors cleared, and after the failure the form is
        // ready for another try
        type(activity, R.id.itp_user_profile_edit_firstname, "Jean");
        type(activity, R.id.itp_user_profile_edit_lastname, "Durand");
        type(activity, R.id.itp_user_profile_edit_phone, "04 72 00 00 00");
        // With the server stopped, the corrected form passes validation and the request fails on
        // the network instead.
        server.stop();
        server = null;
        shadowOf(activity).clickMenuItem(R.id.itp_menu_action_done);
        // Errors are cleared as soon as the form is resubmitted and validates.
        assertNull(error(activity, R.id.itp_user_profile_input_lastname));
        final Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // After the failure, the progress indicator is hidden again and the done item is back, so
        // the user can retry while the activity stays open.
        await(() -> activity.findViewById(R.id.progress_toolbar).getVisibility() != View.VISIBLE
                && toolbar.getMenu().findItem(R.id.itp_menu_action_done).isVisible());
        assertFalse(activity.isFinishing());
    }

    /**
     * Error text of a TextInputLayout, or null when none is set.
     */
    private static String error(Activity activity, int id) {
        CharSequence error = ((TextInputLayout) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    /**
     * Measures and lays the list out at a fixed 1080 by 1920 so the RecyclerView creates child
     * views for its rows; only rows that fit in that size are returned, in on-screen order.
     */
    private static List<View> rows(Activity activity) {
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1920);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            rows.add(recycler.getChildAt(i));
        }
        return rows;
    }

    private static Switch sw(View row, int id) {
        return row.findViewById(id);
    }

    private ITPNotificationCenterActivity openNotifications(Intent intent) {
        // Started with the given intent so that extras such as the category filter reach the
        // activity.
        ITPNotificationCenterActivity activity = Robolectric.buildActivity(ITPNotificationCenterActivity.class, intent).setup().get();
        final RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Waits until the subscriptions have loaded into the adapter.
        await(() -> recycler.getAdapter().getItemCount() > 0);
        return activity;
    }

    @Test
    public void notificationSwitchesAndDialogReachTheServer() {
        signIn("jdupont", "secret1");
        Context app = RuntimeEnvironment.getApplication();
        ITPNotificationCenterActivity activity = openNotifications(new Intent(app, ITPNotificationCenterActivity.class));
        List<View> rows = rows(activity);
        // Three category rows for this user; row 1 is device alerts, and row 2 offers no push
        // switch.
        assertEquals(3, rows.size());
        assertEquals(activity.getString(R.string.itp_subscription_category_device_alerts),
                ((TextView) rows.get(1).findViewById(R.id.itp_subscription_text_label)).getText().toString());
        assertEquals(View.GONE, rows.get(2).findViewById(R.id.itp_subscription_switch_push).getVisibility());

        // Email on for device alerts, push on for tasks
        sw(rows.get(1), R.id.itp_subscription_switch_email).setChecked(true);
        sw(rows.get(0), R.id.itp_subscription_switch_push).setChecked(true);
        // Both switches send updates, and the wait covers both arriving on the server.
        await(() -> channel("jdupont", "DEVICE_ALERTS", "emails").size() == 1
                && channel("jdupont", "TASKS", "push").size() == 1);
        // The email channel stores the user's account address.
        assertEquals("jean.dupont@acme-housing.example",
                channel("jdupont", "DEVICE_ALERTS", "emails").get(0).getAsString());
        // The push channel records this device's InstanceID id as deviceToken.
        assertEquals(InstanceID.getInstance(app).getId(), channel("jdupont", "TASKS", "push").get(0)
                .getAsJsonObject().get("deviceToken").getAsString());

        // The row's dialog: email off for tasks
        rows = rows(activity);
        rows.get(0).performClick();
        // Runs the posted work so that the click has shown the dialog fragment before it is looked
        // up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("SubscriptionDialogFragment")).getDialog();
        // The dialog lists two channels; clicking entry 0 turns email for tasks off, and the
        // positive button sends it.
        assertEquals(2, dialog.getListView().getCount());
        dialog.getListView().performItemClick(dialog.getListView().getChildAt(0), 0, 0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(() -> channel("jdupont", "TASKS", "emails").size() == 0);
        // Only the email channel changed; the push subscription added earlier remains.
        assertEquals(1, channel("jdupont", "TASKS", "push").size());

        // Asked categories only
        Intent reports = new Intent(app, ITPNotificationCenterActivity.class)
                .putExtra(ITPNotificationCenterActivity.EXTRA_CATEGORIES, new ITSubscription.Category[]{ITSubscription.Category.REPORTS});
        // EXTRA_CATEGORIES limits the list to the categories passed, here REPORTS alone, giving
        // one item.
        activity = openNotifications(reports);
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void emailWithoutAddressShowsTheWarning() {
        // Signs in as the second seeded user, whose device-alerts row shows no email switch.
        signIn("mmartin", "secret2");
        ITPNotificationCenterActivity activity = openNotifications(new Intent(RuntimeEnvironment.getApplication(), ITPNotificationCenterActivity.class));
        List<View> rows = rows(activity);
        assertEquals(View.GONE, rows.get(1).findViewById(R.id.itp_subscription_switch_email).getVisibility());
        // Turning email on for tasks opens UpdateUserInfoDialogFragment instead of subscribing,
        // and the switch goes back to off.
        sw(rows.get(0), R.id.itp_subscription_switch_email).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("UpdateUserInfoDialogFragment"));
        // Rows are fetched again because the switch may have been rebound after the reset; the
        // server's tasks email list stays empty.
        assertFalse(sw(rows(activity).get(0), R.id.itp_subscription_switch_email).isChecked());
        assertEquals(0, channel("mmartin", "TASKS", "emails").size());
    }

    @Test
    public void pushRegistrationStoresTheTokenAndBroadcasts() {
        signIn("jdupont", "secret1");
        Application app = RuntimeEnvironment.getApplication();
        final List<Intent> broadcasts = new ArrayList<>();
        // Collects every REGISTRATION_COMPLETE broadcast in arrival order, so each run of the
        // service adds one entry.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter("REGISTRATION_COMPLETE"));
        // As MainActivity starts it
        Intent intent = new Intent(app, ITPGcmRegistrationIntentService.class).putExtra(ITPGcmRegistrationIntentService.EXTRA_SENDER_ID,
                ((App) app).getConfig().getString("gcm_sender_id", ""));

        // handleIntent runs the service's work directly from the test instead of through the
        // service queue.
        Robolectric.buildIntentService(ITPGcmRegistrationIntentService.class, intent).create().handleIntent();
        await(() -> broadcasts.size() == 1);
        // First run: success, and REGISTRATION_NEW_TOKEN marks a token that was just obtained.
        assertTrue(broadcasts.get(0).getBooleanExtra("REGISTRATION_SUCCESS", false));
        assertTrue(broadcasts.get(0).getBooleanExtra("REGISTRATION_NEW_TOKEN", false));
        String token = ITPGcmHelper.getGcmToken(app);
        assertNotNull(token);
        // The server stores the token together with this device's InstanceID id; find fails if the
        // token is absent.
        JsonObject stored = find(user("jdupont").getAsJsonArray("pushTokens"), "token", token);
        assertEquals(InstanceID.getInstance(app).getId(), stored.get("instanceId").getAsString());

        // A second run finds the stored token
        Robolectric.buildIntentService(ITPGcmRegistrationIntentService.class, intent).create().handleIntent();
        await(() -> broadcasts.size() == 2);
        assertTrue(broadcasts.get(1).getBooleanExtra("REGISTRATION_SUCCESS", false));
        // The default passed here is true, so the assertion fails unless the extra is present and
        // false; the same holds for the success check after the refusal.
        assertFalse(broadcasts.get(1).getBooleanExtra("REGISTRATION_NEW_TOKEN", true));

        // Refused by the server (signed out): failure broadcast, nothing stored
        ITPGcmHelper.clearGcmToken(app);
        // commit writes synchronously, so the cleared sign-in preferences are gone before the
        // service runs again.
        app.getSharedPreferences("Oauth", Context.MODE_PRIVATE).edit().clear().commit();
        Robolectric.buildIntentService(ITPGcmRegistrationIntentService.class, intent).create().handleIntent();
        await(() -> broadcasts.size() == 3);
        assertFalse(broadcasts.get(2).getBooleanExtra("REGISTRATION_SUCCESS", true));
        // No token is kept locally after the refusal.
        assertNull(ITPGcmHelper.getGcmToken(app));
    }
}
