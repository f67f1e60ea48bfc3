package eu.dalbetix.sdk.internal;

import com.google.android.gms.analytics.Tracker;

import eu.dalbetix.sdk.ITApp;

/**
 * Application base of the SDK's own apps: it reads the config from the raw resource given by
 * getConfigFileResId() and offers the analytics tracker.
 */
public abstract class ITPApp extends ITApp {

    private ITPConfig mConfig;

    @Override
    public void onCreate() {
        super.onCreate();
        getConfig();
    }

    public abstract int getConfigFileResId();

    public abstract Tracker getDefaultTracker();

    /**
     * Loaded on first use, so it can be read before onCreate has run (the API classes read the
     * base URL from it).
     */
    public synchronized ITPConfig getConfig() {
        if (mConfig == null) {
            mConfig = ITPConfig.load(this, getConfigFileResId());
        }
        return mConfig;
    }
}
