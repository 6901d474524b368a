/*
 * Drives a navigation menu RecyclerView whose rows are ItemSection objects bound into
 * NavViewHolder. Sections are told apart by comparing their titles with localized strings. While
 * no events are set, binding hides the wrench options and my products sections. A click either
 * toggles a section that has sub-items or passes the section's id and title to
 * BaseMainActivity.updateToolField, and analytics events are logged per click. getSelectedKeys
 * turns expanded sections into fixed keys, and restoreSelected expands the sections whose title
 * equals a given key.
 */
package com.alriria.common.iattools.lib.utils.adapters;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.resources2.ResourceIds;
import app.resources2.ResourceLayouts;
import app.resources2.StringIds;

import com.alriria.common.iattools.lib.activities.BaseMainActivity;
import com.alriria.common.iattools.lib.listeners.Analytics;
import com.alriria.common.iattools.lib.model.TighteningRecord;
import com.alriria.common.iattools.lib.utils.items.DeviceItem;
import com.alriria.common.iattools.lib.utils.items.ItemSection;
import com.alriria.common.iattools.lib.utils.items.ListItem;

import java.util.ArrayList;
import java.util.List;

public class NavMenuAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    private Context context;
    private ArrayList<ItemSection> navItems;
    private ArrayList<TighteningRecord> events;

    public class NavViewHolder extends RecyclerView.ViewHolder {
        ImageView icon, notificationIcon;
        public ImageView expandIcon;
        TextView title;
        LinearLayout container;
        public RecyclerView wrenchList;

        private void collapse() {
            // The existing params are kept and only the height is set to zero, so the row takes no
            // space while it stays bound.
            ViewGroup.MarginLayoutParams layoutParams = (RecyclerView.LayoutParams) container.getLayoutParams();
            layoutParams.height = 0;
            container.setLayoutParams(layoutParams);
        }

        public void expand() {
            // The params are replaced wholesale with full width and wrap-content height, so any
            // margins set earlier are dropped.
            RecyclerView.LayoutParams layoutParams =
                    new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT,RecyclerView.LayoutParams.WRAP_CONTENT);
            container.setLayoutParams(layoutParams);
        }

        private NavViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(ResourceIds.container);
            icon = itemView.findViewById(ResourceIds.iv_icon);
            title = itemView.findViewById(ResourceIds.tv_title);
            expandIcon = itemView.findViewById(ResourceIds.iv_expand);
            wrenchList = itemView.findViewById(ResourceIds.rv_wrench_items);
            notificationIcon = itemView.findViewById(ResourceIds.iv_notification);
        }
    }

    public NavMenuAdapter(Context context) {
        this.context = context;
        navItems = new ArrayList<>();
        events = new ArrayList<>();
    }

    /**
     * Sections are identified by comparing their title with the current localized strings. onClick
     * calls this before toggleExpanded, so the "Open" events are logged when the section was
     * collapsed at the time of the click.
     */
    private void trackItemClick(ItemSection section) {
        Analytics analytics = Analytics.getInstance();
        // Only these three titles log events; a click on any other section logs nothing.
        if(section.getTitle().equals(context.getString(StringIds.my_products))) {
            analytics.logEvent(analytics.getTags().tags.hamburgerMenuMyProducts);
        } else if(section.getTitle().equals(context.getString(StringIds.wrench_options))) {
            if(!section.isExpanded()) {
                analytics.logEvent(analytics.getTags().tags.hamburgerMenuWrenchOptionsOpen);
            } else {
                analytics.logEvent(analytics.getTags().tags.hamburgerMenuWrenchOptionsClose);
            }
        } else if(section.getTitle().equals(context.getString(StringIds.legal))) {
            if(!section.isExpanded()) {
                analytics.logEvent(analytics.getTags().tags.hamburgerMenuLegalOpen);
            } else {
                analytics.logEvent(analytics.getTags().tags.hamburgerMenuLegalClose);
            }
        }
    }

    public void setNavItems(ArrayList<ItemSection> navItems) {
        // The list is held by reference, so later changes to it show only after another notify
        // call.
        this.navItems = navItems;
        notifyDataSetChanged();
    }

    public void setEvents(ArrayList<TighteningRecord> events) {
        // Events are copied into the adapter's own list, and null just clears it; only their count
        // is read, in onBindViewHolder.
        this.events.clear();
        if(events != null) {
            this.events.addAll(events);
        }
        notifyDataSetChanged();
    }

    public void setItemChecked(int id, boolean connected) {
        // mark the device with the given id as connected or disconnected
        for(ListItem item : navItems.get(0).getSectionItems()) {
            // Only the first section's items are scanned, so navItems must not be empty and device
            // entries must sit in section 0.
            if(item instanceof DeviceItem) {
                if(((DeviceItem) item).getDevice().getTimestamp() == id) {
                    ((DeviceItem) item).setConnected(connected);
                }
            }
        }

        // Only row 0 is rebound, matching the single section that was searched.
        notifyItemChanged(0);
    }

    @Override
    public int getItemCount() {
        return navItems.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Each section's getPosition value serves as its view type, and onBindViewHolder reads it
        // again as 0 or 1 to decide how the row is filled.
        return navItems.get(position).getPosition();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemSection section = navItems.get(position);
        NavViewHolder navHolder = (NavViewHolder) holder;
        int type = section.getPosition();

        // With no events, these two sections are squashed to zero height and the method returns
        // early, so they get no sub-item binding and no click listener.
        if(events.size() ==0 && (section.getTitle().equals(context.getString(StringIds.wrench_options))
                || section.getTitle().equals(context.getString(StringIds.my_products)))) {
            navHolder.collapse();
            return;
        } else {
            // Expanding here restores the height that a recycled holder may have lost when it last
            // showed a hidden section.
            navHolder.expand();
        }

        if (type == 0) {
            // The value from getBadgeCount is passed as an image resource id, and the same value
            // is stored below as "id" for onClick.
            navHolder.icon.setImageResource(section.getBadgeCount());
            navHolder.icon.setVisibility(View.VISIBLE);
            navHolder.title.setText(section.getTitle());
            if (section.isRememberState()) {
                navHolder.notificationIcon.setVisibility(View.VISIBLE);
            } else {
                navHolder.notificationIcon.setVisibility(View.INVISIBLE);
            }
        } else if (type == 1) {
            // Type 1 rows hide the icon, the expand arrow and the notification; INVISIBLE keeps
            // the notification's space in the layout, while GONE removes the others.
            navHolder.icon.setVisibility(View.GONE);
            navHolder.title.setText(section.getTitle());
            navHolder.expandIcon.setVisibility(View.GONE);
            navHolder.notificationIcon.setVisibility(View.INVISIBLE);
        }

        section.bindHolder(navHolder);
        section.bindSubItems();

        Bundle args = new Bundle();
        // The tag carries what onClick needs, so the adapter itself serves as the one listener for
        // every row; the stored position is the one at bind time.
        args.putInt("position", position);
        args.putInt("type", section.getPosition());
        args.putString("title", section.getTitle());
        args.putInt("id", section.getBadgeCount());
        navHolder.container.setTag(args);
        navHolder.container.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        Bundle args = (Bundle) view.getTag();
        int position = args.getInt("position");
        ItemSection section = navItems.get(position);
        trackItemClick(section);
        // Sections with sub-items only expand or collapse. Other sections reach updateToolField
        // when the context is a BaseMainActivity and are ignored otherwise.
        if(section.hasItems()) {
            section.toggleExpanded();
        } else if (context instanceof BaseMainActivity) {
            int id = args.getInt("id");
            String title = args.getString("title");
            ((BaseMainActivity) context).updateToolField(id, title);
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Every view type uses the same layout; rows differ only in how onBindViewHolder fills
        // them.
        View view = inflater.inflate(ResourceLayouts.item_nav_menu, parent, false);
        return new NavViewHolder(view);
    }

    public void restoreSelected(List<String> selectedKeys) {
        // Sections are only ever expanded here, never collapsed, so unnamed sections stay as they
        // are, and a repeated key does nothing more because of the isExpanded check.
        for(String key : selectedKeys) {
            for (ItemSection section : navItems) {
                if(section.getTitle().equals(key)){
                    if(!section.isExpanded()) {
                        section.toggleExpanded();
                    }
                }
            }
        }
        notifyDataSetChanged();
    }

    public List<String> getSelectedKeys() {
        List<String> selectedKeys = new ArrayList<>();
        for(ItemSection s : navItems) {
            if(s.isExpanded()) {
                // Only these three sections produce keys, each a fixed string, in the order they
                // appear in navItems; other expanded sections are left out.
                if(s.getTitle().equals(context.getString(StringIds.my_products))) {
                    selectedKeys.add("HAMBURGER_MY_PRODUCTS");
                }
                if(s.getTitle().equals(context.getString(StringIds.wrench_options))) {
                    selectedKeys.add("HAMBURGER_WRENCH_OPTION");
                }
                if(s.getTitle().equals(context.getString(StringIds.legal))) {
                    selectedKeys.add("HAMBURGER_LEGAL");
                }
            }
        }
        return selectedKeys;
    }
}
