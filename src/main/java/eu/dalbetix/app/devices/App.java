/*
 * Android application class for the devices app. On startup it opens the ActiveAndroid database,
 * builds the Dagger dependency component, installs a default uncaught-exception handler and starts
 * Crashlytics. It also exposes the component, the release config resource and a lazily created
 * analytics tracker.
 */
package eu.dalbetix.app.devices;

import android.support.annotation.NonNull;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Configuration;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import eu.dalbetix.app.devices.util.di.ApiModule;
import eu.dalbetix.app.devices.util.di.AppModule;
import eu.dalbetix.app.devices.util.di.DaggerDependencyComponent;
import eu.dalbetix.app.devices.util.di.DependencyComponent;
import eu.dalbetix.sdk.internal.ITPApp;
import eu.dalbetix.sdk.internal.util.ITPUncaughtExceptionHandler;

import io.fabric.sdk.android.Fabric;

public class App extends ITPApp {
    public static final String BROADCAST_ACTION_SYNC_FINISHED = "BROADCAST_ACTION_SYNC_FINISHED";
    public static final String BROADCAST_ACTION_SYNC_NEEDED = "BROADCAST_ACTION_SYNC_NEEDED";
    public static final String BROADCAST_ACTION_TASK = "BROADCAST_ACTION_TASK";
    public static final String BROADCAST_EXTRA_TASK = "BROADCAST_EXTRA_TASK";

    /**
     * Built once in onCreate, so getDependencyComponent returns null if it is called before
     * onCreate has run.
     */
    private DependencyComponent mDependencyComponent;
    private Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();

        // Raising the version number makes SQLite treat an existing IntentDevices.db file as
        // needing an upgrade.
        Configuration dbConfiguration = new Configuration.Builder(this).setDatabaseName("IntentDevices.db").setDatabaseVersion(2).create();
        ActiveAndroid.initialize(dbConfiguration);

        mDependencyComponent = DaggerDependencyComponent.builder()
                .appModule(new AppModule(this))
                .apiModule(new ApiModule())
                .build();

        Thread.setDefaultUncaughtExceptionHandler(new ITPUncaughtExceptionHandler(this));

        Fabric.with(this, new Crashlytics());
    }

    public DependencyComponent getDependencyComponent() {
        return mDependencyComponent;
    }

    @Override
    public int getConfigFileResId() {
        return R.raw.config_release;
    }

    @NonNull
    @Override
    public synchronized Tracker getDefaultTracker() {
        // The method is synchronized, so concurrent first calls still create a single tracker that
        // every later call shares.
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.global_tracker);
        }
        return mTracker;
    }
}
