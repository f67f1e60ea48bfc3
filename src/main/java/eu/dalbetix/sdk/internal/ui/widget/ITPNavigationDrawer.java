/*
 * Fills a drawer header view with the current user's full name and username, fetched
 * asynchronously through the user API. The static method finds two text views in the header,
 * returns with a warning if either is absent, and writes both only from the success callback,
 * while failures are just logged.
 */
package eu.dalbetix.sdk.internal.ui.widget;

import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import eu.dalbetix.sdk.api.ITApiCallback;
import eu.dalbetix.sdk.api.ITUserApi;
import eu.dalbetix.sdk.internal.R;
import eu.dalbetix.sdk.model.ITUser;

public final class ITPNavigationDrawer {

    private ITPNavigationDrawer() {
    }

    @SuppressWarnings({"unused", "WeakerAccess"})
    public static void showUserInfo(View drawerHeader) {
        final TextView fullname = drawerHeader.findViewById(R.id.itp_drawer_header_text_fullname);
        final TextView username = drawerHeader.findViewById(R.id.itp_drawer_header_text_username);

        // If either id is missing, the view is some other layout, so no API request is made.
        if (fullname == null || username == null) {
            Log.w(ITPNavigationDrawer.class.getCanonicalName(), "The given view is not an itp_drawer_header");
            return;
        }

        ITUserApi userApi = new ITUserApi(drawerHeader.getContext());
        userApi.getCurrentUser(new ITApiCallback<ITUser>() {
            @Override
            public void onSuccess(ITUser user) {
                fullname.setText(user.getFullName());
                username.setText(user.username);
            }

            @Override
            public void onFailure(int httpCode, @NonNull String errorMessage, @NonNull String responseBody) {
                Log.w(ITPNavigationDrawer.class.getCanonicalName(), errorMessage);
            }
        });
    }
}
