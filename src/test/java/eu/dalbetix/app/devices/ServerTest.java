package eu.dalbetix.app.devices;

import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import eu.dalbetix.sdk.auth.internal.Oauth;
import eu.dalbetix.sdk.internal.auth.ITPOauth;
import stubserver.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that talk to the back end: the stub server runs on the config's port
 * (raw/config_release) with a fresh seed for every test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
    protected static final int PORT = StubServer.DEFAULT_PORT;

    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.start(PORT, new File(StubServer.DEFAULT_SEED));
    }

    @After
    public void stopServer() throws Exception {
        if (server != null) {
            server.stop();
        }
        // The support library's LocalBroadcastManager is a process-wide singleton that Robolectric
        // does not reset: drop it so receivers of this test's activities miss the next test's
        // broadcasts.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Runs the main looper until the condition holds (real HTTP answers arrive meanwhile). */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Signs in through the SDK's own password grant, as the sign-in form does. */
    protected void signIn(String username, String password) {
        final boolean[] done = {false};
        ITPOauth.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).requestToken(username, password, new Oauth.Callback() {
            @Override
            public void onSuccess(Oauth.Info tokenInfo) {
                done[0] = true;
            }

            @Override
            public void onFailure(int responseCode, String errorBody) {
                throw new AssertionError("sign-in failed: " + responseCode + " " + errorBody);
            }
        });
        await(() -> done[0]);
    }
}
