/*
 * Shows a list of JobRecord items in a RecyclerView, each drawn by an ItemEvent view that can
 * expand and collapse. The adapter keeps one expanded flag per item in expandedStates and rebuilds
 * it whenever the list is set. Holders write to those flags through a shared toggle listener and
 * read them back on bind, so the expanded state survives view recycling. Menu clicks are forwarded
 * to an ItemViewListener with the record at the holder's bound position.
 */
package com.alriria.common.iattools.lib.utils.adapters;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.resources2.ResourceIds;
import app.resources2.ResourceLayouts;

import com.alriria.common.iattools.lib.database.entity.JobRecord;
import com.alriria.common.iattools.lib.listeners.ItemViewListener;
import com.alriria.common.iattools.lib.utils.items.ItemEvent;

import java.util.ArrayList;
import java.util.List;

public class EventListAdapter extends RecyclerView.Adapter<EventListAdapter.EventViewHolder> {
    public static final String TAG = "j";

    public interface OnToggleListener {
        void onToggle(int position, boolean expanded);
    }

    private ItemViewListener eventListener;
    private List<JobRecord> events;
    /**
     * One flag per entry of events, indexed the same way; it must be rebuilt whenever events is
     * replaced, or positions would point past its end.
     */
    private ArrayList<Boolean> expandedStates;

    public EventListAdapter(List<JobRecord> events, ItemViewListener listener) {
        this.events = events;
        this.eventListener= listener;
        initExpandedStates();
    }

    /**
     * Sizes the list from getItemCount, so a null events list gives an empty flag list instead of
     * an exception; every item starts collapsed.
     */
    private void initExpandedStates() {
        int size = getItemCount();
        expandedStates = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            expandedStates.add(false);
        }
    }

    @NonNull
    @Override
    public EventViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new EventViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(ResourceLayouts.item_event, viewGroup, false));
    }

    /**
     * Shared by all holders, this writes the toggle into the adapter's flags so a recycled holder
     * shows the right state on its next bind; position must be within expandedStates.
     */
    private OnToggleListener toggleListener = (position, expanded) -> {
        Log.d(TAG, "OnToggleListener" + position + ", " + expanded);
        this.expandedStates.set(position, expanded);
    };

    @Override
    public void onBindViewHolder(EventViewHolder holder, int position) {
        holder.bindEvent(events.get(position));
        // The position is stored on the holder because onMenuClick and onExpandChanged use it
        // later to index events and expandedStates.
        holder.position = position;
        holder.bindExpanded(expandedStates.get(position));
        holder.setToggleListener(toggleListener);
    }

    public class EventViewHolder extends RecyclerView.ViewHolder implements ItemEvent.ItemEventListener {
        int position;
        ItemEvent itemEventView;
        private View itemView;
        private OnToggleListener toggleListener;

        public EventViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            itemEventView = itemView.findViewById(ResourceIds.item_event);
            // Animation is turned off so binding a stored state does not play an expand or
            // collapse on screen.
            itemEventView.setAnimate(false);
            itemEventView.setItemFavListener(this);
        }

        public void bindExpanded(Boolean isExpanded) {
            itemEventView.setExpandedImmediate(isExpanded);
        }

        public void setToggleListener(OnToggleListener listener) {
            this.toggleListener = listener;
        }

        public void bindEvent(JobRecord event) {
            // The view is looked up again and the listener reattached on every bind before setup
            // loads the record.
            itemEventView = itemView.findViewById(ResourceIds.item_event);
            itemEventView.setItemFavListener(this);
            itemEventView.setup(event);
        }

        @Override
        public void onMenuClick(JobRecord event, View view) {
            if(eventListener!=null) {
                eventListener.onItemClick(events.get(position), view);
            }
        }

        @Override
        public void onExpandChanged(boolean isExpanded) {
            if (null != this.toggleListener) {
                this.toggleListener.onToggle(position, isExpanded);
            }
        }
    }

    /**
     * All flags are reset to collapsed for the new list; this method does not notify the
     * RecyclerView itself.
     */
    public void setEvents(List<JobRecord> events) {
        this.events = events;
        initExpandedStates();
    }

    public void setEventListener(ItemViewListener listener) {
        this.eventListener = listener;
    }

    @Override
    public int getItemCount() {
        if(events==null) return 0;
        return events.size();
    }

}
