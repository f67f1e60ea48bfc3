package eu.dalbetix.sdk.internal.ui.activity;

import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import eu.dalbetix.sdk.internal.R;

import java.util.Calendar;

/**
 * Activity that shows informations about the application.
 */
public class ITPAboutActivity extends AppCompatActivity {

    private ImageView mIconImageView;
    private TextView mTitleTextView;
    private TextView mVersionTextView;
    private TextView mCopyrightTextView;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.itp_activity_about);

        mIconImageView = findViewById(R.id.about_image_icon);
        mTitleTextView = findViewById(R.id.about_text_title);
        mVersionTextView = findViewById(R.id.about_text_version);
        mCopyrightTextView = findViewById(R.id.about_text_copyright);

        setupUi();
    }

    private void setupUi() {
        Drawable appIconDrawable = getPackageManager().getApplicationIcon(getApplicationInfo());
        String appName = getString(getApplicationInfo().labelRes);
        String appVersion = null;
        // If the package lookup fails, appVersion stays null and the version view keeps whatever
        // text the layout gives it.
        try {
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // no op
        }

        mIconImageView.setImageDrawable(appIconDrawable);
        mTitleTextView.setText(appName);
        // A null or empty version name leaves the version line unset instead of showing a template
        // with a blank version.
        if (!TextUtils.isEmpty(appVersion))
            mVersionTextView.setText(getString(R.string.about_version, appVersion));
        // The year is read from the device's default calendar each time the screen is created, so
        // it follows the device clock.
        mCopyrightTextView.setText(getString(R.string.about_copyright, Calendar.getInstance()
                .get(Calendar.YEAR)));
    }

}
