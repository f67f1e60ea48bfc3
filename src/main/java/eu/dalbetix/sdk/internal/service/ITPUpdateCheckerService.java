package eu.dalbetix.sdk.internal.service;

import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import eu.dalbetix.sdk.internal.ui.activity.ITPUpdateActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

/**
 * Downloads the version file (key=value lines, no authentication), reads the version code stored
 * under the property key and opens ITPUpdateActivity when it is greater than the installed
 * version code. A missing URL or key, a network error, a non-200 answer or an unreadable value
 * does nothing.
 */
public abstract class ITPUpdateCheckerService extends IntentService {

    private static final String TAG = ITPUpdateCheckerService.class.getSimpleName();

    private static final int TIMEOUT_MS = 15000;

    public ITPUpdateCheckerService() {
        super("ITPUpdateCheckerService");
    }

    protected abstract String getVersionFileUrl();

    protected abstract String getVersionPropertyKey();

    @Override
    protected void onHandleIntent(Intent intent) {
        final String url = getVersionFileUrl();
        final String key = getVersionPropertyKey();
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(key)) {
            Log.w(TAG, "No version file URL or property key configured");
            return;
        }

        final Integer latestVersionCode = readVersionCode(url, key);
        if (latestVersionCode == null) {
            return;
        }

        final int installedVersionCode;
        try {
            installedVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Installed version unknown", e);
            return;
        }

        if (latestVersionCode > installedVersionCode) {
            final Intent updateIntent = new Intent(this, ITPUpdateActivity.class);
            updateIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(updateIntent);
        }
    }

    /**
     * Returns null when the file cannot be downloaded or the property is missing or not an int.
     */
    private Integer readVersionCode(String versionFileUrl, String key) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(versionFileUrl).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setUseCaches(false);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "Version file request failed (HTTP " + connection.getResponseCode() + ")");
                return null;
            }

            final Properties properties = new Properties();
            final InputStream in = connection.getInputStream();
            try {
                properties.load(in);
            } finally {
                in.close();
            }

            final String value = properties.getProperty(key);
            if (value == null) {
                Log.w(TAG, "Version file has no property " + key);
                return null;
            }
            return Integer.parseInt(value.trim());
        } catch (IOException | IllegalArgumentException | ClassCastException e) {
            // IllegalArgumentException covers NumberFormatException and malformed \\u escapes.
            Log.w(TAG, "Version file cannot be read", e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
