/*
 * Hosts a tabbed pager of job records with an optional date-range filter. The list arrives through
 * newInstance's arguments and is read back in onCreate. onViewCreated hands it to the pager
 * adapter, and updateEvents later replaces it and pushes either the full list or the in-range
 * subset to the adapter. Tapping the date label opens a DateRangeDialogFragment whose callback
 * sets the range, relabels the view and refilters; the clear button undoes that. startDate and
 * endDate also back the DateRecord getters, so other code can read the current range.
 */
package com.alriria.common.iattools.lib.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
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
import com.alriria.common.iattools.lib.database.entity.JobRecord;
import com.alriria.common.iattools.lib.listeners.Analytics;
import com.alriria.common.iattools.lib.listeners.ScheduleListener;
import com.alriria.common.iattools.lib.utils.AppReviewPrompt;
import com.alriria.common.iattools.lib.utils.DateFormats;
import com.alriria.common.iattools.lib.utils.DateRecord;
import com.alriria.common.iattools.lib.utils.adapters.EventFavsPagerAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Shows recorded jobs in three pager tabs and can narrow them to a picked date range. Only
 * onScheduleChanged and clearDateFilter change startDate and endDate, and they always change both
 * together.
 */
public class EventsHistoryFragment extends Fragment implements DateRecord {

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private EventFavsPagerAdapter pagerAdapter;
    private TextView dateText;
    private ImageView clearDatesButton;
    private JobHistoryView dateFilterCallback;
    private int startTab = 0;


    /**
     * Both null means no filter. When set, endDate is the last millisecond of the chosen end day,
     * as onScheduleChanged builds it.
     */
    private Date startDate, endDate;

    /**
     * Unfiltered source list. Filtering reads it and builds a separate list, so clearing the range
     * can show the full list again.
     */
    private List<JobRecord> events = new ArrayList<>();

