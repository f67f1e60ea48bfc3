package eu.dalbetix.sdk.internal.model;

import android.content.Context;
import android.support.annotation.NonNull;

import eu.dalbetix.sdk.internal.R;
import eu.dalbetix.sdk.model.ITSubscription;

/**
 * Display helpers for notification subscriptions. Static helper; not instantiable.
 */
public final class ITPSubscription {

    private ITPSubscription() {
    }

    /**
     * The localised label of the subscription's category; "" for a null subscription or category.
     */
    @NonNull
    public static String getLabel(Context context, ITSubscription subscription) {
        if (subscription == null || subscription.category == null) {
            return "";
        }
        switch (subscription.category) {
            case TASKS:
                return context.getString(R.string.itp_subscription_category_tasks);
            case DEVICE_ALERTS:
                return context.getString(R.string.itp_subscription_category_device_alerts);
            case REPORTS:
                return context.getString(R.string.itp_subscription_category_reports);
            default:
                return subscription.category.name();
        }
    }
}
