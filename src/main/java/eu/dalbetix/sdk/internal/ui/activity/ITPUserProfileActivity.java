/*
 * Loads the current user into a form and saves edited first name, last name, phone and mobile
 * back. loadUser fills every field and keeps the ITUser in mUser. saveUser validates with
 * checkFields, copies the trimmed values onto mUser and sends the update, finishing the activity
 * on success. While the update is pending, mLoading hides the done action, and
 * invalidateOptionsMenu makes onCreateOptionsMenu re-run. The username and email fields are filled
 * but never copied back.
 */
package eu.dalbetix.sdk.internal.ui.activity;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import eu.dalbetix.sdk.api.ITApiCallback;
import eu.dalbetix.sdk.api.ITApiError;
import eu.dalbetix.sdk.api.ITUserApi;
import eu.dalbetix.sdk.internal.R;
import eu.dalbetix.sdk.model.ITUser;

/**
 * Displays the current user profile info and allows to edit it
 */
public class ITPUserProfileActivity extends AppCompatActivity {

	private TextInputLayout mFirstNameInputLayout;
	private TextInputLayout mLastNameInputLayout;
	private TextInputLayout mPhoneInputLayout;
	private TextInputLayout mMobileInputLayout;

	private EditText mUsernameEditText;
	private EditText mFirstNameEditText;
	private EditText mLastNameEditText;
	private EditText mEmailEditText;
	private EditText mPhoneEditText;
	private EditText mMobileEditText;

	private View mRootView;
	private ProgressBar mToolbarProgress;

	/**
	 * True from sending an update until it fails. A successful update finishes the activity
	 * instead of resetting this flag.
	 */
	private boolean mLoading;

