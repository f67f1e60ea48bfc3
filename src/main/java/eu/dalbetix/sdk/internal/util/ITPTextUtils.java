/*
 * Static text helpers: a distance formatter that picks its unit by magnitude, and a joiner that
 * drops null or empty tokens.
 */
package eu.dalbetix.sdk.internal.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import eu.dalbetix.sdk.internal.R;

import java.util.ArrayList;
import java.util.List;

public final class ITPTextUtils {

    private ITPTextUtils() {
    }

    public static String formatDistance(Context context, double distance) {
        // Distance is in meters: 850.4 gives 850 meters, 2345 passes 2.345 to the one-decimal
        // kilometer format, and 12600 gives 13 kilometers.
        if (distance < 1000) { // In meters
            return context.getString(R.string.distance_meters, Math.round(distance));
        } else if (distance < 10000) { // In kilometers, with one decimal place
            return context.getString(R.string.distance_kilometers_decimal, distance/1000);
        } else { // In kilometers
            return context.getString(R.string.distance_kilometers, Math.round(distance/1000));
        }
    }

    @NonNull
    public static String join(CharSequence delimiter, String... tokens) {
        List<String> list = new ArrayList<>();

        // Skipping null or empty tokens avoids doubled delimiters, so "a", "", "b" joined with ",
        // " gives "a, b".
        for (String token : tokens) {
            if (!TextUtils.isEmpty(token)) {
                list.add(token);
            }
        }

        return TextUtils.join(delimiter, list);
    }
}
