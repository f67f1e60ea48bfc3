/*
 * Shows one device in three swipeable tabs: info, linked devices and events. onCreate reads the
 * device from the intent, sets the toolbar title and subtitle from it and hands it to
 * DevicePagerAdapter, which creates one fragment per tab position. The tab bar and the pager are
 * wired both ways, so tapping a tab moves the pager and swiping the pager selects the tab.
 */
package eu.dalbetix.app.devices.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import eu.dalbetix.app.devices.R;
import eu.dalbetix.app.devices.data.model.Device;
import eu.dalbetix.app.devices.ui.fragment.DeviceEventsFragment;
import eu.dalbetix.app.devices.ui.fragment.DeviceInfoFragment;
import eu.dalbetix.app.devices.ui.fragment.DevicesLinkedFragment;

public class DeviceActivity extends AppCompatActivity {

    /**
     * Parcelable Device extra; required, since onCreate reads its fields without a null check.
     */
    public static final String EXTRA_DEVICE = "EXTRA_DEVICE";

    /**
     * Tab positions; they must run from 0 to getCount() - 1 and match the cases in both getItem
     * and getPageTitle.
     */
    private static final int TAB_INFO = 0;
    private static final int TAB_LINKED_DEVICES = 1;
    private static final int TAB_EVENTS = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.itp_activity_tabs);

        final Device device = getIntent().getParcelableExtra(EXTRA_DEVICE);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            // Without a resolved type, the title falls back to the raw type name and the subtitle
            // to the full id; with one, they show its label and the id shortened by its pattern.
            actionBar.setTitle(device.type != null ? device.type.getLabel() : device.typeName);
            actionBar.setSubtitle(device.type != null ? device.type.idPattern.getShortId(device.id) : device.id);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        final ViewPager viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(new DevicePagerAdapter(this, getSupportFragmentManager(), device));

        TabLayout tabLayout = findViewById(R.id.layout_tab);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Moves the pager when a tab is picked; the page change listener added below
                // handles the opposite direction.
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}

            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Keeps the context only to look up tab titles and passes the same device to every tab
     * fragment.
     */
    private static class DevicePagerAdapter extends FragmentPagerAdapter {

        private Context mContext;
        private Device mDevice;

        public DevicePagerAdapter(Context context, FragmentManager fm, Device device) {
            super(fm);
            mContext = context;
            mDevice = device;
        }

        @Override
        public int getCount() {
            // Fixed to the three tab constants; changing it needs matching cases in getItem and
            // getPageTitle.
            return 3;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            switch (position) {
                case TAB_INFO:
                    fragment = DeviceInfoFragment.newInstance(mDevice);
                    break;
                case TAB_LINKED_DEVICES:
                    fragment = DevicesLinkedFragment.newInstance(mDevice);
                    break;
                case TAB_EVENTS:
                    fragment = DeviceEventsFragment.newInstance(mDevice);
                    break;
                default:
                    throw new IllegalArgumentException("There are only " + getCount() + " tabs");
            }
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title;
            switch (position) {
                case TAB_INFO:
                    title = mContext.getString(R.string.device_tab_info);
                    break;
                case TAB_LINKED_DEVICES:
                    title = mContext.getString(R.string.device_tab_linked_devices);
                    break;
                case TAB_EVENTS:
                    title = mContext.getString(R.string.device_tab_events);
                    break;
                default:
                    title = "";
                    break;
            }
            return title;
        }
    }
}
