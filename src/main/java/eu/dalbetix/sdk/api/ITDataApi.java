/*
 * Reads and writes the data series of one part at v1/data/parts/{partId}. getByPartId turns its
 * typed arguments into query values, leaving out each null one, and publishToPartWithId builds a
 * JSON body field by field. Both enqueue their call, and ProxyCallback passes the outcome to the
 * caller's callback.
 */
package eu.dalbetix.sdk.api;

import android.content.Context;

import com.google.gson.JsonObject;

import eu.dalbetix.sdk.api.internal.ProxyCallback;
import eu.dalbetix.sdk.model.ITData;
import eu.dalbetix.sdk.model.ITDataResult;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Data (activity values) of parts. Enum values are sent as their lower-case names.
 */
public class ITDataApi {

    private final Service mService;

    public ITDataApi(Context context) {
        mService = ITRetrofitUtils.getRetrofitInstance(context).create(Service.class);
    }

    /**
     * Pages start at 1. A null type, granularity or sort leaves that parameter out.
     */
    public void getByPartId(String partId, ITData.Type type, String[] activityKeys,
                            ITData.Granularity granularity, ITSort sort, int limit, int page,
                            ITApiCallback<List<ITDataResult>> callback) {
        // Stays null for a null or empty array, so Retrofit leaves out the activities[] parameter
        // altogether.
        List<String> activities = null;
        if (activityKeys != null && activityKeys.length > 0) {
            activities = new ArrayList<>();
            for (String key : activityKeys) {
                // Encoded here because the parameter is declared encoded = true; e.g. the key "a
                // b" is sent as "a+b".
                activities.add(ITRetrofitUtils.encodeQueryValue(key));
            }
        }
        // Field and order are independent, so a sort with a field but no order sends only sort,
        // and one with an order but no field sends only order.
        String sortField = sort != null ? sort.field : null;
        String sortOrder = null;
        if (sort != null && sort.order != null) {
            // Any order other than ASCENDING, which can only be DESCENDING, maps to "desc".
            sortOrder = sort.order == ITSort.Order.ASCENDING ? "asc" : "desc";
        }
        // limit and page are ints, so both are always sent; e.g. page 2 with limit 20 asks for
        // results 21 to 40.
        mService.getByPartId(partId, type != null ? toParam(type) : null, activities,
                granularity != null ? toParam(granularity) : null, sortField, sortOrder, limit, page)
                .enqueue(new ProxyCallback<>(callback));
    }

    /**
     * The timestamp is in milliseconds.
     */
    public void publishToPartWithId(String partId, String activity, ITData.Type type, long timestamp,
                                    double value, ITData.TrustLevel trustLevel,
                                    ITApiCallback<Void> callback) {
        JsonObject body = new JsonObject();
        body.addProperty("activity", activity);
        // A null type or trust level becomes a JsonNull, and the shared Gson, which is built
        // without serializeNulls, leaves that key out of the sent body.
        body.addProperty("type", type != null ? toParam(type) : null);
        body.addProperty("timestamp", timestamp);
        body.addProperty("value", value);
        body.addProperty("trustLevel", trustLevel != null ? toParam(trustLevel) : null);
        mService.publishToPart(partId, body).enqueue(new ProxyCallback<>(callback));
    }

    /**
     * Locale.US keeps the lower-casing the same on every device, since some locales map "I" to a
     * different lower-case letter, as Turkish does.
     */
    private static String toParam(Enum<?> value) {
        return value.name().toLowerCase(Locale.US);
    }

    private interface Service {
        /**
         * The activities[] name is declared encoded = true so its brackets are not escaped, which
         * is why the values arrive already encoded.
         */
        @GET("v1/data/parts/{partId}")
        Call<List<ITDataResult>> getByPartId(@Path("partId") String partId,
                                             @Query("type") String type,
                                             @Query(value = "activities[]", encoded = true) List<String> activities,
                                             @Query("granularity") String granularity,
                                             @Query("sort") String sort,
                                             @Query("order") String order,
                                             @Query("limit") int limit,
                                             @Query("page") int page);

        @POST("v1/data/parts/{partId}")
        Call<Void> publishToPart(@Path("partId") String partId, @Body JsonObject body);
    }
}
