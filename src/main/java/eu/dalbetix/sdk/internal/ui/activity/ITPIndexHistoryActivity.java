/*
 * Hosts the index history fragment for a part under a toolbar whose title and subtitle come from
 * intent extras. onCreate sets the layout, configures the toolbar, and then adds the fragment only
 * on a fresh start. The part ID and offline flag are read from the intent and passed to the
 * fragment's factory.
 */
package eu.dalbetix.sdk.internal.ui.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;

import eu.dalbetix.sdk.internal.R;
import eu.dalbetix.sdk.internal.ui.fragment.ITPIndexHistoryFragment;

/**
 * Activity for the index history of a part.
 */

public class ITPIndexHistoryActivity extends AppCompatActivity {

    /**
     * The extra key used to pass the ID of the part.
     */
    public static final String EXTRA_PART_ID = "EXTRA_PART_ID";

    /**
     * Optional toolbar texts. A missing or empty title falls back to the default index history
     * string, and a missing or empty subtitle is not shown.
     */
    public static final String EXTRA_TITLE = "EXTRA_TITLE";
    public static final String EXTRA_SUBTITLE = "EXTRA_SUBTITLE";

    /**
     * When this extra is absent, offline is not allowed.
     */
    public static final String EXTRA_ALLOW_OFFLINE = "EXTRA_ALLOW_OFFLINE";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.itp_activity_index_history);
        setupToolbar();

        // Adding the fragment again after recreation would put a second copy into the container.
        if (savedInstanceState == null) {
            setupFragment();
        } // else the fragment is restored by the fragment manager.
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // If there is no support action bar, all title and up-button setup is skipped.
        if (actionBar != null) {
            String title = getIntent().getStringExtra(EXTRA_TITLE);
            String subtitle = getIntent().getStringExtra(EXTRA_SUBTITLE);
            if (TextUtils.isEmpty(title)) {
                actionBar.setTitle(R.string.index_history);
            } else {
                actionBar.setTitle(title);
            }
            if (!TextUtils.isEmpty(subtitle)) {
                actionBar.setSubtitle(subtitle);
            }
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    private void setupFragment() {
        // A missing part ID extra reaches the fragment as null.
        String partId = getIntent().getStringExtra(EXTRA_PART_ID);
        boolean allowOffline = getIntent().getBooleanExtra(EXTRA_ALLOW_OFFLINE, false);
        ITPIndexHistoryFragment fragment = ITPIndexHistoryFragment.newInstance(partId,
                allowOffline);

        // commit schedules the transaction, so the fragment is attached after onCreate returns
        // rather than immediately.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.itp_layout_index_history, fragment).commit();
    }

}
