package com.alriria.common.iattools.lib.utils.customviews;

import android.content.Context;

import app.resources2.StringIds;

import com.alriria.common.iattools.lib.utils.adapters.ContextualMenuAdapter;

import java.util.ArrayList;

/**
 * Task specific extension for general context menu popup
 */
public class TaskContextMenu extends ContextMenuPopup {

    public TaskContextMenu(Context context, String tag) {
        super(context);

        // Start, reorder and edit entries. The tag is attached to "start_here" only.
        menuItems = new ArrayList<>();
        menuItems.add(new ContextualMenuAdapter.ContextualMenuItem("start_here", context.getString(StringIds.start), tag));
        menuItems.add(new ContextualMenuAdapter.ContextualMenuItem("reorder", context.getString(StringIds.reorder)));
        menuItems.add(new ContextualMenuAdapter.ContextualMenuItem("edit", context.getString(StringIds.edit)));
        adapter.setItems(menuItems);
        refreshItems();
    }
}
