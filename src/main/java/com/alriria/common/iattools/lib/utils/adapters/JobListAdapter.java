/*
 * Lists jobs in a RecyclerView, with each row an ItemJob set up from a Schedule built from the
 * job's fields. A Boolean list parallel to the jobs records whether each row is expanded. Holders
 * report changes through toggleListener, which writes the flag at the holder's stored position,
 * and onBindViewHolder applies the flag again so that recycled rows show the right state. Menu
 * clicks on a row go to the JobClickListener together with the job at that position.
 */
package com.alriria.common.iattools.lib.utils.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.resources2.ResourceIds;
import app.resources2.ResourceLayouts;

import com.alriria.common.iattools.lib.listeners.JobClickListener;
import com.alriria.common.iattools.lib.model.Job;
import com.alriria.common.iattools.lib.model.Schedule;
import com.alriria.common.iattools.lib.utils.items.ItemFav;
import com.alriria.common.iattools.lib.utils.items.ItemJob;

import java.util.ArrayList;

public class JobListAdapter extends RecyclerView.Adapter<JobListAdapter.JobViewHolder> {

    public static final String TAG = "n";

    public interface OnToggleListener {
        void onToggle(int position, boolean expanded);
    }

    /**
     * The lambda reads the toggles field when it is called rather than when it is created, so it
     * keeps working after setJobs replaces the list; position must be below the list's size.
     */
    private OnToggleListener toggleListener = (position, expanded) -> {
        Log.d(TAG, "OnToggleListener"+ position + ", " +expanded);
        this.toggles.set(position, expanded);
    };

    private ArrayList<Job> jobs;
    private JobClickListener listener;
    private ArrayList<Boolean> toggles;

    public JobListAdapter(ArrayList<Job> jobs, JobClickListener listener) {
        this.jobs = jobs;
        this.listener = listener;
        initToggles();
    }

    private void initToggles() {
        // The size comes from getItemCount, so jobs must be assigned first; null jobs give an
        // empty list.
        int itemCount = getItemCount();
        toggles = new ArrayList<>();
        for (int i = 0; i < itemCount; i++) {
            toggles.add(false);
        }
    }

    @Override
    public JobViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        View jobItem = inflater.inflate(ResourceLayouts.item_job, parent, false);
        return new JobViewHolder(jobItem);
    }

    @Override
    public void onBindViewHolder(JobViewHolder holder, int position) {
        Job job = jobs.get(position);
        holder.bindJob(job);
        // The position is stored on the holder so that expand and menu callbacks report the
        // position last bound to it.
        holder.position = position;
        holder.setFavorite(toggles.get(position));
        holder.setToggleListener(toggleListener);
    }

    @Override
    public int getItemCount() {
        return jobs == null ? 0 : jobs.size();
    }

    public void setJobs(ArrayList<Job> jobs) {
        // Nothing is notified here, so the caller has to refresh the RecyclerView, and every row
        // starts collapsed again.
        this.jobs = jobs;
        // update to start: unselected
        initToggles();
    }

    public void setJobClickListener(JobClickListener jobClickListener) {
        this.listener = jobClickListener;
    }

    public class JobViewHolder extends RecyclerView.ViewHolder implements ItemFav.ItemFavListener{
        private View itemView;
        ItemJob jobView;
        int position;
        private OnToggleListener toggleListener;

        public JobViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            jobView = itemView.findViewById(ResourceIds.item_fav);
            jobView.setAnimate(false);
            jobView.setItemFavListener(this);
        }

        public void setFavorite(Boolean isFavorite) {
            jobView.applyExpanded(isFavorite);
        }

        public void setToggleListener(OnToggleListener toggleListener) {
            this.toggleListener = toggleListener;
        }

        public void bindJob(Job job) {
            jobView = itemView.findViewById(ResourceIds.item_fav);
            jobView.setItemFavListener(this);
            // The Schedule gets id 0 plus the job's times, serial, name, type and tasks, because
            // ItemJob.setup takes a Schedule rather than a Job.
            Schedule schedule = new Schedule(0L, job.getCreateTime(), job.getUpdateTime(),
                    job.getSerial(),
                    job.getName(), job.getType(), job.getTasks());
            jobView.setup(schedule);
        }

        @Override
        public void onExpandChanged(boolean isExpand) {
            if(toggleListener != null) {
                toggleListener.onToggle(position, isExpand);
            }
        }

        @Override
        public void onMenuClick(Schedule item, View v) {
            if(listener != null) {
                // The Schedule passed in is ignored; the job is looked up by the stored position
                // in the current list.
                listener.onJobClick(jobs.get(position), v);
            }
        }
    }
}