	private ITUserApi mUserApi;
	/**
	 * Null until a user fetch succeeds. saveUser fetches the user itself when this is still null.
	 */
	private ITUser mUser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.itp_activity_user_profile);

		mUserApi = new ITUserApi(this);

		// Setup the toolbar
		setSupportActionBar(findViewById(R.id.toolbar));
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		setTitle(R.string.user_profile);

		mRootView = findViewById(R.id.layout_root);
		mToolbarProgress = findViewById(R.id.progress_toolbar);

		// View references
		mFirstNameInputLayout = findViewById(R.id.itp_user_profile_input_firstname);
		mLastNameInputLayout = findViewById(R.id.itp_user_profile_input_lastname);
		mPhoneInputLayout = findViewById(R.id.itp_user_profile_input_phone);
		mMobileInputLayout = findViewById(R.id.itp_user_profile_input_mobile);

		mUsernameEditText = findViewById(R.id.itp_user_profile_edit_username);
		mFirstNameEditText = findViewById(R.id.itp_user_profile_edit_firstname);
		mLastNameEditText = findViewById(R.id.itp_user_profile_edit_lastname);
		mEmailEditText = findViewById(R.id.itp_user_profile_edit_email);
		mPhoneEditText = findViewById(R.id.itp_user_profile_edit_phone);
		mMobileEditText = findViewById(R.id.itp_user_profile_edit_mobile);

		loadUser();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.itp_form, menu);
		// Hidden while saving, so the update cannot be sent twice until the first request fails.
		menu.findItem(R.id.itp_menu_action_done).setVisible(!mLoading);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			return true;
		}
		if (item.getItemId() == R.id.itp_menu_action_done) {
			saveUser();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void loadUser() {
		mUserApi.getCurrentUser(new ITApiCallback<ITUser>() {
			@Override
			public void onSuccess(ITUser user) {
				mUser = user;
				mUsernameEditText.setText(user.username);
				mFirstNameEditText.setText(user.firstName);
				mLastNameEditText.setText(user.lastName);
				mEmailEditText.setText(user.email);
				mPhoneEditText.setText(user.phone);
				mMobileEditText.setText(user.mobile);
			}

			// On failure the fields stay empty and mUser stays null. A later save then retries the
			// fetch.
			@Override
			public void onFailure(int httpCode, @NonNull String message, @NonNull String errorBody) {
				final String readableMessage = ITApiError.getHumanReadableMessage(ITPUserProfileActivity.this, httpCode, message);
				Snackbar.make(mRootView, readableMessage, Snackbar.LENGTH_LONG).show();
			}
		});
	}

	private void saveUser() {
		if (mUser != null) {
			final String firstName = mFirstNameEditText.getText().toString().trim();
			final String lastName = mLastNameEditText.getText().toString().trim();
			final String phone = mPhoneEditText.getText().toString().trim();
			final String mobile = mMobileEditText.getText().toString().trim();

			// On invalid input the errors are shown, nothing is sent, and the loading state is
			// untouched.
			if (checkFields(firstName, lastName, phone, mobile)) {
				mLoading = true;
				mToolbarProgress.setVisibility(View.VISIBLE);
				invalidateOptionsMenu();

				// mUser is changed before the request. After a failure it keeps these values, and
				// the next save sends the fields again anyway.
				mUser.firstName = firstName;
				mUser.lastName = lastName;
				mUser.phone = phone;
				mUser.mobile = mobile;

				mUserApi.updateCurrentUser(mUser, new ITApiCallback<ITUser>() {
					@Override
					public void onSuccess(ITUser user) {
						finish();
					}

					@Override
					public void onFailure(int httpCode, @NonNull String message, @NonNull String errorBody) {
						mLoading = false;
						mToolbarProgress.setVisibility(View.GONE);
						invalidateOptionsMenu();
						final String readableMessage = ITApiError.getHumanReadableMessage(ITPUserProfileActivity.this, httpCode, message);
						Snackbar.make(mRootView, readableMessage, Snackbar.LENGTH_LONG).show();
					}
				});
			}
		} else {
			// Fetches the user and then re-enters saveUser, which now takes the branch above. The
			// fetched values do not overwrite the form, so the user's typed text is what gets
			// saved.
			mUserApi.getCurrentUser(new ITApiCallback<ITUser>() {
				@Override
				public void onSuccess(ITUser user) {
					mUser = user;
					saveUser();
				}

				@Override
				public void onFailure(int httpCode, @NonNull String message, @NonNull String errorBody) {
					final String readableMessage = ITApiError.getHumanReadableMessage(ITPUserProfileActivity.this, httpCode, message);
					Snackbar.make(mRootView, readableMessage, Snackbar.LENGTH_LONG).show();
				}
			});
		}
	}

	private boolean checkFields(String firstName, String lastName, String phone, String mobile) {
		boolean result = true;

		// Old errors are cleared first, so a field that is now correct loses its message.
		mFirstNameInputLayout.setError(null);
		mLastNameInputLayout.setError(null);
		mPhoneInputLayout.setError(null);
		mMobileInputLayout.setError(null);

		// Every check runs without stopping early, so each bad field gets its own error. Example:
		// an empty first name and phone "abc" produce two errors and return false.
		if (TextUtils.isEmpty(firstName)) {
			mFirstNameInputLayout.setError(getText(R.string.user_firstname_required));
			result = false;
		}
		if (TextUtils.isEmpty(lastName)) {
			mLastNameInputLayout.setError(getText(R.string.user_lastname_required));
			result = false;
		}
		// Phone numbers are optional. Empty passes, and non-empty text must fully match
		// Patterns.PHONE.
		if (!TextUtils.isEmpty(phone) && !Patterns.PHONE.matcher(phone).matches()) {
			mPhoneInputLayout.setError(getText(R.string.user_phone_invalid));
			result = false;
		}
		if (!TextUtils.isEmpty(mobile) && !Patterns.PHONE.matcher(mobile).matches()) {
			mMobileInputLayout.setError(getText(R.string.user_phone_invalid));
			result = false;
		}
		return result;
	}

}
