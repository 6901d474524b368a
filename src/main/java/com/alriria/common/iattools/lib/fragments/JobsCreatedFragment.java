/*
 * Shows the user's created jobs on a pager whose three tabs are tagged all, quick and sequence,
 * and filters them by an optional date range. The full list comes from the arguments or from
 * updateJobs and is kept in jobs. The picker's callback stores the range, updates the filter label
 * and re-runs updateJobs, which gives the adapter either the full list or the subset inside the
 * range. The range and selected tab are exposed through the DateRecord getters, and a
 * JobHistoryView host is told to hide its progress after the range is cleared.
 */
package com.alriria.common.iattools.lib.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.resources2.ResourceColors;
import app.resources2.ResourceDrawables;
import app.resources2.ResourceIds;
import app.resources2.ResourceLayouts;
import app.resources2.StringIds;

import com.google.android.material.tabs.TabLayout;
import com.alriria.common.iattools.lib.JobHistoryView;
import com.alriria.common.iattools.lib.listeners.Analytics;
import com.alriria.common.iattools.lib.listeners.ScheduleListener;
import com.alriria.common.iattools.lib.model.Job;
import com.alriria.common.iattools.lib.utils.AppReviewPrompt;
import com.alriria.common.iattools.lib.utils.DateFormats;
import com.alriria.common.iattools.lib.utils.DateRecord;
import com.alriria.common.iattools.lib.utils.adapters.JobFavsPagerAdapter;

import java.util.ArrayList;
import java.util.Date;

public class JobsCreatedFragment extends Fragment implements DateRecord {

    private TabLayout tabLayout;
    private JobFavsPagerAdapter adapter;
    private ViewPager pager;

    private TextView datesText;
    private ImageView deleteDatesButton;

    /**
     * Set in onAttach only when the activity is a JobHistoryView; otherwise it stays null.
     */
    private JobHistoryView listener;

    private int initialTab = 0;

    /**
     * Both null means no filter. onScheduleChanged sets them together, with endDate at the last
     * millisecond of the chosen end day.
     */
    private Date startDate;
    private Date endDate;

    /**
     * Full, unfiltered list; the adapter may hold a filtered copy of it.
     */
    private ArrayList<Job> jobs = new ArrayList<>();


    /**
     * The list is stored under "job_list"; onCreate reads it back under the same key.
     */
    public static JobsCreatedFragment newInstance(ArrayList<Job> jobs) {
        JobsCreatedFragment f = new JobsCreatedFragment();

        Bundle b = new Bundle();
        b.putParcelableArrayList("job_list", jobs);
        f.setArguments(b);

        return f;
    }


