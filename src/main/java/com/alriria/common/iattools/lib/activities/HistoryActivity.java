/*
 * Shows a tool's history in a two-page pager, with event records on page 0 and jobs created on
 * page 1. On every onResume the JobHistoryController reloads data, and each JobHistoryView
 * callback here hands the newest list to HistoryPagerAdapter, which caches it and forwards it to
 * the fragment if one exists. The report button reads the visible page's filters through
 * DateRecord and passes them to BaseReportActivity. Tapping a job opens a popup that either asks
 * the controller to restart it or opens BaseFormActivity to edit it. Back navigation always goes
 * through the review prompt, which decides when the activity finishes.
 */
package com.alriria.common.iattools.lib.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.resources2.ResourceIds;
import app.resources2.ResourceLayouts;
import app.resources2.StringIds;

import com.google.android.material.tabs.TabLayout;
import com.alriria.common.iattools.lib.JobHistoryController;
import com.alriria.common.iattools.lib.JobHistoryView;
import com.alriria.common.iattools.lib.database.SmartConnectDB;
import com.alriria.common.iattools.lib.database.entity.JobRecord;
import com.alriria.common.iattools.lib.fragments.EventsHistoryFragment;
import com.alriria.common.iattools.lib.fragments.JobsCreatedFragment;
import com.alriria.common.iattools.lib.fragments.JobsFragment;
import com.alriria.common.iattools.lib.fragments.ReportFilterFragment;
import com.alriria.common.iattools.lib.listeners.Analytics;
import com.alriria.common.iattools.lib.listeners.ItemViewListener;
import com.alriria.common.iattools.lib.listeners.JobClickListener;
import com.alriria.common.iattools.lib.model.Job;
import com.alriria.common.iattools.lib.model.TighteningRecord;
import com.alriria.common.iattools.lib.utils.AppReviewPrompt;
import com.alriria.common.iattools.lib.utils.DateRecord;
import com.alriria.common.iattools.lib.utils.adapters.ContextualMenuAdapter;
import com.alriria.common.iattools.lib.utils.customviews.ContextMenuPopup;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HistoryActivity extends AppCompatActivity implements
        JobHistoryView, JobsFragment.JobsFragmentHost, JobClickListener, ItemViewListener {
    private ViewPager viewPager;
    private Button createReportButton;
    private TabLayout tabLayout;
    private HistoryPagerAdapter pagerAdapter;

    /**
     * Created in onCreate with this activity as its view, before onResume first calls loadJobs and
     * loadEvents on it.
     */
    private JobHistoryController jobManager;

    /**
     * Holds the last job list received; showJobs and hideProgress replace it rather than change
     * it.
     */
    private ArrayList<Job> jobs = new ArrayList<>();
    private List<JobRecord> events = new ArrayList<>();

    /**
     * Read from the "tool_id" extra, it is -1 when that extra is missing and stays 0 when there is
     * no intent. It is passed to the controller for summaries and restarts.
     */
    private long toolId;

    /**
     * Page opened first; 0 selects the events page.
     */
    private int defaultTab = 0;

    private int initialTab = defaultTab;

    /**
     * Keeps the last lists it was given, so a fragment created later by getItem() starts with current
     * data. Fragments that already exist get updates pushed straight to them.
     */
    private static class HistoryPagerAdapter extends FragmentPagerAdapter {
        /**
         * Fragments currently backing pages 0 and 1, captured in getItem() or instantiateItem();
         * each stays null until the pager creates that page.
         */
        private JobsCreatedFragment jobsFragment;
        private EventsHistoryFragment eventsFragment;
        private ArrayList<Job> jobList;
        private List<JobRecord> eventList;

        /**
         * Both cached lists start null, so a fragment built before the first setEvents or setJobs
         * call receives null through newInstance.
         */
        public HistoryPagerAdapter(Context context, FragmentManager fm, List<Job> jobList) {
            super(fm);
        }

        /**
         * Two pages. This count must match the cases in getItem() and getFragment() and the two tabs set
         * up in setupTabs().
         */
        @Override
        public int getCount() {
            return 2;
        }

        /**
         * FragmentPagerAdapter calls this only when no fragment exists yet for the position, and
         * the new fragment is recorded so later set calls reach it. Positions other than 0 and 1
         * return null.
         */
        @Override
        public Fragment getItem(int position) {
            Fragment item = null;

            switch (position) {
                case 0:
                    item = eventsFragment = EventsHistoryFragment.newInstance(eventList);
                    break;
                case 1:
                    item = jobsFragment = JobsCreatedFragment.newInstance(jobList);
                    break;
            }

            return item;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Also reached for fragments the pager restores without calling getItem().
            Object item = super.instantiateItem(container, position);

            // The instanceof checks guard the casts, because a restored page is whatever fragment
            // the manager kept for that position.
            if (position == 0 && item instanceof EventsHistoryFragment) {
                eventsFragment = (EventsHistoryFragment) item;
            } else if (position == 1 && item instanceof JobsCreatedFragment) {
                jobsFragment = (JobsCreatedFragment) item;
            }

            return item;
        }

        /**
         * Returns null until getItem() has built the fragment for that position, and for any other
         * position.
         */
        public DateRecord getFragment(int position) {
            // Both fragment types are returned as DateRecord, which is how the report button reads
            // their type and date filters.
            switch (position) {
                case 0:
                    return eventsFragment;
                case 1:
                    return jobsFragment;
                default:
                    return null;
            }
        }

        /**
         * Stored even when the fragment does not exist yet, so getItem() can pass it on when the
         * fragment is created.
         */
        public void setEvents(List<JobRecord> events) {
            this.eventList = events;

            if (eventsFragment != null) {
                eventsFragment.updateEvents(events);
            }
        }

        /**
         * Follows the same caching rule as setEvents. jobs must not be null, because its size is
         * logged first.
         */
        public void setJobs(ArrayList<Job> jobs) {
            Log.w("HistoryViewPagerAdapter", "updateEvents: " + jobs.size());

            this.jobList = jobs;

            if (jobsFragment != null) {
                jobsFragment.updateJobs(jobs);
            }
        }
    }

    @Override
    public Context getContext() {
        return this.getApplicationContext();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceLayouts.activity_history);

        setupToolbar();

        viewPager = (ViewPager) findViewById(ResourceIds.view_pager);
        createReportButton = findViewById(ResourceIds.btn_create_report);

        initialTab = defaultTab;

        Intent intent = getIntent();
        if (intent != null) {
            toolId = intent.getLongExtra("tool_id", -1);
        }

        tabLayout = (TabLayout) findViewById(ResourceIds.tab_layout);
        // Wired again after setAdapter below; that later call builds the tabs from the adapter's
        // two pages.
        tabLayout.setupWithViewPager(viewPager);

        SmartConnectDB database = SmartConnectDB.getInstance(this);
        jobManager = new JobHistoryController(database, this);
        pagerAdapter = new HistoryPagerAdapter(this.getApplicationContext(), this.getSupportFragmentManager(), jobs);

        viewPager.setAdapter(pagerAdapter);
        // Selects page initialTab, which is 0 by default, the events page.
        viewPager.setCurrentItem(initialTab);
        tabLayout.setupWithViewPager(viewPager);

        setupReportButton();

        // Must run after the adapter is attached, because getTabAt(0) and getTabAt(1) exist only
        // once tabs are built from its two pages.
        setupTabs();
    }

    private void setupReportButton() {
        createReportButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(HistoryActivity.this, BaseReportActivity.class);

                int tabPosition = tabLayout.getSelectedTabPosition();
                // Tab position equals adapter position, so 0 gives the events fragment and 1 the
                // jobs fragment. The result is null if that page hasn't been built yet.
                DateRecord fragment = pagerAdapter.getFragment(tabPosition);

                // Without a fragment the report screen still opens, but with no filter extras and
                // no analytics event.
                if (fragment != null) {
                    int reportType = fragment.getIndex();
                    int jobType = fragment.getCount();

                    Date startDate = fragment.getStartDate();
                    Date endDate = fragment.getEndDate();

                    intent.putExtra(ReportFilterFragment.reportTypeKey, reportType);
                    intent.putExtra(ReportFilterFragment.jobTypeKey, jobType);
                    intent.putExtra(ReportFilterFragment.startDateKey, startDate);
                    intent.putExtra(ReportFilterFragment.endDateKey, endDate);

                    Analytics tracker = Analytics.getInstance();

                    // A report index of 0 is logged as an events report, and any other index as a
                    // created-jobs report.
                    if (reportType == 0) {
                        tracker.logEvent(tracker.getTags().tags.historyEventsCreateReport);
                    } else {
                        tracker.logEvent(tracker.getTags().tags.historyCreatedJobsCreateReport);
                    }
                }

                startActivity(intent);
            }
        });
    }

    private void openEditJob(Job job){
        // Fetches the tool summary for toolId so the form receives the tool alongside the job,
        // opened in "edit" mode at task group 0.
        TighteningRecord iatTool = jobManager.getJobSummary(toolId);

        Intent intent = new Intent(this, BaseFormActivity.class);

        intent.putExtra("job_type", job.getType());
        intent.putExtra("job", job);
        intent.putExtra("job_id", job.getSerial());
        intent.putExtra("from_favorites", true);

        intent.putExtra("tool", iatTool);
        intent.putExtra("action_sequence", "edit");

        intent.putExtra("task_group_index", 0);

        // Request code 1020 is matched in onActivityResult, which finishes this activity whatever
        // the result code.
        startActivityForResult(intent, 1020);
    }

    private void setupTabs() {
        // Tab 0 must be events and tab 1 jobs created, matching the adapter positions in getItem().
        View view = getLayoutInflater().inflate(ResourceLayouts.text_tab, null);
        TextView tab = view.findViewById(ResourceIds.tv_tab);
        tab.setText(StringIds.events);

        // getTabAt returns null when fewer tabs exist, so this relies on getCount() returning 2.
        TabLayout.Tab tab0 = tabLayout.getTabAt(0);
        tab0.setTag("tab_events");
        tab0.setCustomView(view);

        view = getLayoutInflater().inflate(ResourceLayouts.text_tab, null);
        tab = view.findViewById(ResourceIds.tv_tab);
        tab.setText(StringIds.jobs_created);

        TabLayout.Tab tab1 = tabLayout.getTabAt(1);
        tab1.setTag("tab_jobs_created");
        tab1.setCustomView(view);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloads both lists on every resume, so returning from another screen refreshes them.
        // Data reaches the pager only through the view callbacks below, each of which calls an
        // adapter setter.
        jobManager.loadJobs();
        jobManager.loadEvents();
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(ResourceIds.toolbar);

        View backButton = toolbar.findViewById(ResourceIds.click_area);
        // The toolbar's back area goes through confirmExit, the same path as the system back
        // button.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmExit();
            }
        });

        TextView title = toolbar.findViewById(ResourceIds.tv_title);
        title.setText(StringIds.history);
    }

    @Override
    public void showEvents(List<JobRecord> events) {
        pagerAdapter.setEvents(events);
    }

    public void confirmExit() {
        // finish is handed to AppReviewPrompt as a Runnable, so the prompt decides whether and
        // when the activity closes.
        Runnable runnable = this::finish;

        AppReviewPrompt.getInstance().onExitHistory(getSupportFragmentManager(), runnable);
    }

    @Override
    public void hideProgress() {
        jobs = jobManager.getJobs();

        pagerAdapter.setJobs(jobs);
    }

    @Override
    public void onItemClick(JobRecord job, View v) {
    }

    @Override
    public void onJobClick(Job job, View view) {
        Analytics tracker = Analytics.getInstance();
        tracker.logEvent(tracker.getTags().tags.historyCreatedJobsOptions);

        // The keys "start_job" and "edit" are the strings matched in onItemSelected below; the
        // visible labels come from string resources.
        ArrayList<ContextualMenuAdapter.ContextualMenuItem> menuItems = new ArrayList<>();
        menuItems.add(new ContextualMenuAdapter.ContextualMenuItem("start_job", getString(StringIds.start_job)));
        menuItems.add(new ContextualMenuAdapter.ContextualMenuItem("edit", getString(StringIds.edit)));

        ContextMenuPopup popup = new ContextMenuPopup(this);

        popup.setItems(menuItems);
        popup.refreshItems();

        popup.setItemClickListener(new ContextualMenuAdapter.MenuItemClickListener() {
            @Override
            public void onItemSelected(String selection) {
                // The popup is dismissed before the selection is handled, for every choice.
                popup.dismiss();

                if("delete".equals(selection)) {
                    // NOOP
                }

                else if ("edit".equals(selection)) {
                    openEditJob(job);

                    tracker.logEvent(tracker.getTags().tags.historyCreatedJobsOptionsEdit);
                }

                else if ("start_job".equals(selection)) {
                    // Identifies the job by its serial together with the current toolId.
                    jobManager.markJobForRestart(toolId, job.getSerial());

                    tracker.logEvent(tracker.getTags().tags.historyCreatedJobsOptionsStart);
                }
            }
        });

        // A negative y offset equal to the view's height lifts the popup up to the tapped row's
        // top edge; for a 120 px row it moves up 120 px from the default below-anchor position.
        popup.showAsDropDown(view, 0, view.getHeight() * -1);
    }

    @Override
    public void onJobUpdated() {
        finish();
    }

    @Override
    public void showJobs(ArrayList<Job> jobs) {
        // The field and the pager get the same list, which also serves as the source for
        // hideProgress-style refreshes.
        this.jobs = jobs;
        Log.w("HistoryActivity", "onJobsFound: " + jobs.size());

        pagerAdapter.setJobs(this.jobs);
    }

    @Override
    public void showError() {
        events = jobManager.getEvents();
        pagerAdapter.setEvents(events);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1020) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        confirmExit();
    }
}
