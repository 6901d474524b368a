/*
 * Collects report settings, namely report type, job type and a date range, and asks the
 * BaseReportActivity host to generate the report. Initial values come from the arguments under the
 * public keys. Dates are chosen in a DateRangeDialogFragment and shown by bindDate as a one-item
 * drop-down, and the end field is enabled once a start is bound. The create button runs
 * applyFilters, which passes the current selections and dates to generateReport and logs analytics
 * for choices that differ from the initial ones and for any set dates.
 */
package com.alriria.common.iattools.lib.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import app.resources2.ResourceIds;
import app.resources2.ResourceLayouts;

import com.alriria.common.iattools.lib.activities.BaseReportActivity;
import com.alriria.common.iattools.lib.listeners.Analytics;
import com.alriria.common.iattools.lib.listeners.ScheduleListener;
import com.alriria.common.iattools.lib.utils.DateFormats;
import com.alriria.common.iattools.lib.utils.customviews.FormDropDown;
import com.alriria.common.iattools.lib.utils.items.NamedToggle;

import java.util.ArrayList;
import java.util.Date;

public class ReportFilterFragment extends Fragment {
    /**
     * Argument keys read by restoreState; dates are stored as serializable Date objects.
     */
    public static String reportTypeKey = "EXTRA_REPORT_TYPE";
    public static String jobTypeKey = "EXTRA_JOB_TYPE";
    public static String startDateKey = "EXTRA_START_DATE";
    public static String endDateKey = "EXTRA_END_DATE";

    /**
     * Positions taken from the arguments and left unchanged, so applyFilters can tell whether the
     * user changed the selection.
     */
    private int reportType;
    private int jobType;

    private BaseReportActivity activity;

    private FormDropDown reportTypeDropDown;
    private FormDropDown jobTypeDropDown;
    private FormDropDown startDateDropDown;
    private FormDropDown endDateDropDown;
    private Button createReportButton;

    private Date startDate;
    private Date endDate;


    /**
     * Must run after onCreateView has found the drop-downs. Missing types default to position 0,
     * and missing dates stay null, leaving their fields untouched.
     */
    private void restoreState(Bundle bundle) {
        this.reportType = bundle.getInt(reportTypeKey, 0);
        this.jobType = bundle.getInt(jobTypeKey, 0);
        this.startDate = (Date) bundle.getSerializable(startDateKey);
        this.endDate = (Date) bundle.getSerializable(endDateKey);

        reportTypeDropDown.getSpinner().setSelection(this.reportType);
        jobTypeDropDown.getSpinner().setSelection(this.jobType);

        bindDate(startDateDropDown, this.startDate);
        bindDate(endDateDropDown, this.endDate);
    }


    /**
     * Replaces the field's items with one entry holding the formatted date; a null field or date
     * skips that. Each call then re-checks the start field and disables the end field while the
     * start field's first option has an empty name.
     */
    private void bindDate(FormDropDown dateField, Date date) {
        if (dateField != null && date != null) {
            String _date = DateFormats.formatDate(date);

            NamedToggle namedItem = new NamedToggle(_date);
            ArrayList<NamedToggle> namedToggles = new ArrayList<>();
            namedToggles.add(namedItem);


            Log.v("DATE_PICKER", "size: " + namedToggles.size());
            dateField.getAdapter().setItems(namedToggles);

        }
        // the end date can only be picked once a start date is set
        if(startDateDropDown != null && startDateDropDown.getOption(0) != null){
            if(startDateDropDown.getOption(0).getName().equals("")) {
                endDateDropDown.setEnable(false);
            }else{

                endDateDropDown.setEnable(true);
            }

        }
    }


    public void applyFilters() {

        // The spinners' current positions are used, not the stored ones.
        int currentReportType = this.reportTypeDropDown.getSpinner().getSelectedItemPosition();
        int currentJobType = this.jobTypeDropDown.getSpinner().getSelectedItemPosition();

        activity.generateReport(
                currentReportType,
                currentJobType,
                this.startDate,
                this.endDate
        );


        Analytics analytics = Analytics.getInstance();

        if(reportType != currentReportType){
            // Option names go to analytics with spaces turned into underscores, so "All jobs" is
            // logged as "All_jobs".
            analytics.logTaggedEvent(analytics.getTags().tags.createReportReportType,reportTypeDropDown.getOption(currentReportType).getName().replace(" ", "_"));
        }

        if(jobType != currentJobType){
            analytics.logTaggedEvent(analytics.getTags().tags.createReportTypeOfJob,jobTypeDropDown.getOption(currentJobType).getName().replace(" ","_"));
        }

        if(startDate != null){
            // String.valueOf uses Date.toString, not the app's date format.
            analytics.logEventWithParam(analytics.getTags().tags.createReportStartDate,String.valueOf(startDate));
        }

        if(endDate != null){
            analytics.logEventWithParam(analytics.getTags().tags.createReportEndDate,String.valueOf(endDate));
        }
    }

    public void showDatePicker(boolean isStart) {
        Fragment prev = getActivity().getSupportFragmentManager().findFragmentByTag("date_picker_fragment");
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
            }

            @Override
            public void onScheduleChanged(Date start, Date end, DateRangeDialogFragment frag) {

                // The picker sets both dates whichever field opened it. A missing end means a
                // single day, and endDate is set to the end day plus 86399999 ms, which is the
                // last millisecond of that day when the end is at midnight.
                startDate = start;

                if (end == null)
                    end = start;

                endDate = new Date();
                endDate.setTime(end.getTime() + 24 * 3600 * 1000 -1);

                bindDate(startDateDropDown, startDate);
                bindDate(endDateDropDown, endDate);

                frag.dismiss();
            }
        });

        // The end picker opens only once a start date exists and starts from it; otherwise the
        // method returns without showing anything.
        if (!isStart) {
            if (this.startDate == null) {
                return;
            }
            picker.setStartDate(this.startDate);
        }
        picker.show(getActivity().getSupportFragmentManager(), "date_picker_fragment");
    }


    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be a BaseReportActivity, or this cast throws.
        activity = (BaseReportActivity) getActivity();

        View view = inflater.inflate(ResourceLayouts.fragment_report_filters, container, false);

        this.reportTypeDropDown = view.findViewById(ResourceIds.fdd_report_type);
        this.jobTypeDropDown = view.findViewById(ResourceIds.fdd_job_type);
        this.startDateDropDown = view.findViewById(ResourceIds.fdd_start_date);
        this.endDateDropDown = view.findViewById(ResourceIds.fdd_end_date);
        this.createReportButton = view.findViewById(ResourceIds.btn_create_report);


        this.startDateDropDown.getSpinner().setOnClickListener((v) -> this.showDatePicker(true));
        this.endDateDropDown.getSpinner().setOnClickListener((v) -> this.showDatePicker(false));
        // The end field starts disabled; bindDate enables it once a start date is bound.
        this.endDateDropDown.setEnable(false);

        this.createReportButton.setOnClickListener((v) -> {
            this.applyFilters();

            Analytics analytics = Analytics.getInstance();
            analytics.logEvent(analytics.getTags().tags.createReportDone);

        });

        // Restores after the fields and listeners are set up, since restoreState writes into the
        // drop-downs.
        if (this.getArguments() != null) {
            this.restoreState(getArguments());
        }

        return view;
    }
}
