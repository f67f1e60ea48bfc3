/*
 * Shows one task on two swipeable tabs, info and steps, built from the task, label and device type
 * in the launch intent. TaskPagerAdapter creates the fragment and title for each position, and the
 * tab layout and view pager are linked both ways so that tapping a tab moves the pager and swiping
 * updates the tab. The Up button behaves like Back.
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
import eu.dalbetix.app.devices.ui.fragment.TaskInfoFragment;
import eu.dalbetix.app.devices.ui.fragment.TaskStepsFragment;
import eu.dalbetix.sdk.model.ITDeviceType;
import eu.dalbetix.sdk.model.ITTask;

public class TaskActivity extends AppCompatActivity {

    public static final String EXTRA_TASK = "EXTRA_TASK";
    public static final String EXTRA_TASK_LABEL = "EXTRA_TASK_LABEL";
    public static final String EXTRA_DEVICE_TYPE = "EXTRA_DEVICE_TYPE";

    private static final int TAB_INFO = 0;
    private static final int TAB_STEPS = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.itp_activity_tabs);

        // The task must be present whenever the device type extra is missing, because the subtitle
        // then falls back to task.data.deviceType.
        final ITTask task = getIntent().getParcelableExtra(EXTRA_TASK);
        String taskLabel = getIntent().getStringExtra(EXTRA_TASK_LABEL);
        ITDeviceType deviceType = getIntent().getParcelableExtra(EXTRA_DEVICE_TYPE);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (null != actionBar) {
            actionBar.setTitle(taskLabel);
            // Uses the device type's label when one was passed, otherwise the raw device type from
            // the task data.
            actionBar.setSubtitle(null != deviceType ? deviceType.getLabel() : task.data.deviceType);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        final ViewPager viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(new TaskPagerAdapter(this, getSupportFragmentManager(), task, deviceType));

        final TabLayout tabLayout = findViewById(R.id.layout_tab);
        tabLayout.setupWithViewPager(viewPager);
        // This listener replaces the one set up by setupWithViewPager, so it moves the pager
        // itself when a tab is tapped.
        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            public void onTabUnselected(TabLayout.Tab tab) {
            }

            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        // Keeps the selected tab and indicator in step when the user swipes between pages.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Static, so it holds no reference to the activity other than the context passed in for
     * titles.
     */
    private static class TaskPagerAdapter extends FragmentPagerAdapter {

        private Context mContext;
        private ITTask mTask;
        private ITDeviceType mDeviceType;

        public TaskPagerAdapter(Context context, FragmentManager fm, ITTask task, ITDeviceType deviceType) {
            super(fm);

            mContext = context;
            mTask = task;
            mDeviceType = deviceType;
        }

        @Override
        public int getCount() {
            // Must match the TAB_INFO and TAB_STEPS positions; getItem throws for any other
            // position.
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;

            switch (position) {
                case TAB_INFO:
                    fragment = TaskInfoFragment.newInstance(mTask);
                    break;

                case TAB_STEPS:
                    fragment = TaskStepsFragment.newInstance(mTask, mDeviceType);
                    break;

                default:
                    // The pager only asks for positions below getCount, so reaching this means the
                    // count and the cases disagree.
                    throw new IllegalArgumentException("There are only " + getCount() + " tabs");
            }

            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title;

            switch (position) {
                case TAB_INFO:
                    title = mContext.getString(R.string.task_tab_info);
                    break;
                case TAB_STEPS:
                    title = mContext.getString(R.string.task_tab_steps);
                    break;
                // Unknown positions get an empty title instead of an exception.
                default:
                    title = "";
            }

            return title;
        }
    }
}
