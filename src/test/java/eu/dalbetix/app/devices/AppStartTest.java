/*
 * Boots the application under Robolectric from its manifest and checks its start-up wiring: the
 * dependency component exists, the database's pending-request queue is empty, the SDK's
 * uncaught-exception handler is the default one, and the config's base URL is set. It then sets up
 * the sign-in activity and checks that its username field and sign-in button are visible.
 */
package eu.dalbetix.app.devices;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import eu.dalbetix.app.devices.data.db.PersistenceHelper;
import eu.dalbetix.app.devices.ui.activity.AuthActivity;
import eu.dalbetix.sdk.internal.util.ITPUncaughtExceptionHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void appStartsFromItsManifestAndShowsTheSignInForm() {
        App app = (App) RuntimeEnvironment.getApplication();
        assertNotNull(app.getDependencyComponent());
        // The database answers: the queue of step updates starts empty.
        assertFalse(PersistenceHelper.hasPendingRequests(app));
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ITPUncaughtExceptionHandler);
        // The base URL is the loopback address, the host where ServerTest starts the stub server
        // on the config's port.
        assertEquals("http://127.0.0.1:8642/", app.getConfig().getString("api_base_url", ""));

        // setup() runs create, start and resume, so the views can be queried right away.
        AuthActivity activity = Robolectric.buildActivity(AuthActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.itp_auth_edit_username).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.itp_auth_button_sign_in).getVisibility());
    }
}
