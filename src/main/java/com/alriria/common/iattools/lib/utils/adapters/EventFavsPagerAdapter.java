/*
 * Supplies three EventsFragment pages, built once in the constructor under the keys all_favs,
 * quick_favs and sequence_favs, and keeps one event list shared across them. setEventList stores
 * the list and passes it to every page held in fragments.
 */
package com.alriria.common.iattools.lib.utils.adapters;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.resources2.ResourceArrays;

import com.alriria.common.iattools.lib.database.entity.JobRecord;
import com.alriria.common.iattools.lib.fragments.EventsFragment;

import java.util.ArrayList;
import java.util.List;

public class EventFavsPagerAdapter extends FragmentPagerAdapter {
    private final String[] tags;
    private List<JobRecord> eventList;
    private List<EventsFragment> fragments = new ArrayList<>();


    public EventFavsPagerAdapter(Context c, FragmentManager fm){
        super(fm);
        tags = c.getResources().getStringArray(ResourceArrays.favs_fragment_tags);
        // eventList is still null here, so the pages start without events. The tag array needs at
        // least three entries.
        fragments.add(EventsFragment.newInstance("all_favs", tags[0],eventList));
        fragments.add(EventsFragment.newInstance("quick_favs", tags[1],eventList));
        fragments.add(EventsFragment.newInstance("sequence_favs", tags[2],eventList));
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
        EventsFragment fragment = (EventsFragment) super.instantiateItem(container, position);
        // The FragmentManager may hand back a fragment it restored instead of the one built here.
        // That fragment replaces the stored one and receives the current list, so later
        // setEventList calls reach the page actually shown.
        if (fragment != fragments.get(position)) {
            fragments.set(position, fragment);
            if (eventList != null) fragment.setEvents(eventList);
        }
        return fragment;
    }

    public void setEventList(List<JobRecord> eventList) {
        this.eventList = eventList;
        // A null or empty list is still stored and passed to the pages; only the log level
        // differs.
        if(this.eventList == null || this.eventList.size() == 0) Log.w("HISTORY", " Adapter setEventList: eventlist is empty");
        else {
            Log.d("HISTORY !!!!!", "setEventList: "+eventList.size());
            Log.d("HISTORY2 !!!!!", "setEventList:   this.eventList "+this.eventList.size());
        }
        notifyDataSetChanged();
        for (EventsFragment fragment:fragments) {
            fragment.setEvents(eventList);
        }
    }

}