    public static EventsHistoryFragment newInstance(List<JobRecord> eventCreated) {

        EventsHistoryFragment fragment = new EventsHistoryFragment();
        Bundle args = new Bundle();
        // Only ArrayList instances are put into the arguments; any other List implementation is
        // skipped here.
        if (eventCreated instanceof ArrayList) {
            args.putParcelableArrayList("event_list", (ArrayList<? extends Parcelable>) eventCreated);
        }
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Replaces the default tab views with inflated custom tabs and tags each one, so the selection
     * listener tells them apart by tag rather than by position. It relies on the three tabs that
     * setupWithViewPager creates from the adapter's pages, so it has to run after that call.
     */
    private void setupTabs() {

        View allTab = getLayoutInflater().inflate(ResourceLayouts.customtab, null);
        allTab.findViewById(ResourceIds.icon).setBackgroundResource(ResourceDrawables.selector_tab_favs_all);
        TabLayout.Tab tab = tabLayout.getTabAt(0);
        tab.setTag("tab_all");
        tab.setCustomView(allTab);

        View quickTab = getLayoutInflater().inflate(ResourceLayouts.customtab, null);
        quickTab.findViewById(ResourceIds.icon).setBackgroundResource(ResourceDrawables.selector_tab_favs_quick);
        tab = tabLayout.getTabAt(1);
        tab.setTag("tab_quick");
        tab.setCustomView(quickTab);

        View sequenceTab = getLayoutInflater().inflate(ResourceLayouts.customtab, null);
        sequenceTab.findViewById(ResourceIds.icon).setBackgroundResource(ResourceDrawables.selector_tab_favs_sequence);
        tab = tabLayout.getTabAt(2);
        tab.setTag("tab_sequence");
        tab.setCustomView(sequenceTab);

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Analytics analytics = Analytics.getInstance();
                // Each tag maps to one analytics event; selecting a tab only logs and does not
                // change the list shown.
                if (tab.getTag().equals("tab_all")) {
                    analytics.logEvent(analytics.getTags().tags.historyEventsAllList);
                }
                if (tab.getTag().equals("tab_quick")) {
                    analytics.logEvent(analytics.getTags().tags.historyEventsSinglePassList);
                }
                if (tab.getTag().equals("tab_sequence")) {
                    analytics.logEvent(analytics.getTags().tags.historyEventsMultiPassList);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Only resets the range. Callers must also run updateEvents and resetDateLabel to refresh the
     * pager and the label, as the clear button does.
     */
    public void clearDateFilter() {
        startDate = null;
        endDate = null;
    }


    /**
     * Keeps records whose getVersion value, read as epoch milliseconds, lies in startDate..endDate
     * with both ends included; records with a value of zero or below are skipped. Both dates must
     * be non-null, which updateEvents checks before calling. Example: for a range 1000..86400998 a
     * record at 86400998 is kept and one at 86400999 is dropped.
     */
    public ArrayList<JobRecord> getEventsInDateRange() {
        ArrayList<JobRecord> eventsInRange = new ArrayList<>();

        for (JobRecord event : events) {

            if (event.getVersion() > 0) {

                Date eventDate = new Date(event.getVersion());
                if (eventDate.compareTo(startDate) >= 0 && eventDate.compareTo(endDate) <= 0) {
                    eventsInRange.add(event);
                }
            }
        }

        Log.w("EventsCreatedFragment", "filterEventsByDate:  size" + eventsInRange.size());

        return eventsInRange;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        viewPager = view.findViewById(ResourceIds.view_pager);
        pagerAdapter = new EventFavsPagerAdapter(getActivity().getApplicationContext(), getChildFragmentManager());
        pagerAdapter.setEventList(events);
        viewPager.setAdapter(pagerAdapter);
        // With three pages, a limit of 3 keeps every page alive, so switching tabs does not
        // recreate their fragments.
        viewPager.setOffscreenPageLimit(3);
        tabLayout = view.findViewById(ResourceIds.tab_layout);
        // autoRefresh false keeps the custom tab views and tags from setupTabs when updateEvents
        // calls notifyDataSetChanged; with true the tabs would be rebuilt from the adapter and
        // lose them.
        tabLayout.setupWithViewPager(viewPager, false);
        tabLayout.setSelectedTabIndicatorHeight(0);
        setupTabs();
        // startDate is the only other field here with "start" in it; startTab is not reassigned in
        // this class, so the pager opens on the first page.
        viewPager.setCurrentItem(startTab);

        dateText = view.findViewById(ResourceIds.tv_dates);
        dateText.setOnClickListener(v -> openDatePicker());

        clearDatesButton = view.findViewById(ResourceIds.iv_delete_dates);
        // Dates are cleared first so that updateEvents pushes the unfiltered list, then the label
        // goes back to its default look.
        clearDatesButton.setOnClickListener(v -> {
            clearDateFilter();
            updateEvents(events);
            resetDateLabel();
            dateFilterCallback.showError();
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Any page change is reported to the review prompt, not only a date filter.
                AppReviewPrompt.getInstance().onFilterApplied(getParentFragmentManager());
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Needs both dates set; it runs right after onScheduleChanged has set them.
     */
    public void showSelectedDates() {

        clearDatesButton.setVisibility(View.VISIBLE);
        dateText.setSelected(true);
        dateText.setTextColor(getResources().getColor(ResourceColors.color_white));
        // 86399999 is one day in milliseconds minus one, the offset onScheduleChanged adds to the
        // end day. A difference of exactly that means the start and end day were the same: start 0
        // gives end 86399999 and a single-date label.
        String selectedDates;
        // A range covering exactly one day shows a single date
        if ((endDate.getTime() - startDate.getTime()) == 86399999L) {
            selectedDates = DateFormats.formatDate(startDate);

        } else {

            selectedDates = getResources().getString(StringIds.placeholder_activity_favs_dates,
                    DateFormats.formatDate(startDate),
                    DateFormats.formatDate(endDate));
        }
        dateText.setText(selectedDates);
    }

    public void resetDateLabel() {

        clearDatesButton.setVisibility(View.GONE);
        // Undoes the color, text and selected state that showSelectedDates applies.
        dateText.setTextColor(getResources().getColor(ResourceColors.dialog_button_color));
        dateText.setText(StringIds.filter_by_date);
        dateText.setSelected(false);
    }

    public void openDatePicker() {

        Analytics analytics = Analytics.getInstance();
        analytics.logEvent(analytics.getTags().tags.historyEventsFilterbyDate);

        // A picker left from an earlier tap is dismissed first, so only one dialog with this tag
        // is shown. The catch ignores a fragment under that tag that is not a
        // DateRangeDialogFragment.
        Fragment f = getParentFragmentManager().findFragmentByTag("date_picker_fragment");
        if (f != null) {
            try {
                ((DateRangeDialogFragment) f).dismissAllowingStateLoss();
            } catch (Exception e) {
            }

        }

        final DateRangeDialogFragment dialog = new DateRangeDialogFragment();

        dialog.setCallback(new ScheduleListener() {
            @Override
            public void onScheduleDeleted(DateRangeDialogFragment fragment) {
                // Cancelling leaves the current range and list untouched.
                dialog.dismiss();
                Analytics analytics = Analytics.getInstance();
                analytics.logEvent(analytics.getTags().tags.filterbyDateEventsCancel);

            }

            @Override
            public void onScheduleChanged(Date tempStartDate, Date tempEndDate, DateRangeDialogFragment fragment) {

                Analytics analytics = Analytics.getInstance();
                analytics.logEvent(analytics.getTags().tags.filterbyDateEventsOk);

                startDate = tempStartDate;

                // With no end picked, the range covers the start day alone.
                Date rangeEnd = tempEndDate != null ? tempEndDate : tempStartDate;
                // Extend the range to the last millisecond of the end day
                endDate = new Date();
                // Example: a rangeEnd of 0 gives an endDate of 86399999, so records from anywhere
                // in the end day pass the inclusive check in getEventsInDateRange.
                endDate.setTime(rangeEnd.getTime() + 86399999L);
                // The dialog is dismissed before relabeling, and then the held list is refiltered
                // with the new range.
                fragment.dismiss();
                showSelectedDates();
                updateEvents(events);

            }
        });

        dialog.show(getParentFragmentManager(), "date_picker_fragment");

    }

    /**
     * Stores the list as the new source, then gives the adapter either the in-range subset or the
     * list itself. notifyDataSetChanged makes the pages pick up the change.
     */
    public void updateEvents(List<JobRecord> eventList) {

        this.events = eventList;

        if (eventList == null || eventList.size() == 0)
            Log.w("HISTORY", " EventsCreateFragment eventList: eventlist is empty");
        else
            Log.w("HISTORY", "EventsCreateFragment updateEvents: " + this.events.size());
        if (startDate != null && endDate != null) {
            Log.w("EventsCreated", "updateEvents: filtering events");
            pagerAdapter.setEventList(getEventsInDateRange());
        } else {

            pagerAdapter.setEventList(this.events);
        }
        pagerAdapter.notifyDataSetChanged();
    }


    @Override
    public Date getEndDate() {
        return endDate;
    }

    @Override
    public int getIndex() {
        return 0;
    }

    /**
     * Reports the selected tab position, so tabLayout has to exist; it is assigned in
     * onViewCreated.
     */
    @Override
    public int getCount() {
        return tabLayout.getSelectedTabPosition();
    }

    @Override
    public Date getStartDate() {
        return startDate;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // dateFilterCallback stays null if the host activity is not a JobHistoryView.
        if (getActivity() instanceof JobHistoryView) {
            dateFilterCallback = (JobHistoryView) getActivity();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Restores the list that newInstance stored under "event_list".
            events = getArguments().getParcelableArrayList("event_list");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceLayouts.fragment_events_history, container, false);
    }


}
