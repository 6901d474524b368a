/*
 * Shows a list of tightening results with an optional "last modified" line. setTasks picks one of
 * two adapters by the multi-pass flag, creates it on first use and reuses it afterwards. It hands
 * the list to that adapter and attaches it to the RecyclerView. The timestamp is the time of that
 * call, and setShowUpdatedTime only affects the next setTasks call.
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

import com.alriria.common.iattools.lib.model.TighteningResult;
import com.alriria.common.iattools.lib.utils.DateFormats;
import com.alriria.common.iattools.lib.utils.NpaLinearLayoutManager;
import com.alriria.common.iattools.lib.utils.adapters.HistoryEventAdapter;
import com.alriria.common.iattools.lib.utils.adapters.MultiplePassEventAdapter;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Expandable widget containing a {@link androidx.recyclerview.widget.RecyclerView}.
 */
public class ExpandableEventView extends LinearLayout {

    private boolean showUpdatedTime = true;
    private Context   context;
    private RecyclerView         recyclerView;
    private HistoryEventAdapter  taskAdapter;
    private MultiplePassEventAdapter eventAdapter;
    private TextView  updatedTimeView;

    private List<TighteningResult> tasks = new ArrayList<>();

    public ExpandableEventView(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    private void initViews() {

        View layout        = inflate(context, ResourceLayouts.expandable_event, this);
        recyclerView = layout.findViewById(ResourceIds.rv_event_tasks);

        updatedTimeView = layout.findViewById(ResourceIds.tv_updated_time);
        recyclerView.setLayoutManager(new NpaLinearLayoutManager(context, RecyclerView.VERTICAL, false));
        // taskAdapter is still null here, so the list has no adapter until setTasks runs.
        recyclerView.setAdapter(taskAdapter);
    }

    private String getUpdatedTime() {
        // Formats the current clock time, so the label shows when the list was last set, not when
        // the data itself changed.
        return DateFormats.formatDateTime(new Date());
    }

    /**
     * Switching the flag between calls swaps adapters on the same RecyclerView. Each adapter keeps
     * the last list it was given.
     */
    public void setTasks(List<TighteningResult> tasks, boolean isMultiPass) {

        this.tasks = tasks;
        if (showUpdatedTime) {
            updatedTimeView.setVisibility(View.VISIBLE);
            updatedTimeView.setText(context.getString(StringIds.last_modified_on, getUpdatedTime()));
        }
        else updatedTimeView.setVisibility(View.GONE);

        if (isMultiPass) {
            // The constructor receives the list and setEvents passes it again, so an adapter that
            // is reused on a later call still gets the new list.
            if (eventAdapter == null) eventAdapter = new MultiplePassEventAdapter(context, tasks);
            eventAdapter.setEvents(this.tasks);
            recyclerView.setAdapter(eventAdapter);
        }
        else {
            if (taskAdapter == null) taskAdapter = new HistoryEventAdapter(context, tasks);
            taskAdapter.setEntries(this.tasks);
            recyclerView.setAdapter(taskAdapter);
        }
    }

    public void setShowUpdatedTime(boolean showUpdatedTime) {
        this.showUpdatedTime = showUpdatedTime;
    }


}
