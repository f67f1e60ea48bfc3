/*
 * Drives sign-in from end to end against the stub server that ServerTest starts: AuthActivity's
 * form, the tokens kept in the "Oauth" shared preferences, and the MainActivity that sign-in
 * starts. Tests build activities with Robolectric, type into and click their views, and use await
 * to run the main looper until the HTTP answers arrive. Some tests edit the stored preferences or
 * the network shadow directly to reach the expired-token, revoked-token and offline branches.
 * Helpers submit the form, wait for and check the next started activity, find the main content
 * fragment and read a snackbar's text.
 */
package eu.dalbetix.app.devices;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import eu.dalbetix.app.devices.data.model.LazyTask;
import eu.dalbetix.app.devices.service.UpdateCheckerService;
import eu.dalbetix.app.devices.ui.activity.AuthActivity;
import eu.dalbetix.app.devices.ui.activity.MainActivity;
import eu.dalbetix.app.devices.ui.adapter.TaskAdapter;
import eu.dalbetix.app.devices.ui.fragment.DevicesFragment;
import eu.dalbetix.app.devices.ui.fragment.TasksFragment;
import eu.dalbetix.sdk.auth.internal.Oauth;
import eu.dalbetix.sdk.internal.auth.ITPOauth;
import eu.dalbetix.sdk.internal.model.ITPTags;
import eu.dalbetix.sdk.internal.ui.activity.ITPAboutActivity;
import eu.dalbetix.sdk.internal.ui.activity.ITPNotificationCenterActivity;
import eu.dalbetix.sdk.internal.ui.activity.ITPUserProfileActivity;
import eu.dalbetix.sdk.internal.util.ITPGcmRegistrationIntentService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in through AuthActivity's form, later starts with stored tokens, the main screen. */
public class SignInTest extends ServerTest {

