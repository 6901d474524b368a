/*
 * Models one collapsible navigation-menu section: its title, badge count, optional sub-items and
 * an expanded flag. The adapter binds a row holder through bindHolder, which immediately applies
 * the current expanded state. bindSubItems fills the holder's nested list, and toggleExpanded
 * flips the flag and applies it again. Without a bound holder the state is kept but nothing is
 * drawn.
 */
package com.alriria.common.iattools.lib.utils.items;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.resources2.ResourceDrawables;

import com.alriria.common.iattools.lib.utils.NpaLinearLayoutManager;
import com.alriria.common.iattools.lib.utils.PrefsUtils;
import com.alriria.common.iattools.lib.utils.adapters.NavMenuAdapter;
import com.alriria.common.iattools.lib.utils.adapters.NavMenuAdapter2;

import java.util.ArrayList;

/**
 * Expandable/collapsible widget containing title, list of subitems.
 */
public class ItemSection {

    private int    position, badgeCount;
    private String title;
    private boolean expanded = false, hasItems = false, rememberState = false;
    private ArrayList<ListItem> sectionItems;
    private NavMenuAdapter.NavViewHolder sectionHolder;
    private Context             context;
    private String              prefKey;

    /**
     * Leaves prefKey null and rememberState false, so expanding this section never writes
     * preferences.
     */
    public ItemSection(Context context, int position, String title, ArrayList<ListItem> sectionItems) {
        this.context = context;
        this.position = position;
        this.title = title;
        this.sectionItems = sectionItems;
        updateHasItems();
    }

    public ItemSection(Context context, int position, int badgeCount, String title, ArrayList<ListItem> sectionItems, boolean rememberState, String prefKey) {
        this.context = context;
        this.position = position;
        this.badgeCount = badgeCount;
        this.title = title;
        this.sectionItems = sectionItems;
        this.rememberState = rememberState;
        this.prefKey = prefKey;
        updateHasItems();
    }

    private void applyExpanded() {

        if (sectionHolder == null)
            return;

        if (expanded) {
            sectionHolder.wrenchList.setVisibility(View.VISIBLE);
            sectionHolder.expandIcon.setImageResource(ResourceDrawables.ic_nav_menu_expand_arrow_up);
            // Only expansion is persisted: true is written under prefKey, and collapsing writes
            // nothing.
            if (prefKey != null) PrefsUtils.editPrefs(context, editor -> {
                editor.putBoolean(prefKey, true);
                return null;
            });
            // Any remembered state is cleared once the section has been expanded.
            rememberState = false;
        } else {
            sectionHolder.wrenchList.setVisibility(View.GONE);
            sectionHolder.expandIcon.setImageResource(ResourceDrawables.ic_nav_menu_expand_arrow_down);
        }
    }

    private void updateHasItems() {
        // Computed only in the constructors, so items added to the list later do not change
        // hasItems. A null list and an empty list both count as having no items.
        hasItems = sectionItems != null && sectionItems.size() > 0;
    }

    public void bindHolder(NavMenuAdapter.NavViewHolder holder) {
        this.sectionHolder = holder;
        applyExpanded();
    }

    public ArrayList<ListItem> getSectionItems() {
        return sectionItems;
    }

    public int getBadgeCount() {
        return badgeCount;
    }

    public String getTitle() {
        return title;
    }

    public int getPosition() {
        return position;
    }

    public boolean hasItems() {
        return hasItems;
    }

    public boolean isExpanded() {
        return expanded;
    }

    /**
     * Builds a new NavMenuAdapter2 on every call. With no items, both the arrow and the nested
     * list are hidden.
     */
    public void bindSubItems() {
        if (sectionHolder == null) return;
        if (hasItems()) {
            sectionHolder.expandIcon.setVisibility(View.VISIBLE);

            NavMenuAdapter2 adapter = new NavMenuAdapter2(context);
            sectionHolder.wrenchList.setLayoutManager(new NpaLinearLayoutManager(context, RecyclerView.VERTICAL, false));
            sectionHolder.wrenchList.setAdapter(adapter);
            adapter.setItems(getSectionItems());
        } else {
            sectionHolder.expandIcon.setVisibility(View.GONE);
            sectionHolder.wrenchList.setVisibility(View.GONE);
        }
    }

    public boolean isRememberState() {
        return rememberState;
    }

    /**
     * Flips the flag and redraws through applyExpanded. For example, from collapsed, one call
     * shows the list, swaps to the up arrow and stores true under prefKey.
     */
    public void toggleExpanded() {
        expanded = !expanded;
        applyExpanded();
    }
}