    /**
     * Requires the three tabs that setupWithViewPager has built from the adapter; each gets a
     * custom icon view and a tag, and the tag decides which analytics event a selection logs.
     */
    private void setupTabs() {
        View view;

        // All
        view = getLayoutInflater().inflate(ResourceLayouts.customtab, null);
        view.findViewById(ResourceIds.icon).setBackgroundResource(ResourceDrawables.selector_tab_favs_all);

        TabLayout.Tab tab = tabLayout.getTabAt(0);
        tab.setTag("tab_all");
        tab.setCustomView(view);


        // Quick
        view = getLayoutInflater().inflate(ResourceLayouts.customtab, null);
        view.findViewById(ResourceIds.icon).setBackgroundResource(ResourceDrawables.selector_tab_favs_quick);

        tab = tabLayout.getTabAt(1);
        tab.setTag("tab_quick");
        tab.setCustomView(view);


        // Sequence
        view = getLayoutInflater().inflate(ResourceLayouts.customtab, null);
        view.findViewById(ResourceIds.icon).setBackgroundResource(ResourceDrawables.selector_tab_favs_sequence);

        tab = tabLayout.getTabAt(2);
        tab.setTag("tab_sequence");
        tab.setCustomView(view);


        // Selecting a tab logs the event matching its tag; reselecting or leaving a tab logs
        // nothing.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Analytics analytics = Analytics.getInstance();

                if (tab.getTag().equals("tab_all"))
                    analytics.logEvent(analytics.getTags().tags.historyCreatedJobsAllList);

                if (tab.getTag().equals("tab_quick"))
                    analytics.logEvent(analytics.getTags().tags.historyCreatedJobsSinglePassList);

                if (tab.getTag().equals("tab_sequence"))
                    analytics.logEvent(analytics.getTags().tags.historyCreatedJobsMultiPassList);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });


    }


    public void onResume() {

        super.onResume();
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

    }



    /**
     * Only nulls the range; callers must also hide the label and call updateJobs for the list to
     * change.
     */
    public void clearDateFilter(){
        startDate = null;
        endDate = null;
    }


    public ArrayList<Job> filterJobsByDate(){
        ArrayList<Job> list = new ArrayList<>();

        for(Job job : jobs){
            // Both ends are inclusive: with a range of 0 to 86399999 ms, a job created at 86399999
            // is kept and one at 86400000 is not. Both dates must be set, as Date.compareTo throws
            // on null.
            if(job.getCreateTime().compareTo(startDate)>= 0 && job.getCreateTime().compareTo(endDate) <= 0){
                list.add(job);
            }
        }


        Log.w("JobsCreatedFragment", "filterJobsByDate:  size" + list.size());
        return list;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        pager = (ViewPager) view.findViewById(ResourceIds.view_pager);

        // The adapter first gets the unfiltered list even if a range is already set; later
        // updateJobs calls apply the filter.
        adapter = new JobFavsPagerAdapter(getActivity().getApplicationContext(), getChildFragmentManager());
        adapter.setJobs(jobs);
        pager.setAdapter(adapter);

        // With the three tabs' pages and a limit of 3, every page stays alive while the pager is
        // shown.
        pager.setOffscreenPageLimit(3);

        tabLayout = (TabLayout) view.findViewById(ResourceIds.tab_layout);
        // Builds the tabs from the adapter's pages, so setupTabs must run after this because it
        // fetches tabs by index. The false turns off refreshing the tabs when the adapter changes.
        tabLayout.setupWithViewPager(pager, false);
        tabLayout.setSelectedTabIndicatorHeight(0);
        setupTabs();

        pager.setCurrentItem(initialTab);

        datesText = (TextView) view.findViewById(ResourceIds.tv_dates);
        datesText.setOnClickListener(v -> openDatePicker());


        deleteDatesButton = (ImageView) view.findViewById(ResourceIds.iv_delete_dates);
        // Order matters: the dates are cleared before updateJobs, so it hands the adapter the full
        // list rather than a filtered one.
        deleteDatesButton.setOnClickListener(v -> {
            clearDateFilter();
            hideDateFilter();
            updateJobs(jobs);
            listener.hideProgress();

        });

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageSelected(int pos) {
                // Every page change is reported to the review prompt as an applied filter.
                AppReviewPrompt.getInstance().onFilterApplied(getParentFragmentManager());
            }

            public void onPageScrolled(int i, float v, int i1) {

            }

            public void onPageScrollStateChanged(int i) {
            }
        });
    }



    /**
     * Needs both dates set; it is called only after onScheduleChanged has stored them.
     */
    public void showDateFilter() {
        deleteDatesButton.setVisibility(View.VISIBLE);
        datesText.setSelected(true);
        datesText.setTextColor(getResources().getColor(ResourceColors.color_white));

        // 86399999 is the span onScheduleChanged sets for a single day: 24 * 3600 * 1000 - 1. Such a
        // range shows one date; any other span shows "start – end".
        if ((endDate.getTime() - startDate.getTime()) == 86399999) {
            datesText.setText(DateFormats.formatDate(startDate));
        } else {
            datesText.setText(getResources().getString(StringIds.placeholder_activity_favs_dates,
                    DateFormats.formatDate(startDate), DateFormats.formatDate(endDate)));
        }


    }

    /**
     * Restores the unfiltered label and colour and hides the clear button; the dates themselves
     * are left to clearDateFilter.
     */
    public void hideDateFilter() {
        deleteDatesButton.setVisibility(View.GONE);
        datesText.setTextColor(getResources().getColor(ResourceColors.dialog_button_color));
        datesText.setText(StringIds.filter_by_date);
        datesText.setSelected(false);
    }


    public void openDatePicker() {

        Analytics analytics = Analytics.getInstance();
        analytics.logEvent(analytics.getTags().tags.historyCreatedJobsFilterbyDate);


        // A fragment already under the tag is dismissed first. One of another type fails the
        // cast and is skipped.
        Fragment prev = getParentFragmentManager().findFragmentByTag("date_picker_fragment");
        if (prev != null) {
            try{
                DateRangeDialogFragment dialog = (DateRangeDialogFragment) prev;
                dialog.dismissAllowingStateLoss();
            }catch (Exception ignored){
            }
        }


        DateRangeDialogFragment picker = new DateRangeDialogFragment();
        picker.setCallback(new ScheduleListener() {
            @Override
            public void onScheduleDeleted(DateRangeDialogFragment frag) {
                picker.dismiss();
                Analytics analytics = Analytics.getInstance();
                analytics.logEvent(analytics.getTags().tags.filterbyDateCreatedJobsCancel);
            }

            @Override
            public void onScheduleChanged(Date start, Date end, DateRangeDialogFragment frag) {
                Analytics analytics = Analytics.getInstance();
                analytics.logEvent(analytics.getTags().tags.filterbyDateCreatedJobsOk);

                startDate = start;

                // A missing end means a single-day pick. endDate becomes the end day plus 86399999
                // ms, so a start at midnight t with no end gives t to t + 86399999, the span that
                // showDateFilter shows as one date.
                if (end == null)
                    end = start;

                // A new Date is built so the picker's end object is not changed.
                endDate = new Date();
                endDate.setTime(end.getTime() + 24 * 3600 * 1000 -1);

                frag.dismiss();
                showDateFilter();

                // Re-filters the full list against the new range.
                updateJobs(jobs);
            }
        });
        // The tag lets the next call find and dismiss this dialog.
        picker.show(getParentFragmentManager(), "date_picker_fragment");
    }


    /**
     * Must run after onViewCreated has created the adapter. jobList becomes the new full list, and the
     * current date range is applied to it. A null list works only while no range is set, because
     * filtering iterates it.
     */
    public void updateJobs(ArrayList<Job> jobList) {


        // The field is replaced first because filterJobsByDate reads it rather than the argument.
        this.jobs = jobList;
        if(jobList == null || jobList.size() == 0){
            Log.w("HISTORY", " JobsCreateFragment jobList: joblist is empty");
        }else{
            Log.w("HISTORY", "JobsCreateFragment updateJobs: " + jobs.size());
        }

        // filter by date only when both dates are set
        if(startDate == null || endDate == null){
            adapter.setJobs(jobs);
        }else{
            Log.w("JobsCreated", "updateJobs: filtering jobs");
            adapter.setJobs(filterJobsByDate());
        }
        adapter.notifyDataSetChanged();
    }



    @Override
    public Date getStartDate() {
        return startDate;
    }

    @Override
    public int getCount() {
        // Reports the selected tab position, which TabLayout gives as -1 when no tab is selected.
        return tabLayout.getSelectedTabPosition();
    }

    @Override
    public Date getEndDate() {
        return endDate;
    }

    @Override
    public int getIndex() {
        return 1;
    }





    public void onAttach(Context context) {
        super.onAttach(context);

        if (getActivity() instanceof JobHistoryView)
            listener = (JobHistoryView) getActivity();
    }


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // A missing key leaves jobs null, and onViewCreated then hands null to the adapter.
            jobs = getArguments().getParcelableArrayList("job_list");
        }
    }


    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(ResourceLayouts.fragment_jobs_created, container, false);

        return view;
    }


}
