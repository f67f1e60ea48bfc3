package eu.dalbetix.sdk.internal;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * App settings read from a raw resource of key=value lines. Blank lines and lines starting with
 * '#' are skipped; keys and values are trimmed, and a value may itself contain '='.
 */
public class ITPConfig {

    private final Map<String, String> mValues;

    private ITPConfig(Map<String, String> values) {
        mValues = values;
    }

    /**
     * A missing or unreadable resource gives an empty config, so every lookup returns its default.
     */
    public static ITPConfig load(Context context, int resId) {
        Map<String, String> values = new HashMap<>();
        InputStream in = null;
        try {
            in = context.getResources().openRawResource(resId);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                int separator = line.indexOf('=');
                if (separator <= 0) {
                    continue;
                }
                values.put(line.substring(0, separator).trim(), line.substring(separator + 1).trim());
            }
        } catch (IOException | Resources.NotFoundException e) {
            Log.w(ITPConfig.class.getName(), "Cannot read the config resource", e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                    // nothing to do
                }
            }
        }
        return new ITPConfig(values);
    }

    /**
     * The config of the application of the given context, or an empty config when the application
     * is not an ITPApp.
     */
    public static ITPConfig get(Context context) {
        Context appContext = context.getApplicationContext();
        if (appContext instanceof ITPApp) {
            return ((ITPApp) appContext).getConfig();
        }
        return new ITPConfig(new HashMap<String, String>());
    }

    /**
     * A missing key gives defaultValue.
     */
    public String getString(String key, String defaultValue) {
        String value = mValues.get(key);
        return value != null ? value : defaultValue;
    }
}
