package eu.dalbetix.sdk.internal.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import eu.dalbetix.sdk.internal.R;
import eu.dalbetix.sdk.internal.util.ITPPlayStoreUtils;

/**
 * Asks the user to update the app and opens its Play Store page
 */
public class ITPUpdateActivity extends AppCompatActivity {

	/**
	 * Optional package whose store page is opened.
	 */
	public static final String EXTRA_PACKAGE_NAME = "EXTRA_PACKAGE_NAME";

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.itp_activity_update);

		final TextView titleTextView = findViewById(R.id.update_text_title);
		final Button button = findViewById(R.id.update_button);

		// The title shows the host app's name, its application label (a resource or a plain string).
		final String appName = getApplicationInfo().loadLabel(getPackageManager()).toString();
		titleTextView.setText(getString(R.string.update_new_app_title, appName));
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				launchPlayStore();
			}
		});
	}

	/**
	 * Opens the Play Store page for EXTRA_PACKAGE_NAME, or for this app's own package when the
	 * extra is missing or empty.
	 */
	private void launchPlayStore() {
		String packageName = null;
		final Intent intent = getIntent();
		if (intent != null) {
			packageName = intent.getStringExtra(EXTRA_PACKAGE_NAME);
		}
		// Fallback, in case the argument was not set
		if (TextUtils.isEmpty(packageName)) {
			packageName = getPackageName();
		}
		ITPPlayStoreUtils.launchPlayStore(this, packageName);
	}

}
