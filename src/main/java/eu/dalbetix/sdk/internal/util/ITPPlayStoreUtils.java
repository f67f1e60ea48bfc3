package eu.dalbetix.sdk.internal.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

/**
 * Opens an app's store page. Static helper; not instantiable.
 */
public final class ITPPlayStoreUtils {

    private static final String TAG = ITPPlayStoreUtils.class.getSimpleName();

    private ITPPlayStoreUtils() {
    }

    /**
     * Opens market://details?id=&lt;package&gt; in the Play Store app, or the Play Store web page when
     * no app handles market links. A null or empty package name opens the calling app's own page.
     */
    public static void launchPlayStore(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            packageName = context.getPackageName();
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "No activity can open the store page of " + packageName, e);
        }
    }
}
