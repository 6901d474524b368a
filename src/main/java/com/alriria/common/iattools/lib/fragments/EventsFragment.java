package com.alriria.common.iattools.lib.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.resources2.ResourceIds;
import app.resources2.ResourceLayouts;

import com.alriria.common.iattools.lib.database.entity.JobRecord;
import com.alriria.common.iattools.lib.listeners.ItemViewListener;
import com.alriria.common.iattools.lib.utils.NpaLinearLayoutManager;
import com.alriria.common.iattools.lib.utils.adapters.EventListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists one category of job records, chosen by the filter type; the events counterpart of
 * JobsFragment. The record's source holds the job type: 1 is quick, 2 or 3 is sequence.
 */
public class EventsFragment extends Fragment {

    private EventListAdapter adapter;

    private RecyclerView eventList;
    private ItemViewListener host;

    private List<JobRecord> events;
    private String filterType;

    private List<JobRecord> quickEvents;
    private List<JobRecord> sequenceEvents;
    private List<JobRecord> photoMarkupEvents;

    /**
     * A null or empty source counts as type 1, as in ItemEvent.
     */
    private void filterEventList() {
        quickEvents = new ArrayList<>();
        sequenceEvents = new ArrayList<>();
        photoMarkupEvents = new ArrayList<>();

        for (JobRecord e : events) {
            String source = e.getSource();
            int type = (source == null || source.isEmpty()) ? 1 : Integer.parseInt(source);

            if (type == 1) { quickEvents.add(e); } else if (type == 2 || type == 3) { sequenceEvents.add(e); }
            else { photoMarkupEvents.add(e); }
        }
    }

    /**
     * Keys must match those read back in onCreate. Only an ArrayList is stored.
     */
    public static EventsFragment newInstance(String filter, String tag, List<JobRecord> events) {
        EventsFragment f = new EventsFragment();

        Bundle b = new Bundle();
        b.putString("favs_filter_type", filter);
        b.putString("fragment_tag", tag);
        if (events instanceof ArrayList) {
            b.putParcelableArrayList("events_list", (ArrayList<? extends Parcelable>) events);
        }
        f.setArguments(b);

        return f;
    }

    private void refreshEvents() {
        if (events != null) {
            filterEventList();
            updateAdapter();
        }
    }

    private void updateAdapter() {
        List<JobRecord> mEvents = new ArrayList<>();
        if ("all_favs".equals(filterType)) {
            mEvents = events;
        } else if ("quick_favs".equals(filterType)) {
            mEvents = quickEvents;
        } else if ("sequence_favs".equals(filterType)) {
            mEvents = sequenceEvents;
        } else if ("photo_markup_favs".equals(filterType)) {
            mEvents = photoMarkupEvents;
        }

        // Before onViewCreated there is no adapter; onViewCreated applies the lists.
        if (adapter != null) {
            adapter.setEvents(mEvents);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Can be called before the view exists; onViewCreated refreshes again once the adapter is made.
     */
    public void setEvents(List<JobRecord> events) {
        this.events = events;
        refreshEvents();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        eventList = view.findViewById(ResourceIds.rv_job_list);
        eventList.setLayoutManager(new NpaLinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        adapter = new EventListAdapter(events, host);
        eventList.setAdapter(adapter);
        refreshEvents();
    }

    @Override
    public void onAttach(Context c) {
        super.onAttach(c);

        if (getActivity() instanceof ItemViewListener) {
            this.host = (ItemViewListener) getActivity();

            if (this.adapter != null) {
                this.adapter.setEventListener(host);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            Bundle args = getArguments();
            this.filterType = args.getString("favs_filter_type");
            // setEvents may already have handed on a newer list (the pager builds its pages early)
            if (this.events == null) this.events = args.getParcelableArrayList("events_list");
        }
    }

    /**
     * The page is the same plain list as JobsFragment's, so it shares its layout.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(ResourceLayouts.fragment_jobs, container, false);
    }
}
