/*
 * Robolectric tests of the in-app update check and the screens it opens. publishVersion copies the
 * stub server's default seed with a chosen versionCode and restarts the server on that copy, so in
 * a test it has to run before checkForUpdate. checkForUpdate runs UpdateCheckerService once and
 * returns the activity intent that the service started, or null if it started none. The tests show
 * that only a higher published code opens ITPUpdateActivity, whose title uses the host app's
 * label. They also show that its update button and the dialog's install button open a store page
 * for the package named in the intent.
 */
package eu.dalbetix.sdk.internal;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;

import eu.dalbetix.app.devices.ServerTest;
import eu.dalbetix.app.devices.service.UpdateCheckerService;
import eu.dalbetix.sdk.internal.ui.activity.ITPUpdateActivity;
import eu.dalbetix.sdk.internal.ui.dialog.ITPUpdateDialogFragment;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class UpdateTest extends ServerTest {

    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so each seed copy lives for
     * one test only.
     */
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private final Application mApp = RuntimeEnvironment.getApplication();

    /** Restarts the server with the seed's version code set to the given value. */
    private void publishVersion(int versionCode) throws Exception {
        // The default seed is read again on each call, so only versionCode differs from it and an
        // earlier call's value does not carry over.
        JsonObject seed;
        try (Reader reader = new FileReader(StubServer.DEFAULT_SEED)) {
            seed = new Gson().fromJson(reader, JsonObject.class);
        }
        seed.addProperty("versionCode", versionCode);
        File file = mFolder.newFile();
        try (Writer writer = new FileWriter(file)) {
            new Gson().toJson(seed, writer);
        }
        // The old server is stopped first because the new one starts on the same PORT, and
        // replacing the field keeps later stops aimed at the running server.
        server.stop();
        server = StubServer.start(PORT, file);
    }

    /** Runs the service as MainActivity starts it and returns the screen it opened, if any. */
    private Intent checkForUpdate() {
        // handleIntent runs the service's work synchronously on the test thread, so any activity
        // it starts is recorded before the next line reads it.
        Robolectric.buildIntentService(UpdateCheckerService.class, new Intent(mApp, UpdateCheckerService.class))
                .create().handleIntent();
        // Each call removes the intent it returns, so a later call sees only newer starts.
        return shadowOf(mApp).getNextStartedActivity();
    }

    @Test
    public void newerVersionCodeStartsTheUpdateScreen() throws Exception {
        // 26 is above the installed 25, so the update screen must open.
        publishVersion(26);
        Intent started = checkForUpdate();
        assertNotNull(started);
        assertEquals(ITPUpdateActivity.class.getName(), started.getComponent().getClassName());

        ITPUpdateActivity activity = Robolectric.buildActivity(ITPUpdateActivity.class, started).setup().get();
        assertEquals("A new version of Devices is available",
                ((TextView) activity.findViewById(R.id.update_text_title)).getText().toString());

        // A host app whose label is a plain string rather than a resource.
        mApp.getApplicationInfo().labelRes = 0;
        mApp.getApplicationInfo().nonLocalizedLabel = "Field Devices";
        // This is built again from the same intent after the label change, so the new title shows
        // the title is taken from the application's label when the activity is created, here from
        // nonLocalizedLabel because labelRes is 0.
        activity = Robolectric.buildActivity(ITPUpdateActivity.class, started).setup().get();
        assertEquals("A new version of Field Devices is available",
                ((TextView) activity.findViewById(R.id.update_text_title)).getText().toString());
    }

    @Test
    public void equalOrUnreadableVersionShowsNothing() throws Exception {
        assertNull(checkForUpdate()); // seed: 25, the installed code
        // 24 is below the installed 25, and an older published version must not prompt either.
        publishVersion(24);
        assertNull(checkForUpdate());
        // With no server the request fails, and the check must start nothing rather than throw.
        server.stop();
        server = null;
        assertNull(checkForUpdate());
    }

    private Intent clickUpdate(Intent intent) {
        // A new activity is built for each call, so the returned intent comes only from this
        // click.
        Activity activity = Robolectric.buildActivity(ITPUpdateActivity.class, intent).setup().get();
        activity.findViewById(R.id.update_button).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void storeLinksNameThePackage() {
        Intent intent = new Intent(mApp, ITPUpdateActivity.class);
        // No store app: the web page
        Intent store = clickUpdate(intent);
        // Nothing resolves a market URI yet, so the click falls back to the web store page, which
        // names the app's own package because the intent carries no EXTRA_PACKAGE_NAME.
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=eu.dalbetix.app.devices"), store.getData());

        // A store app: its market page, of the asked package
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.vending";
        info.activityInfo.name = "Store";
        // Only this exact market URI resolves, so the market link is used just for the package
        // given in the extra.
        shadowOf(mApp.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=eu.dalbetix.other")), info);
        // The intent is copied so that the base intent stays without the extra for the dialog host
        // below.
        store = clickUpdate(new Intent(intent).putExtra(ITPUpdateActivity.EXTRA_PACKAGE_NAME, "eu.dalbetix.other"));
        assertEquals(Uri.parse("market://details?id=eu.dalbetix.other"), store.getData());

        // The dialog's install now opens the same page; later opens nothing
        Activity host = Robolectric.buildActivity(ITPUpdateActivity.class, intent).setup().get();
        ITPUpdateDialogFragment.newInstance("eu.dalbetix.other").show(host.getFragmentManager(), "update");
        // executePendingTransactions commits show() now, so the fragment can be found by tag and
        // its dialog exists.
        host.getFragmentManager().executePendingTransactions();
        AlertDialog dialog = (AlertDialog) ((ITPUpdateDialogFragment) host.getFragmentManager().findFragmentByTag("update")).getDialog();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs any posted work before the assertion that the negative
        // button started nothing.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(host).getNextStartedActivity());
        // A second tag stops findFragmentByTag from returning the first dialog.
        ITPUpdateDialogFragment.newInstance("eu.dalbetix.other").show(host.getFragmentManager(), "update2");
        host.getFragmentManager().executePendingTransactions();
        dialog = (AlertDialog) ((ITPUpdateDialogFragment) host.getFragmentManager().findFragmentByTag("update2")).getDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Uri.parse("market://details?id=eu.dalbetix.other"), shadowOf(host).getNextStartedActivity().getData());
    }
}