    /**
     * The Robolectric application; token state, started services and the connectivity shadow are
     * read from it.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void signInThroughTheFormReachesTheTasksListAndIsRemembered() {
        AuthActivity auth = submit("jdupont", "secret1");
        // Right after the click the form is locked (username disabled) while the request is in
        // flight.
        assertFalse(auth.findViewById(R.id.itp_auth_edit_username).isEnabled());
        // Waits until the sign-in answer makes AuthActivity start MainActivity; the intent it
        // returns is used below to build that screen.
        Intent main = awaitStartedActivity(auth, MainActivity.class);
        // AuthActivity finishes itself once it has handed over to the main screen.
        assertTrue(auth.isFinishing());

        Oauth oauth = Oauth.getInstance(mApp);
        assertTrue(oauth.hasValidAccessToken());
        // Sign-in stores a non-empty refresh token next to the valid access token.
        assertTrue(oauth.getRefreshToken().length() > 0);
        assertEquals("jdupont", ITPOauth.getInstance(mApp).getCurrentUser());
        // The tags arrive after sign-in; waiting until the "level" category is non-empty keeps the
        // label lookup below from racing that request.
        await(() -> !ITPTags.getTagsFromCategory(mApp, "level").isEmpty());
        // The short label of tag "0" must come from the tags that the stub server was seeded with.
        assertEquals("GF", ITPTags.getShortLabel(mApp, "0"));

        // Built from the exact intent AuthActivity sent, as the system would do.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        assertEquals(mApp.getString(R.string.main_menu_tasks), activity.getTitle().toString());
        assertTrue(content(activity) instanceof TasksFragment);
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        // Rows only exist once the tasks answer has arrived and the list has been laid out.
        await(() -> recycler.getChildCount() > 0);
        TaskAdapter adapter = (TaskAdapter) recycler.getAdapter();
        Set<String> shown = new HashSet<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            shown.add(adapter.getItem(i).getId());
        }
        // Rows: the user's tasks of the last 7 days on the server.
        Set<String> expected = new HashSet<>();
        // Seven days in milliseconds; the trailing L makes the multiplication long.
        long since = System.currentTimeMillis() - 7 * 24 * 3600 * 1000L;
        // The expected rows come from the server's current state, so the check follows the seed
        // file rather than a fixed list.
        for (JsonElement task : server.getStateCopy().getAsJsonArray("tasks")) {
            JsonObject t = task.getAsJsonObject();
            // The test is strict: a task updated exactly at the cutoff is not expected.
            if ("jdupont".equals(t.get("assignee").getAsString()) && t.get("updatedAt").getAsLong() > since) {
                expected.add(t.get("_id").getAsString());
            }
        }
        // Compared as sets, so the order of rows doesn't matter.
        assertEquals(expected, shown);
        // The first row shows its device type.
        LazyTask first = adapter.getItem(0);
        // The device type of a task loads lazily; this waits until it is loaded and its label is
        // the first row's title.
        await(() -> first.getDeviceType() != null && first.getDeviceType().getLabel().equals(
                ((TextView) recycler.getChildAt(0).findViewById(R.id.text_title)).getText().toString()));

        // Signed out, the form offers the remembered username.
        mApp.getSharedPreferences("Oauth", Context.MODE_PRIVATE).edit().clear().commit();
        // The "Oauth" preferences were cleared above, yet the username is still offered, so the
        // remembered names are kept outside those preferences.
        AuthActivity again = Robolectric.buildActivity(AuthActivity.class).setup().get();
        AutoCompleteTextView username = again.findViewById(R.id.itp_auth_edit_username);
        assertEquals(View.VISIBLE, username.getVisibility());
        // Exactly one suggestion: the single user who signed in.
        assertEquals(1, username.getAdapter().getCount());
        assertEquals("jdupont", username.getAdapter().getItem(0));
    }

    @Test
    public void emptyFieldOrWrongPasswordShowsItsMessageAndUnlocksTheForm() {
        // An empty password is caught before any request is sent.
        AuthActivity empty = submit("jdupont", "");
        // Idling lets the snackbar appear.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(mApp.getString(R.string.auth_missing_field), snackbar(empty));
        assertTrue(empty.findViewById(R.id.itp_auth_edit_username).isEnabled());
        // The progress indicator is hidden again once the form is unlocked.
        assertEquals(View.INVISIBLE, empty.findViewById(R.id.itp_auth_progress_loading).getVisibility());

        AuthActivity wrong = submit("jdupont", "not-the-password");
        // With both fields filled the request goes out, and the progress indicator shows until it
        // is answered.
        assertEquals(View.VISIBLE, wrong.findViewById(R.id.itp_auth_progress_loading).getVisibility());
        // Waits for the server's rejection to show as a snackbar.
        await(() -> snackbar(wrong) != null);
        assertEquals(mApp.getString(R.string.auth_unauthorized), snackbar(wrong));
        assertTrue(wrong.findViewById(R.id.itp_auth_edit_username).isEnabled());
        assertTrue(wrong.findViewById(R.id.itp_auth_edit_password).isEnabled());
        assertEquals(View.VISIBLE, wrong.findViewById(R.id.itp_auth_button_sign_in).getVisibility());
        assertEquals(View.INVISIBLE, wrong.findViewById(R.id.itp_auth_progress_loading).getVisibility());
        // A failed sign-in starts no main screen and stores no access token.
        assertNull(shadowOf(wrong).getNextStartedActivity());
        assertNull(Oauth.getInstance(mApp).getAccessToken());
        // A name that failed is not offered later.
        AuthActivity again = Robolectric.buildActivity(AuthActivity.class).setup().get();
        // A name that failed is not remembered: the field gets no adapter at all, not an empty
        // one.
        assertNull(((AutoCompleteTextView) again.findViewById(R.id.itp_auth_edit_username)).getAdapter());
    }

    @Test
    public void laterStartsSkipTheFormWithStoredTokens() {
        // signIn uses the SDK's grant directly, so the tokens are stored without going through the
        // form.
        signIn("mmartin", "secret2");
        Oauth oauth = Oauth.getInstance(mApp);
        SharedPreferences prefs = mApp.getSharedPreferences("Oauth", Context.MODE_PRIVATE);

        // A valid access token: the form stays hidden while the user loads.
        AuthActivity valid = Robolectric.buildActivity(AuthActivity.class).setup().get();
        // With a valid access token the form is GONE while the user loads, and then MainActivity
        // starts.
        assertEquals(View.GONE, valid.findViewById(R.id.itp_auth_edit_username).getVisibility());
        awaitStartedActivity(valid, MainActivity.class);

        // Only a refresh token (the access token expired): refreshed silently.
        String expired = oauth.getAccessToken();
        // An "expires_at" of 0 makes the stored access token count as expired, leaving only the
        // refresh token to use.
        prefs.edit().putLong("expires_at", 0).commit();
        AuthActivity refresh = Robolectric.buildActivity(AuthActivity.class).setup().get();
        // The form stays hidden during the silent refresh as well.
        assertEquals(View.GONE, refresh.findViewById(R.id.itp_auth_edit_password).getVisibility());
        awaitStartedActivity(refresh, MainActivity.class);
        assertTrue(oauth.hasValidAccessToken());
        // The refresh replaced the expired access token with a new one.
        assertNotEquals(expired, oauth.getAccessToken());

        // A refresh token the server rejects: the form comes back.
        prefs.edit().putLong("expires_at", 0).putString("refresh_token", "revoked").commit();
        // With an expired access token and the refresh token "revoked", the server refuses the
        // refresh and the form is shown again.
        AuthActivity rejected = Robolectric.buildActivity(AuthActivity.class).setup().get();
        await(() -> rejected.findViewById(R.id.itp_auth_edit_username).getVisibility() == View.VISIBLE);
        assertTrue(rejected.findViewById(R.id.itp_auth_edit_password).isEnabled());
        // No activity is started after a refused refresh.
        assertNull(shadowOf(rejected).getNextStartedActivity());

        // No network: let in with the stored refresh token, without a request.
        shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AuthActivity offline = Robolectric.buildActivity(AuthActivity.class).setup().get();
        // Not awaited: offline, AuthActivity starts MainActivity during setup itself, trusting the
        // stored refresh token.
        Intent next = shadowOf(offline).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The refresh token is unchanged, so no refresh was made.
        assertEquals("revoked", oauth.getRefreshToken());
    }

    @Test
    public void mainScreenShowsTheUserOpensItsScreensAndStartsItsServices() {
        signIn("jdupont", "secret1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView navigation = main.findViewById(R.id.navigation);
        View header = navigation.getHeaderView(0);
        TextView fullname = header.findViewById(R.id.itp_drawer_header_text_fullname);
        // The full name comes from the user's profile, which loads after the screen is built.
        await(() -> "Jean Dupont".equals(fullname.getText().toString()));
        assertEquals("jdupont", ((TextView) header.findViewById(R.id.itp_drawer_header_text_username)).getText().toString());

        List<String> services = new ArrayList<>();
        Intent service;
        String senderId = null;
        // Drains the queue of services started on the application, keeping each class name and the
        // sender ID extra if there is one.
        while ((service = shadowOf(mApp).getNextStartedService()) != null) {
            services.add(service.getComponent().getClassName());
            if (service.hasExtra(ITPGcmRegistrationIntentService.EXTRA_SENDER_ID)) {
                senderId = service.getStringExtra(ITPGcmRegistrationIntentService.EXTRA_SENDER_ID);
            }
        }
        assertTrue(services.contains(UpdateCheckerService.class.getName()));
        assertTrue(services.contains(ITPGcmRegistrationIntentService.class.getName()));
        // Checks the exact sender ID passed to the registration service.
        assertEquals("424242424242", senderId);

        Menu menu = navigation.getMenu();
        // A drawer item replaces the content fragment; idling lets the fragment transaction commit
        // before the check.
        menu.performIdentifierAction(R.id.main_menu_devices, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(content(main) instanceof DevicesFragment);
        assertEquals(mApp.getString(R.string.main_menu_devices), main.getTitle().toString());
        menu.performIdentifierAction(R.id.main_menu_tasks, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(content(main) instanceof TasksFragment);

        // Parallel arrays: item i must start screen i.
        int[] items = {R.id.main_menu_user_profile, R.id.main_menu_notifications, R.id.main_menu_about};
        Class<?>[] screens = {ITPUserProfileActivity.class, ITPNotificationCenterActivity.class, ITPAboutActivity.class};
        for (int i = 0; i < items.length; i++) {
            menu.performIdentifierAction(items[i], 0);
            assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        // These items start other activities and leave the tasks fragment in place.
        assertTrue(content(main) instanceof TasksFragment);
    }

    /**
     * Returns right after the click, without waiting, so callers can check the locked form before
     * the answer arrives.
     */
    private AuthActivity submit(String username, String password) {
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        ((EditText) auth.findViewById(R.id.itp_auth_edit_username)).setText(username);
        ((EditText) auth.findViewById(R.id.itp_auth_edit_password)).setText(password);
        auth.findViewById(R.id.itp_auth_button_sign_in).performClick();
        return auth;
    }

    /**
     * The lambda stores each intent it pops from the shadow's queue, so the one that ended the
     * wait is returned; await fails after 15 seconds.
     */
    private static Intent awaitStartedActivity(Activity activity, Class<?> expected) {
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(expected.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    private static Fragment content(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.layout_content);
    }

    /**
     * Gives null when no snackbar is on screen; callers wait on that.
     */
    private static String snackbar(Activity activity) {
        TextView text = activity.findViewById(android.support.design.R.id.snackbar_text);
        return text != null ? text.getText().toString() : null;
    }
}
