/*
 * Shows the current user's notification subscriptions, one row per category, and lets the user
 * switch email and push delivery on or off. onCreate builds the views and adapter, then picks the
 * categories from the intent extra, or all Category values when the extra is absent.
 * loadSubscriptions fetches the current user first and the subscriptions second, so mUser is set
 * before any row from that fetch is shown. Row toggles reach the listener methods here. The detail
 * dialog reports back through onSubscriptionChanged, which forwards only the channels that
 * changed. Each handler edits the subscription locally, starts the API call without a callback,
 * and refreshes that row.
 */
package eu.dalbetix.sdk.internal.ui.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;

import com.google.android.gms.iid.InstanceID;

import eu.dalbetix.sdk.api.ITApiCallback;
import eu.dalbetix.sdk.api.ITApiError;
import eu.dalbetix.sdk.api.ITNotificationApi;
import eu.dalbetix.sdk.api.ITUserApi;
import eu.dalbetix.sdk.internal.R;
import eu.dalbetix.sdk.internal.model.ITPSubscription;
import eu.dalbetix.sdk.internal.ui.adapter.ITPSubscriptionAdapter;
import eu.dalbetix.sdk.internal.util.ITPGcmHelper;
import eu.dalbetix.sdk.model.ITSubscription;
import eu.dalbetix.sdk.model.ITUser;

import java.util.ArrayList;
import java.util.List;

