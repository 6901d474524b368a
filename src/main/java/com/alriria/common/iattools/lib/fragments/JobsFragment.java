/*
 * Shows one page of a job list, narrowed to one job type by the filter key from its arguments. The
 * full list arrives from the arguments or from setJobs. refreshJobs splits it by type into quick,
 * sequence and remaining lists, and updateAdapter hands the list matching the filter to the
 * adapter. The adapter exists only after onViewCreated, so earlier updates only rebuild the lists,
 * and the click listener comes from an activity that implements JobClickListener.
 */
package com.alriria.common.iattools.lib.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.resources2.ResourceIds;
import app.resources2.ResourceLayouts;

import com.alriria.common.iattools.lib.listeners.JobClickListener;
import com.alriria.common.iattools.lib.model.Job;
import com.alriria.common.iattools.lib.utils.NpaLinearLayoutManager;
import com.alriria.common.iattools.lib.utils.adapters.JobListAdapter;

import java.util.ArrayList;

public class JobsFragment extends Fragment {

    private JobListAdapter adapter;

    private RecyclerView jobList;
    private JobClickListener host;


    private ArrayList<Job> jobs;
    private String filterType;

    private ArrayList<Job> quickJobs;
    private ArrayList<Job> sequenceJobs;
    private ArrayList<Job> photoMarkupJobs;






    /**
     * Rebuilds all three lists from jobs on each call, so jobs must be non-null, which refreshJobs
     * checks. Type 1 is quick and 2 or 3 is sequence; any other value, such as 0 or 4, goes to
     * photo markup.
     */
    private void filterJobList(){
        Log.w("JobsFragment", "filterJobList size !!!: " + jobs.size());

        quickJobs = new ArrayList<Job>();
        sequenceJobs = new ArrayList<Job>();
        photoMarkupJobs = new ArrayList<Job>();


        for(Job j : jobs){
            int type = j.getType();

            if(type == 1){ quickJobs.add(j); }else if(type == 2 || type == 3){ sequenceJobs.add(j); }
            else{ photoMarkupJobs.add(j); }
        }
    }





    /**
     * Keys must match those read back in onCreate.
     */
    public static JobsFragment newInstance(String filter, String tag, ArrayList<Job> jobs) {

        JobsFragment f = new JobsFragment();

        Bundle b = new Bundle();
        b.putString("favs_filter_type", filter);
        b.putString("fragment_tag", tag);
        b.putParcelableArrayList("jobs_list", jobs);
        f.setArguments(b);

        return f;
    }



    /**
     * Does nothing while jobs is null, leaving whatever the adapter already holds.
     */
    private void refreshJobs() {
        if (jobs != null) {
            filterJobList();
            updateAdapter();
        }
    }






    /**
     * A filter key other than the four known ones, including null, leaves the adapter with an
     * empty list.
     */
    private void updateAdapter(){

        ArrayList<Job> mJobs = new ArrayList<>();
        if ("all_favs".equals(filterType)) {
            // For all_favs the adapter gets the jobs list itself, not a copy.
            mJobs = jobs;
        } else if ("quick_favs".equals(filterType)) {
            mJobs = quickJobs;
        } else if ("sequence_favs".equals(filterType)) {
            mJobs = sequenceJobs;
        } else if ("photo_markup_favs".equals(filterType)){
            mJobs = photoMarkupJobs;
        }

        // Before onViewCreated there is no adapter; the lists are still rebuilt, and onViewCreated applies them.
        if(adapter != null){
            adapter.setJobs(mJobs);
            adapter.notifyDataSetChanged();
        }

    }






    public void onResume() {
        Log.d("JobsFragment", "onResume: !!!!!");
        super.onResume();
    }






    /**
     * Can be called before the view exists; onViewCreated calls refreshJobs again once the adapter is made.
     */
    public void setJobs(ArrayList<Job> jobs) {
        this.jobs = jobs;
        refreshJobs();
    }



    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The view is read back through getView, which returns the view that onCreateView built.
        View root = getView();
        Log.d("JobsFragment", "onViewCreated: ");

        if (root != null) {
            jobList = (RecyclerView) root.findViewById(ResourceIds.rv_job_list);
            jobList.setLayoutManager(new NpaLinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

            // host may still be null here; onAttach sets it on the adapter if it attaches later.
            adapter = new JobListAdapter(jobs, host);
            jobList.setAdapter(adapter);
            // The adapter was built with the unfiltered list; this call replaces it with the
            // filtered one.
            refreshJobs();
        }
    }



    public void onAttach(Context c) {
        super.onAttach(c);

        if (getActivity() instanceof JobsFragmentHost) {
            JobsFragmentHost activity = (JobsFragmentHost) getActivity();
        }

        if (getActivity() instanceof JobClickListener) {
            this.host = (JobClickListener) getActivity();

            if (this.adapter != null) {
                this.adapter.setJobClickListener(host);
            }
        }
    }


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("JobsFragment", "onCreate: ");


        if (getArguments() != null) {
            Bundle args = getArguments();
            this.filterType = args.getString("favs_filter_type");
            String tag = args.getString("fragment_tag");
            // setJobs may already have handed on a newer list (the pager builds its pages early)
            if (this.jobs == null) this.jobs = args.getParcelableArrayList("jobs_list");
        }
    }



    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceLayouts.fragment_jobs, container, false);
    }





    public interface JobsFragmentHost {
    }



}
