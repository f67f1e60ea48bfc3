/*
 * Adds the app logo to the SDK login screen and, once authentication succeeds, opens MainActivity,
 * closes itself and starts loading tags from the server into local storage.
 */
package eu.dalbetix.app.devices.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;

import eu.dalbetix.app.devices.R;
import eu.dalbetix.sdk.internal.model.ITPTags;
import eu.dalbetix.sdk.internal.ui.activity.ITPAuthActivity;

public class AuthActivity extends ITPAuthActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLogoDrawable(ContextCompat.getDrawable(this, R.drawable.logo));
    }

    @Override
    protected void onAuthenticationSuccess() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
        // finish() only schedules closing, so this activity is still a usable context here.
        ITPTags.loadFromServerAndSaveToLocalStorage(this);
    }
}
