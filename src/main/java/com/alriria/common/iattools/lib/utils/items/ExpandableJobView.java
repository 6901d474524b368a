/*
 * Displays a schedule's task groups below a "last modified" line taken from the given date.
 * setJobs stores both and refreshes the label. It then chooses the multi-pass or plain job adapter
 * by flag, creating it on first use, passes the list through setBolts and attaches the adapter to
 * the RecyclerView. ItemJob creates this view and calls setJobs while binding a schedule.
 */
package com.alriria.common.iattools.lib.utils.items;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.resources2.ResourceIds;
import app.resources2.ResourceLayouts;
import app.resources2.StringIds;

import com.alriria.common.iattools.lib.model.TaskGroup;
import com.alriria.common.iattools.lib.utils.DateFormats;
import com.alriria.common.iattools.lib.utils.NpaLinearLayoutManager;
import com.alriria.common.iattools.lib.utils.adapters.JobAdapter;
import com.alriria.common.iattools.lib.utils.adapters.MultiplePassJobListAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Expandable widget containing RecyclerView of {@link TaskGroup} entries.
 */
public class ExpandableJobView extends LinearLayout {

    private boolean showUpdatedTime = true;
    private Context   context;
    private RecyclerView         recyclerView;
    private JobAdapter jobAdapter;
    private MultiplePassJobListAdapter jobEventAdapter;
    private TextView             updatedTimeView;

    private Date updatedDate;

    private List<TaskGroup> jobs = new ArrayList<>();

    public ExpandableJobView(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    private void initViews() {

        View layout        = inflate(context, ResourceLayouts.expandable_job, this);
        recyclerView = layout.findViewById(ResourceIds.rv_tasks);

        updatedTimeView = layout.findViewById(ResourceIds.tv_updated_time);
        recyclerView.setLayoutManager(new NpaLinearLayoutManager(context, RecyclerView.VERTICAL, false));
        // jobAdapter is null until setJobs runs, so right after construction the list shows no
        // rows.
        recyclerView.setAdapter(jobAdapter);
    }

    private String getUpdatedTime() {
        // Formats the date from the latest setJobs call.
        return DateFormats.formatDateTime(updatedDate);
    }

    /**
     * When called from ItemJob.bindJob, updatedTime is the schedule's end time. The layout is
     * inflated in the constructor, so the views exist before this runs.
     */
    public void setJobs(List<TaskGroup> jobs, boolean isMultiPass, Date updatedTime) {
        this.jobs = jobs;
        this.updatedDate = updatedTime;
        if (showUpdatedTime) {
            updatedTimeView.setVisibility(View.VISIBLE);
            updatedTimeView.setText(context.getString(StringIds.last_modified_on, getUpdatedTime()));
        }
        else updatedTimeView.setVisibility(View.GONE);

        if (isMultiPass) {
            if (jobEventAdapter == null) jobEventAdapter = new MultiplePassJobListAdapter(context, jobs);
            // setBolts runs before setAdapter, so the adapter already holds the new list when the
            // RecyclerView binds it.
            jobEventAdapter.setBolts(this.jobs);
            recyclerView.setAdapter(jobEventAdapter);
        }
        else {
            if (jobAdapter == null) jobAdapter = new JobAdapter(context, jobs);
            jobAdapter.setBolts(this.jobs);
            recyclerView.setAdapter(jobAdapter);
        }
    }
}
