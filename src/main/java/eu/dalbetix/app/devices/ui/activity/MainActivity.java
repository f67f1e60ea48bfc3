/*
 * Builds the main screen and routes drawer selections. onCreate sets up the toolbar toggle and the
 * drawer header, puts the tasks list in the content area, then starts the update checker and the
 * GCM registration service. onNavigationItemSelected sends the two list items through showList,
 * which swaps the content fragment only when the other list type is showing. The remaining items
 * open SDK activities on top of this one.
 */
package eu.dalbetix.app.devices.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import eu.dalbetix.app.devices.App;
import eu.dalbetix.app.devices.R;
import eu.dalbetix.app.devices.service.UpdateCheckerService;
import eu.dalbetix.app.devices.ui.fragment.DevicesFragment;
import eu.dalbetix.app.devices.ui.fragment.TasksFragment;
import eu.dalbetix.sdk.internal.ui.activity.ITPAboutActivity;
import eu.dalbetix.sdk.internal.ui.activity.ITPNotificationCenterActivity;
import eu.dalbetix.sdk.internal.ui.activity.ITPUserProfileActivity;
import eu.dalbetix.sdk.internal.ui.widget.ITPNavigationDrawer;
import eu.dalbetix.sdk.internal.util.ITPGcmRegistrationIntentService;

/**
 * Main screen: the tasks or the devices list, and a drawer that also opens the SDK's user
 * profile, notification centre and about screens.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Key of the GCM sender id in the App config; when the key is absent the registration service
     * is given an empty string.
     */
    private static final String CONFIG_GCM_SENDER_ID = "gcm_sender_id";

    private DrawerLayout mDrawerLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mDrawerLayout = findViewById(R.id.layout_drawer);
        // The toggle ties the toolbar's navigation icon to the drawer, and syncState after
        // addDrawerListener matches the icon to the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar,
                R.string.main_drawer_open, R.string.main_drawer_close);
        mDrawerLayout.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.navigation);
        navigationView.setNavigationItemSelectedListener(this);
        // Index 0 is the first header view of the NavigationView, which showUserInfo fills.
        ITPNavigationDrawer.showUserInfo(navigationView.getHeaderView(0));

        // The app starts on the tasks list; a TasksFragment restored by the fragment manager is
        // kept as it is rather than replaced.
        showList(navigationView.getMenu().findItem(R.id.main_menu_tasks));

        // Both services are started on every onCreate, including each recreation after a
        // configuration change.
        startService(new Intent(this, UpdateCheckerService.class));
        startService(new Intent(this, ITPGcmRegistrationIntentService.class)
                .putExtra(ITPGcmRegistrationIntentService.EXTRA_SENDER_ID,
                        ((App) getApplication()).getConfig().getString(CONFIG_GCM_SENDER_ID, "")));
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // The drawer is closed for every item, including those that open another activity.
        mDrawerLayout.closeDrawer(GravityCompat.START);
        switch (item.getItemId()) {
            case R.id.main_menu_tasks:
            case R.id.main_menu_devices:
                showList(item);
                break;
            case R.id.main_menu_user_profile:
                startActivity(new Intent(this, ITPUserProfileActivity.class));
                break;
            case R.id.main_menu_notifications:
                // No EXTRA_CATEGORIES: every category is shown.
                startActivity(new Intent(this, ITPNotificationCenterActivity.class));
                break;
            case R.id.main_menu_about:
                startActivity(new Intent(this, ITPAboutActivity.class));
                break;
        }
        return true;
    }

    /**
     * Shows the list of the given drawer item, unless it is already shown, and titles the screen
     * after it.
     */
    private void showList(MenuItem item) {
        // Any item other than devices, including tasks, selects the tasks list.
        boolean devices = item.getItemId() == R.id.main_menu_devices;
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.layout_content);
        // A replace happens only when the content area is empty or holds the other list type; e.g.
        // DevicesFragment shown and devices chosen gives true != true, which is false, so the
        // shown list keeps its state.
        if (fragment == null || (fragment instanceof DevicesFragment) != devices) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.layout_content, devices ? new DevicesFragment() : new TasksFragment())
                    .commit();
        }
        // The check mark and title are set even when no replace happened, so they also match a
        // restored fragment.
        item.setChecked(true);
        setTitle(item.getTitle());
    }
}
