/*
 * Supplies three JobsFragment pages, built once in the constructor under the keys all_favs,
 * quick_favs and sequence_favs, and keeps one job list shared across them. setJobs stores the list
 * and passes it to every page held in fragments.
 */
package com.alriria.common.iattools.lib.utils.adapters;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.resources2.ResourceArrays;

import com.alriria.common.iattools.lib.fragments.JobsFragment;
import com.alriria.common.iattools.lib.model.Job;

import java.util.ArrayList;
import java.util.List;

public class JobFavsPagerAdapter extends FragmentPagerAdapter {
    private final String[] tags;
    private ArrayList<Job> jobs;
    private List<JobsFragment> fragments = new ArrayList<>();

    public JobFavsPagerAdapter(Context c, FragmentManager fm){
        super(fm);
        tags = c.getResources().getStringArray(ResourceArrays.favs_fragment_tags);
        // jobs is still null here, so the pages start without jobs. The tag array needs at least
        // three entries.
        fragments.add(JobsFragment.newInstance("all_favs", tags[0],jobs));
        fragments.add(JobsFragment.newInstance("quick_favs", tags[1],jobs));
        fragments.add(JobsFragment.newInstance("sequence_favs", tags[2],jobs));
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        JobsFragment fragment = (JobsFragment) super.instantiateItem(container, position);
        // If the FragmentManager returns a restored fragment instead of the one built here, that
        // fragment takes this slot and gets the current jobs, so later setJobs calls reach the
        // page on screen.
        if (fragment != fragments.get(position)) {
            fragments.set(position, fragment);
            if (jobs != null) fragment.setJobs(jobs);
        }
        return fragment;
    }

    public void setJobs(ArrayList<Job> itemList) {
        this.jobs = itemList;
        // A null or empty list is still stored and handed to the pages; only the log level
        // differs.
        if(this.jobs == null || this.jobs.size() == 0) Log.w("HISTORY", " Adapter setJobList: joblist is empty");
        else {
            Log.d("HISTORY !!!!!", "setJobList: "+jobs.size());
            Log.d("HISTORY2 !!!!!", "setJobList:   this.jobList "+this.jobs.size());
        }
        notifyDataSetChanged();
        for (JobsFragment fragment:fragments) {
            fragment.setJobs(jobs);
        }
    }

}
