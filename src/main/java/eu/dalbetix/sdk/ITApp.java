package eu.dalbetix.sdk;

import android.app.Application;
import android.content.Context;

/**
 * Base application class of apps built on the SDK.
 */
public abstract class ITApp extends Application {

    /**
     * The application object of the given context. The application declared in the manifest must
     * extend ITApp.
     */
    public static ITApp getInstance(Context context) {
        return (ITApp) context.getApplicationContext();
    }
}
