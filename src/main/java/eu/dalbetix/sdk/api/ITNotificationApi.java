/*
 * Manages the user's notification subscriptions through one GET and five POST endpoints, all on
 * one Retrofit service built in the constructor. Each write method packs its arguments into a
 * small JsonObject, with categories and platform sent as their enum names in their own case, and
 * enqueues the call. ProxyCallback passes every outcome to the caller's callback.
 */
package eu.dalbetix.sdk.api;

import android.content.Context;

import com.google.gson.JsonObject;

import eu.dalbetix.sdk.api.internal.ProxyCallback;
import eu.dalbetix.sdk.model.ITSubscription;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * Notification subscriptions of the signed-in user, by email and by push. The callbacks may be
 * null.
 */
public class ITNotificationApi {

    private final Service mService;

    public ITNotificationApi(Context context) {
        mService = ITRetrofitUtils.getRetrofitInstance(context).create(Service.class);
    }

    /**
     * A null or empty array asks for every category.
     */
    public void get(ITSubscription.Category[] categories, ITApiCallback<List<ITSubscription>> callback) {
        // Left null for a null or empty array, so Retrofit omits categories[] from the URL.
        List<String> names = null;
        if (categories != null && categories.length > 0) {
            names = new ArrayList<>();
            for (ITSubscription.Category category : categories) {
                // Names keep their enum case, unlike ITDataApi's lower-cased values; each is
                // encoded here because the parameter is declared encoded, and two categories
                // produce categories[]=X&categories[]=Y.
                names.add(ITRetrofitUtils.encodeQueryValue(category.name()));
            }
        }
        mService.get(names).enqueue(new ProxyCallback<>(callback));
    }

    public void subscribeToEmailNotifications(ITSubscription.Category category, String email,
                                              ITApiCallback<Void> callback) {
        // Subscribe and unsubscribe send the same body from emailBody; only the endpoint differs.
        mService.subscribeToEmail(emailBody(category, email)).enqueue(new ProxyCallback<>(callback));
    }

    public void unsubscribeFromEmailNotifications(ITSubscription.Category category, String email,
                                                  ITApiCallback<Void> callback) {
        mService.unsubscribeFromEmail(emailBody(category, email)).enqueue(new ProxyCallback<>(callback));
    }

    public void subscribeToGcmPushNotifications(ITSubscription.Category category, String deviceToken,
                                                String gcmToken, ITApiCallback<Void> callback) {
        // category.name() throws NullPointerException for a null category, so a category is
        // required.
        JsonObject body = new JsonObject();
        body.addProperty("category", category.name());
        body.addProperty("deviceToken", deviceToken);
        body.addProperty("gcmToken", gcmToken);
        // The same platform value that registerGcmToken sends.
        body.addProperty("platform", ITSubscription.Platform.ANDROID.name());
        mService.subscribeToPush(body).enqueue(new ProxyCallback<>(callback));
    }

    public void unsubscribeFromGcmPushNotifications(ITSubscription.Category category, String deviceToken,
                                                    ITApiCallback<Void> callback) {
        // Unsubscribing sends only the category and device token, without a GCM token or platform.
        JsonObject body = new JsonObject();
        body.addProperty("category", category.name());
        body.addProperty("deviceToken", deviceToken);
        mService.unsubscribeFromPush(body).enqueue(new ProxyCallback<>(callback));
    }

    /**
     * Registers this device's push token for the user.
     */
    public void registerGcmToken(String instanceId, String token, ITApiCallback<Void> callback) {
        // A null instanceId or token is dropped from the sent JSON, because the shared Gson does
        // not serialize nulls.
        JsonObject body = new JsonObject();
        body.addProperty("instanceId", instanceId);
        body.addProperty("token", token);
        body.addProperty("platform", ITSubscription.Platform.ANDROID.name());
        mService.registerToken(body).enqueue(new ProxyCallback<>(callback));
    }

    /**
     * The category must be non-null, while a null email is left out of the sent body.
     */
    private static JsonObject emailBody(ITSubscription.Category category, String email) {
        JsonObject body = new JsonObject();
        body.addProperty("category", category.name());
        body.addProperty("email", email);
        return body;
    }

    /**
     * The POST bodies are JsonObjects written by the shared Gson converter.
     */
    private interface Service {
        /**
         * The parameter name keeps its brackets (encoded = true); the values are encoded by the
         * caller.
         */
        @GET("v1/notifications/subscriptions")
        Call<List<ITSubscription>> get(@Query(value = "categories[]", encoded = true) List<String> categories);

        @POST("v1/notifications/email/subscribe")
        Call<Void> subscribeToEmail(@Body JsonObject body);

        @POST("v1/notifications/email/unsubscribe")
        Call<Void> unsubscribeFromEmail(@Body JsonObject body);

        @POST("v1/notifications/push/subscribe")
        Call<Void> subscribeToPush(@Body JsonObject body);

        @POST("v1/notifications/push/unsubscribe")
        Call<Void> unsubscribeFromPush(@Body JsonObject body);

        @POST("v1/notifications/push/tokens")
        Call<Void> registerToken(@Body JsonObject body);
    }
}
