/*
 * Signs a user in through OAuth, loads their profile, and then hands control to a subclass.
 * onCreate picks one of three paths from the stored token state. With a valid access token it
 * loads the user directly. With no refresh token it shows the username and password form with
 * remembered account names. With a refresh token it hides the form and refreshes the token, or,
 * with no network, skips straight to success with no user. Every successful path ends in
 * onUserLoaded followed by onAuthenticationSuccess, and each failure callback brings the form
 * back. Usernames that sign in successfully are kept in a private preferences set that fills the
 * username autocomplete.
 */
package eu.dalbetix.sdk.internal.ui.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import eu.dalbetix.sdk.ITApp;
import eu.dalbetix.sdk.api.ITApiCallback;
import eu.dalbetix.sdk.api.ITApiError;
import eu.dalbetix.sdk.api.ITUserApi;
import eu.dalbetix.sdk.auth.internal.Oauth;
import eu.dalbetix.sdk.internal.ITPApp;
import eu.dalbetix.sdk.internal.R;
import eu.dalbetix.sdk.internal.auth.ITPOauth;
import eu.dalbetix.sdk.internal.util.ITPUiUtils;
import eu.dalbetix.sdk.model.ITUser;
import eu.dalbetix.sdk.util.ITConnectivityHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public abstract class ITPAuthActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Private preferences file and key that hold the set of usernames offered in the username
     * dropdown.
     */
    private static final String PREF_FILE_NAME = "IntentAccounts.prefs";
    private static final String PREF_ACCOUNTS = "accounts";

    private ImageView mLogoImageView;

    private AutoCompleteTextView mUsernameEditText;
    private EditText mPasswordEditText;
    private Button mSignInButton;
    private ProgressBar mProgressBar;

    /**
     * Token state read in onCreate to choose the start path and used for the refresh, while
     * password sign-in goes through the ITPOauth instance.
     */
    private Oauth mOauth;
    /**
     * Created lazily by getUserApi; read it through that method, not directly.
     */
    private ITUserApi mUserApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.itp_activity_auth);

        mLogoImageView = findViewById(R.id.itp_auth_image_logo);

        mUsernameEditText = findViewById(R.id.itp_auth_edit_username);
        mPasswordEditText = findViewById(R.id.itp_auth_edit_password);
        mSignInButton = findViewById(R.id.itp_auth_button_sign_in);
        mProgressBar = findViewById(R.id.itp_auth_progress_loading);

        mOauth = Oauth.getInstance(this);

        if (mOauth.hasValidAccessToken()) {

            loadUser();
        } else {
            // Without a refresh token the user must type credentials, so the keyboard's Done
            // action on the password field is wired to submit the form.
            if (TextUtils.isEmpty(mOauth.getRefreshToken())) {
                mPasswordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        boolean handled = false;
                        if (actionId == EditorInfo.IME_ACTION_DONE) {
                            signIn();
                            handled = true;
                        }
                        return handled;
                    }
                });
                loadAccounts();
            } else {
                // The form stays hidden while the refresh runs, and refreshToken's failure
                // callback shows it again.
                setFieldsVisible(false);

                if (ITConnectivityHelper.isNetworkAvailable(this)) {
                    refreshToken();
                } else {
                    // If there is no network, open the activity anyway
                    onUserLoaded(null);
                    onAuthenticationSuccess();
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.itp_auth_button_sign_in) {
            signIn();
        }
    }

    /**
     * Must be called after onCreate, because mLogoImageView is bound there and is null before.
     */
    public void setLogoDrawable(Drawable drawable) {
        mLogoImageView.setImageDrawable(drawable);
    }

    /**
     * Switches both input fields and the sign-in button together; the progress bar is left as it
     * is.
     */
    protected void setFieldsVisible(boolean visible) {
        mUsernameEditText.setVisibility(visible ? View.VISIBLE : View.GONE);
        mPasswordEditText.setVisibility(visible ? View.VISIBLE : View.GONE);
        mUsernameEditText.setEnabled(visible);
        mPasswordEditText.setEnabled(visible);
        mSignInButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void loadAccounts() {
        // The set is null until an account has been saved, and in that case no adapter is attached
        // and the field acts as a plain text box.
        Set<String> accountNames = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE)
                .getStringSet(PREF_ACCOUNTS, null);
        if (accountNames != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<>(
                    this,
                    android.R.layout.simple_dropdown_item_1line,
                    new ArrayList<>(accountNames));
            mUsernameEditText.setAdapter(adapter);
            // AutoCompleteTextView treats a threshold at or below zero as 1, so one typed
            // character filters the list, while the click listener below opens the full list on
            // tap.
            mUsernameEditText.setThreshold(0);
            mUsernameEditText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mUsernameEditText.showDropDown();
                }
            });
            mUsernameEditText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The chosen name comes from the adapter, and focus moves on to the password
                    // field.
                    String userName = (String) parent.getAdapter().getItem(position);
                    mUsernameEditText.setText(userName);
                    mPasswordEditText.requestFocus();
                }
            });
        }
    }

    private void saveAccount(String username) {
        SharedPreferences prefs = getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
        Set<String> accounts = prefs
                .getStringSet(PREF_ACCOUNTS, new HashSet<String>());
        // The set returned by getStringSet must not be modified, so it is copied before adding; a
        // username that is already stored collapses into the existing entry.
        Set<String> updatedAccounts = new HashSet<>(accounts);
        updatedAccounts.add(username);
        prefs.edit().putStringSet(PREF_ACCOUNTS, updatedAccounts).apply();
    }

    private void signIn() {
        ITPUiUtils.hideKeyboard(this);

        final String username = mUsernameEditText.getText().toString();
        final String password = mPasswordEditText.getText().toString();

        // If either field is empty, a message is shown and no token request is sent.
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            Snackbar.make(findViewById(android.R.id.content), R.string.auth_missing_field,
                    Snackbar.LENGTH_LONG).show();
        } else {
            // Inputs stay locked while the request runs. onFailure unlocks them, and on success
            // they stay locked because loadUser hides the form.
            mUsernameEditText.setEnabled(false);
            mPasswordEditText.setEnabled(false);
            mSignInButton.setVisibility(View.INVISIBLE);
            mProgressBar.setVisibility(View.VISIBLE);

            ITPOauth.getInstance(ITPAuthActivity.this).requestToken(username, password, new Oauth
                    .Callback() {
                @Override
                public void onSuccess(Oauth.Info tokenInfo) {
                    mProgressBar.setVisibility(View.INVISIBLE);
                    // The username is remembered only after a token has actually been granted.
                    saveAccount(username);
                    loadUser();
                }

                @Override
                public void onFailure(int responseCode, String errorBody) {
                    mProgressBar.setVisibility(View.INVISIBLE);
                    mSignInButton.setVisibility(View.VISIBLE);
                    mUsernameEditText.setEnabled(true);
                    mPasswordEditText.setEnabled(true);

                    String errMessage;
                    // A 400 from the token request is shown as the unauthorized message. Any other
                    // code, for example 500, is turned into text by ITApiError from the code and
                    // body.
                    switch (responseCode) {
                        case 400:
                            errMessage = getString(R.string.auth_unauthorized);
                            break;
                        default:
                            errMessage = ITApiError.getHumanReadableMessage(ITPAuthActivity.this,
                                    responseCode, errorBody);
                            break;
                    }
                    Snackbar.make(findViewById(android.R.id.content), errMessage,
                            Snackbar.LENGTH_LONG).show();
                }
            });
        }
    }

    private void refreshToken() {
        mOauth.refreshToken(new Oauth.Callback() {
            @Override
            public void onSuccess(Oauth.Info tokenInfo) {
                loadUser();
            }

            @Override
            public void onFailure(final int responseCode, final String errorBody) {
                // After the failure is logged, the form is shown so the user can sign in with a
                // password instead.
                Log.w(getClass().getCanonicalName(), "Failed to refresh token (HTTP " +
                        responseCode + "): " + errorBody);

                setFieldsVisible(true);
            }
        });
    }

    private void loadUser() {
        // Hides the form while the profile request runs, whichever path called this method.
        setFieldsVisible(false);
        getUserApi().getCurrentUser(new ITApiCallback<ITUser>() {
            @Override
            public void onSuccess(ITUser result) {
                onUserLoaded(result);
                onAuthenticationSuccess();
            }

            @Override
            public void onFailure(int responseCode, @NonNull String message,
                                  @NonNull String errorBody) {
                Log.w(ITPAuthActivity.class.getName(), message);
                // The message comes from the failure's message argument, and the form is shown
                // again so the user can retry.
                String errMessage = ITApiError.getHumanReadableMessage(
                        ITPAuthActivity.this, responseCode, message);
                Snackbar.make(mSignInButton, errMessage, Snackbar.LENGTH_LONG).show();
                setFieldsVisible(true);
            }

        });
    }

    private ITUserApi getUserApi() {
        if (mUserApi == null) {
            mUserApi = new ITUserApi(this);
        }
        return mUserApi;
    }

    /**
     * Overrides that do not call super skip the analytics session start.
     */
    protected void onUserLoaded(@Nullable ITUser user) {
        startAnalyticsSession(user);
    }

    private void startAnalyticsSession(@Nullable ITUser user) {
        ITApp app = ITPApp.getInstance(this);
        // A tracker is only available when the application object is an ITPApp; otherwise nothing
        // is sent.
        if (app instanceof ITPApp) {
            Tracker tracker = ((ITPApp) app).getDefaultTracker();
            tracker.setScreenName(getString(R.string.ga_screen_login));
            HitBuilders.EventBuilder eventBuilder = new HitBuilders.EventBuilder();
            eventBuilder.setNewSession();
            // Custom dimension 1 carries the user's parent domain. For a null user or an empty
            // domain it is cleared, and the event carries only the new-session marker with no
            // category, action or label.
            if (user == null || TextUtils.isEmpty(user.domain)) {
                // Unknown user domain
                eventBuilder.setCustomDimension(1, null);
            } else {
                String domain = user.getParentDomain();
                eventBuilder.setCustomDimension(1, domain)
                        .setCategory(getString(R.string.ga_category_users))
                        .setAction(getString(R.string.ga_action_users_domain))
                        .setLabel(domain);
            }
            // The event is sent in both branches, so every call starts a new analytics session.
            tracker.send(eventBuilder.build());
        }
    }

    /**
     * Hook to be implemented by subclasses that are called when the user is authenticated.
     */
    protected abstract void onAuthenticationSuccess();

}