public class ITPNotificationCenterActivity extends AppCompatActivity implements
		ITPSubscriptionAdapter.OnSubscriptionChangeListener {

	/**
	 * Key for a Parcelable array of ITSubscription.Category values. When it is absent or empty,
	 * every category is loaded.
	 */
	public static final String EXTRA_CATEGORIES = "EXTRA_CATEGORIES";

	private View mEmptyView;
	private ProgressBar mProgressBar;

	private ITPSubscriptionAdapter mAdapter;

	private ITUserApi mUserApi;
	private ITNotificationApi mNotificationApi;

	/**
	 * Set by the successful user fetch in loadSubscriptions. onEmailSubscriptionChange reads its
	 * email to decide the address and whether subscribing is possible.
	 */
	private ITUser mUser;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.itp_activity_notification_center);

		mUserApi = new ITUserApi(this);
		mNotificationApi = new ITNotificationApi(this);

		// Setup the toolbar
		setSupportActionBar(findViewById(R.id.toolbar));
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		setTitle(R.string.notifications_center);

		mEmptyView = findViewById(R.id.text_empty);
		mProgressBar = findViewById(R.id.progress);

		// Create the adapter
		mAdapter = new ITPSubscriptionAdapter();
		// Routes row actions to onEmailSubscriptionChange, onPushSubscriptionChange and
		// onShowSubscription below.
		mAdapter.setListener(this);

		// Setup the recycler view
		final RecyclerView recycler = findViewById(R.id.recycler);
		recycler.setAdapter(mAdapter);
		recycler.setHasFixedSize(true);
		recycler.setLayoutManager(new LinearLayoutManager(this));

		// Use the extra list to configure the list of category to show. If the
		// extra is not specified, we just load all the categories available
		ITSubscription.Category[] categories;
		final Parcelable[] extraCategories = getIntent().getParcelableArrayExtra(EXTRA_CATEGORIES);
		if (extraCategories == null || extraCategories.length == 0) {
			categories = ITSubscription.Category.values();
		} else {
			categories = new ITSubscription.Category[extraCategories.length];
			for (int i = 0; i < extraCategories.length; i++) {
				// Each element is cast directly, so the extra must contain only Category values or
				// the cast throws ClassCastException.
				categories[i] = (ITSubscription.Category) extraCategories[i];
			}
		}

		loadSubscriptions(categories);
	}

	/**
	 * Chains two requests, current user and then subscriptions for the given categories. A failure
	 * at either step shows the same snackbar and leaves the empty text visible.
	 */
	private void loadSubscriptions(final ITSubscription.Category... categories) {
		mUserApi.getCurrentUser(new ITApiCallback<ITUser>() {
			@Override
			public void onSuccess(ITUser user) {
				mUser = user;

				// We retrieve the existing subscriptions
				mNotificationApi.get(categories, new ITApiCallback<List<ITSubscription>>() {

					@Override
					public void onSuccess(List<ITSubscription> result) {
						// The progress bar is hidden on every outcome. An empty result shows the
						// empty text and leaves the adapter without items.
						mProgressBar.setVisibility(View.INVISIBLE);
						if (result.isEmpty()) {
							mEmptyView.setVisibility(View.VISIBLE);
						} else {
							mAdapter.setItems(result);
						}
					}

					@Override
					public void onFailure(int httpCode, @NonNull String message, @NonNull String errorBody) {
						// Only the status code and message feed the readable text; errorBody is
						// not shown.
						final String readableMessage = ITApiError.getHumanReadableMessage(ITPNotificationCenterActivity.this, httpCode, message);
						Snackbar.make(mEmptyView, readableMessage, Snackbar.LENGTH_LONG).show();
						mEmptyView.setVisibility(View.VISIBLE);
						mProgressBar.setVisibility(View.INVISIBLE);
					}
				});
			}

			@Override
			public void onFailure(int httpCode, @NonNull String message, @NonNull String errorBody) {
				final String readableMessage = ITApiError.getHumanReadableMessage(ITPNotificationCenterActivity.this, httpCode, message);
				Snackbar.make(mEmptyView, readableMessage, Snackbar.LENGTH_LONG).show();
				mEmptyView.setVisibility(View.VISIBLE);
				mProgressBar.setVisibility(View.INVISIBLE);
			}
		});
	}

	/**
	 * With no email on the user, subscribing empties subscription.emails, shows the profile
	 * warning dialog and sends no request. Otherwise the user's single address becomes the
	 * subscribed one. Unsubscribing always sends the user's email. No callback is passed, so the
	 * row is updated to the requested state without waiting for the server's answer.
	 */
	@Override
	public void onEmailSubscriptionChange(final ITSubscription subscription, final boolean subscribe) {
		if (subscribe) {
			if (TextUtils.isEmpty(mUser.email)) {
				// Display the warning fragment
				subscription.emails = new String[0];
				new UpdateUserInfoDialogFragment().show(getSupportFragmentManager(), "UpdateUserInfoDialogFragment");
			} else {
				subscription.emails = new String[]{mUser.email};
				mNotificationApi.subscribeToEmailNotifications(subscription.category, mUser.email, null);
			}
		} else {
			subscription.emails = new String[0];
			mNotificationApi.unsubscribeFromEmailNotifications(subscription.category, mUser.email, null);
		}
		mAdapter.updateItem(subscription);
	}

	@Override
	public void onPushSubscriptionChange(ITSubscription subscription, boolean subscribe) {
		// The instance ID identifies this device in both directions. Unsubscribing needs only this
		// ID, while subscribing also sends the GCM token.
		final String deviceToken = InstanceID.getInstance(this).getId();

		if (subscribe) {
			final String gcmToken = ITPGcmHelper.getGcmToken(this);
			// Replaces any previous tokens with exactly one ANDROID entry pairing the device ID
			// with the GCM token.
			subscription.push = new ITSubscription.PushToken[]{new ITSubscription.PushToken(
					ITSubscription.Platform.ANDROID, deviceToken, gcmToken)};
			mNotificationApi.subscribeToGcmPushNotifications(subscription.category, deviceToken, gcmToken, null);
		} else {
			subscription.push = new ITSubscription.PushToken[0];
			mNotificationApi.unsubscribeFromGcmPushNotifications(subscription.category, deviceToken, null);
		}

		mAdapter.updateItem(subscription);
	}

	@Override
	public void onShowSubscription(ITSubscription subscription) {
		SubscriptionDialogFragment.newInstance(subscription).show(getSupportFragmentManager(), "SubscriptionDialogFragment");
	}

	/**
	 * An array that is non-null and non-empty counts as enabled. A handler runs only for a channel
	 * whose requested state differs. Example: emails holds one address, push is an empty array,
	 * and both are requested on, so only onPushSubscriptionChange(subscription, true) runs.
	 */
	private void onSubscriptionChanged(final ITSubscription subscription, final boolean enableEmailNotifications, final boolean enablePushNotifications) {
		final boolean emailNotificationsWereEnabled = subscription.emails != null && subscription.emails.length > 0;
		final boolean pushNotificationsWereEnabled = subscription.push != null && subscription.push.length > 0;

		if (emailNotificationsWereEnabled != enableEmailNotifications) {
			onEmailSubscriptionChange(subscription, enableEmailNotifications);
		}
		if (pushNotificationsWereEnabled != enablePushNotifications) {
			onPushSubscriptionChange(subscription, enablePushNotifications);
		}
	}

	/**
	 * Plain message dialog with an OK button; shown when email subscription is requested but the
	 * user has no email.
	 */
	public static class UpdateUserInfoDialogFragment extends DialogFragment {

		@NonNull
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return new AlertDialog.Builder(getContext(), R.style.IntentTheme_Dialog_Alert)
					.setMessage(R.string.user_profile_warning_email)
					.setPositiveButton(android.R.string.ok, null)
					.create();
		}

	}

	public static class SubscriptionDialogFragment extends DialogFragment {

		private static final String ARG_SUBSCRIPTION = "ARG_SUBSCRIPTION";

		/**
		 * The subscription travels as a Parcelable argument so the fragment can be rebuilt from
		 * its arguments.
		 */
		public static SubscriptionDialogFragment newInstance(ITSubscription subscription) {
			SubscriptionDialogFragment fragment = new SubscriptionDialogFragment();
			final Bundle args = new Bundle();
			args.putParcelable(ARG_SUBSCRIPTION, subscription);
			fragment.setArguments(args);
			return fragment;
		}

		@NonNull
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final ITSubscription subscription = getArguments().getParcelable(ARG_SUBSCRIPTION);

			// Generates  the content
			final List<String> items = new ArrayList<>();
			final List<Boolean> selections = new ArrayList<>();
			// index counts the rows added. A channel whose array is null gets no row and keeps
			// index -1. Example: emails non-null and push null give one row with emailIndex 0 and
			// pushIndex -1. Both non-null give 0 and 1.
			int index = 0;
			int emailIndex = -1;
			int pushIndex = -1;

			if (subscription != null) {
				if (subscription.emails != null) {
					emailIndex = index++;
					items.add(getContext().getString(R.string.notifications_type_email));
					selections.add(subscription.emails.length > 0);
				}
				if (subscription.push != null) {
					pushIndex = index++;
					items.add(getContext().getString(R.string.notifications_type_push));
					selections.add(subscription.push.length > 0);
				}
			}

			final int finalEmailIndex = emailIndex;
			final int finalPushIndex = pushIndex;
			final CharSequence[] itemArray = new CharSequence[items.size()];
			final boolean[] checkedItems = new boolean[selections.size()];
			// index equals the size of both lists, so the copy fills the arrays AlertDialog
			// expects exactly.
			for (int i = 0; i < index; i++) {
				itemArray[i] = items.get(i);
				checkedItems[i] = selections.get(i);
			}

			final CharSequence title = subscription == null ? "" : ITPSubscription.getLabel(getContext(), subscription);
			return new AlertDialog.Builder(getContext(), R.style.IntentTheme_Dialog_Alert)
					.setTitle(title)
					.setMultiChoiceItems(itemArray, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
							// The listener updates the same checkedItems array that the OK handler
							// reads, so OK sees the final ticks. Cancel simply drops them.
							checkedItems[which] = isChecked;
						}
					})
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							// A channel without a row reports false. Its array was null, so
							// onSubscriptionChanged also treats it as off and leaves it unchanged.
							// The host activity must be ITPNotificationCenterActivity for the cast
							// below.
							final boolean enableEmail = finalEmailIndex >= 0 && checkedItems[finalEmailIndex];
							final boolean enablePush = finalPushIndex >= 0 && checkedItems[finalPushIndex];
							((ITPNotificationCenterActivity) getActivity()).onSubscriptionChanged(subscription, enableEmail, enablePush);
						}
					})
					.setNegativeButton(android.R.string.cancel, null)
					.create();
		}

	}

}
