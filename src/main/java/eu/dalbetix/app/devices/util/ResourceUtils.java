/*
 * Turns codes from task and device data into localized strings, colors and icons. Most methods
 * build a resource name from a fixed prefix plus the code and look it up with getIdentifier, which
 * returns 0 when no such resource exists. On a miss they fall back to the code itself, or to 0 for
 * colors. Task icons instead use a fixed switch over the TASK_TYPE_ constants.
 */
package eu.dalbetix.app.devices.util;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import eu.dalbetix.app.devices.R;

public class ResourceUtils {
    public static final String TASK_TYPE_DIAGNOSIS = "diagnosis";
    public static final String TASK_TYPE_INSTALL = "install";
    public static final String TASK_TYPE_REPLACE = "replace";
    public static final String TASK_TYPE_REPLACE_SIM = "sim";
    public static final String TASK_TYPE_UNINSTALL = "uninstall";

    /**
     * For "install" this looks up task_action_install. Without that string the raw action is
     * returned unchanged, and a null or empty action is returned as given.
     */
    public static String getActionLabel(Context context, String action) {
        String label = action;
        if (!TextUtils.isEmpty(action)) {
            int id = context.getResources().getIdentifier("task_action_" + action,
                    "string", context.getPackageName());
            if (id > 0) { label = context.getResources().getString(id); }
        }

        return label;
    }

    public static String getDeviceEventLabel(Context context, String event) {
        String result = event;
        if (!TextUtils.isEmpty(event)) {
            // Hyphens become underscores because resource names cannot contain them, so
            // "tamper-alert" looks up device_event_tamper_alert.
            int id = context.getResources().getIdentifier("device_event_" + event.replaceAll("-", "_"),
                    "string", context.getPackageName());
            if (id > 0) { result = context.getString(id); }
        }

        return result;
    }

    public static int getDeviceStatusColor(Context context, String boxType, String status) {
        int colorId = 0;
        if (!TextUtils.isEmpty(status)) {
            // The status is lower-cased and its hyphens become underscores, and a box type adds
            // its own prefix. So boxType "b1" with status "Out-Of-Order" looks up
            // device_status_b1_out_of_order, while boxType itself keeps its case.
            boxType = TextUtils.isEmpty(boxType) ? "" : boxType + "_";
            colorId = context.getResources().getIdentifier("device_status_" + boxType
                            + status.toLowerCase().replaceAll("-", "_"),
                    "color", context.getPackageName());
        }

        // A missing color or an empty status returns 0, which as an ARGB value is fully
        // transparent.
        return (colorId != 0 ? ContextCompat.getColor(context, colorId) : 0);
    }

    public static String getDeviceStatusLabel(Context context, String boxType, String status) {
        int stringId = 0;
        // A null or empty status finds no id and goes straight to the unknown fallback. With
        // boxType "b1" and status "x", the lookups are device_status_b1_x, then
        // device_status_b1_unknown, then device_status_unknown.
        if (!TextUtils.isEmpty(status)) {
            String prefix = TextUtils.isEmpty(boxType) ? "" : boxType + "_";
            stringId = context.getResources().getIdentifier("device_status_" + prefix
                            + status.toLowerCase().replaceAll("-", "_"),
                    "string", context.getPackageName());
        }

        // Falls back to the "unknown" status label for the same box type, then to the plain one.
        return stringId == 0
                ? getDeviceStatusLabel(context, "unknown".equals(status) ? null : boxType, "unknown")
                : context.getString(stringId);
    }

    public static String getEntityLabel(Context context, String entity) {
        String label = entity;
        if (!TextUtils.isEmpty(entity)) {
            int id = context.getResources().getIdentifier("entity_" + entity,
                    "string", context.getPackageName());
            if (id > 0) {
                label = context.getString(id);
            }
        }

        return label;
    }

    public static String getNetworkProviderLabel(Context context, String networkProviderId) {
        String label = networkProviderId;
        if (!TextUtils.isEmpty(networkProviderId)) {
            int id = context.getResources().getIdentifier("network_provider_" + networkProviderId,
                    "string", context.getPackageName());
            if (id > 0) {
                label = context.getString(id);
            }
        }

        return label;
    }

    /**
     * The empty check must come before the switch, because switching on a null String throws
     * NullPointerException. Null, empty and unlisted types all get ic_task_unknown, and matching
     * is case-sensitive, so "Install" counts as unlisted.
     */
    public static int getTaskIconRes(String type) {
        int iconRes;
        if (!TextUtils.isEmpty(type)) {
            switch (type) {
                case TASK_TYPE_INSTALL:
                    iconRes = R.drawable.ic_task_install;
                    break;
                case TASK_TYPE_UNINSTALL:
                    iconRes = R.drawable.ic_task_uninstall;
                    break;
                case TASK_TYPE_REPLACE:
                    iconRes = R.drawable.ic_task_replace;
                    break;
                case TASK_TYPE_DIAGNOSIS:
                    iconRes = R.drawable.ic_task_diagnosis;
                    break;
                case TASK_TYPE_REPLACE_SIM:
                    iconRes = R.drawable.ic_task_sim;
                    break;
                default:
                    iconRes = R.drawable.ic_task_unknown;
                    break;
            }
        } else {
            iconRes = R.drawable.ic_task_unknown;
        }

        return iconRes;
    }
}
