/*
 * Formats a task's location as up to three lines and fetches the user's task list as raw JSON. The
 * two formatAddress overloads apply the same rules, one reading ITTask fields and the other
 * LazyTask getters. The lines are the site name, then a door-and-floor line, then the postal
 * address; any empty line is dropped and the rest are joined with newlines. getJson sends an
 * asynchronous Retrofit request whose result reaches the caller's callback.
 */
package eu.dalbetix.app.devices.util;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.JsonElement;

import eu.dalbetix.app.devices.R;
import eu.dalbetix.app.devices.data.model.LazyTask;
import eu.dalbetix.sdk.api.ITApiCallback;
import eu.dalbetix.sdk.api.ITRetrofitUtils;
import eu.dalbetix.sdk.api.internal.ProxyCallback;
import eu.dalbetix.sdk.internal.util.ITPAddressUtils;
import eu.dalbetix.sdk.model.ITTask;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public class TaskUtils {
    public static String formatAddress(Context context, ITTask task) {
        List<String> addressItems = new ArrayList<>();
        if (!TextUtils.isEmpty(task.siteName)) { addressItems.add(task.siteName); }

        // Door and Floor
        List<String> doorAndFloorItems = new ArrayList<>();
        // Common parts replace the door. With commonPart true and door "12", only the common-parts
        // text is used, followed by the floor text if a floor is set.
        if (task.commonPart) {
            doorAndFloorItems.add(context.getString(R.string.address_common_parts));
        } else if (!TextUtils.isEmpty(task.door)) {
            doorAndFloorItems.add(context.getString(R.string.address_door, task.door));
        }
        if (!TextUtils.isEmpty(task.floor)) {
            doorAndFloorItems.add(context.getString(R.string.address_floor, task.floor));
        }

        String part = TextUtils.join(" ", doorAndFloorItems).trim();
        if (!TextUtils.isEmpty(part)) { addressItems.add(part); }

        // If all three parts are empty, the result is an empty string.
        String addressStr = ITPAddressUtils.formatAddress(task.address, 127);
        if (!TextUtils.isEmpty(addressStr)) { addressItems.add(addressStr); }

        return TextUtils.join("\n", addressItems);
    }

    /**
     * Same rules as the ITTask overload, read through LazyTask getters, so a change to one should
     * be mirrored in the other.
     */
    public static String formatAddress(Context context, LazyTask task) {
        List<String> addressItems = new ArrayList<>();
        if (!TextUtils.isEmpty(task.getSiteName())) { addressItems.add(task.getSiteName()); }

        // Door and Floor
        List<String> doorAndFloorItems = new ArrayList<>();
        if (task.isInCommonPart()) {
            doorAndFloorItems.add(context.getString(R.string.address_common_parts));
        } else if (!TextUtils.isEmpty(task.getDoor())) {
            doorAndFloorItems.add(context.getString(R.string.address_door, task.getDoor()));
        }
        if (!TextUtils.isEmpty(task.getFloor())) {
            doorAndFloorItems.add(context.getString(R.string.address_floor, task.getFloor()));
        }

        String part = TextUtils.join(" ", doorAndFloorItems).trim();
        if (!TextUtils.isEmpty(part)) { addressItems.add(part); }

        String addressStr = ITPAddressUtils.formatAddress(task.getAddress(), 127);
        if (!TextUtils.isEmpty(addressStr)) { addressItems.add(addressStr); }

        return TextUtils.join("\n", addressItems);
    }

    public static void getJson(Context context, int sinceDays, ITApiCallback<JsonElement> callback) {
        Service service = ITRetrofitUtils.getRetrofitInstance(context).create(Service.class);
        // The day count is multiplied by 24 before it is sent as since, so 7 days becomes
        // since=168. The call is queued and this method returns at once.
        service.get(sinceDays * 24).enqueue(new ProxyCallback<>(callback));
    }

    /**
     * Retrofit generates the implementation at run time, and the relative path is resolved against
     * the base URL of the instance returned by ITRetrofitUtils.
     */
    private interface Service {
        @GET("v1/my-tasks")
        Call<JsonElement> get(@Query("since") Integer since);
    }
}
