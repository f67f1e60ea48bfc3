package eu.dalbetix.sdk.internal.util;

import android.app.IntentService;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.android.gms.iid.InstanceID;

import eu.dalbetix.sdk.api.ITApiCallback;
import eu.dalbetix.sdk.api.ITNotificationApi;

/**
 * Gets a GCM token once, registers it with the API and reports the outcome as a local
 * "REGISTRATION_COMPLETE" broadcast.
 */
public class ITPGcmRegistrationIntentService extends IntentService {

    public static final String EXTRA_SENDER_ID = "senderId";

    private ITNotificationApi mNotificationApi;

    public ITPGcmRegistrationIntentService() {
        super("ITPGcmRegistrationIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mNotificationApi = new ITNotificationApi(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A stored token means registration already succeeded, so no network work is done.
        String token = ITPGcmHelper.getGcmToken(this);

        if (!TextUtils.isEmpty(token)) {
            // No need to retrieve again a token and send it again to the API.
            broadcastResult(true, false);
        } else {
            try {
                final String senderId = intent.getStringExtra(EXTRA_SENDER_ID);

                // Retrieve the instance ID and a GCM token for the sender
                InstanceID instanceID = InstanceID.getInstance(this);
                String id = instanceID.getId();
                token = instanceID.getToken(senderId, "GCM", null);

                // Send the token to the server
                sendTokenToServer(id, token);
            } catch (Exception e) {
                // If fetching the new token fails, clear the stored token and tell the listeners.
                ITPGcmHelper.clearGcmToken(this);
                broadcastResult(false, false);
            }
        }
    }

    /**
     * The token is saved only after the API accepts it, so after a rejection the stored token
     * stays empty and the next intent retries the full registration.
     */
    private void sendTokenToServer(final String id, final String token) {
        mNotificationApi.registerGcmToken(id, token, new ITApiCallback<Void>() {
            @Override
            public void onSuccess(Void result) {
                ITPGcmHelper.saveGcmToken(ITPGcmRegistrationIntentService.this, token);
                broadcastResult(true, true);
            }

            @Override
            public void onFailure(int httpCode, @NonNull String errorMessage, @NonNull String responseBody) {
                broadcastResult(false, false);
            }
        });
    }

    /**
     * Extra pairs sent: true/false for an already stored token, true/true for a newly registered
     * one, false/false when the API rejected it or the token could not be fetched.
     */
    private void broadcastResult(boolean success, boolean newToken) {
        // Notify listeners that registration has completed.
        Intent registrationComplete = new Intent("REGISTRATION_COMPLETE");
        registrationComplete.putExtra("REGISTRATION_SUCCESS", success);
        registrationComplete.putExtra("REGISTRATION_NEW_TOKEN", newToken);
        LocalBroadcastManager.getInstance(ITPGcmRegistrationIntentService.this).sendBroadcast(registrationComplete);
    }
}
