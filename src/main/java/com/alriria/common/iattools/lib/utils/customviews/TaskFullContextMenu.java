package com.alriria.common.iattools.lib.utils.customviews;

import android.content.Context;

import app.resources2.ResourceColors;
import app.resources2.StringIds;

import com.alriria.common.iattools.lib.utils.adapters.ContextualMenuAdapter;

import java.util.ArrayList;

/**
 * Task specific extension for general context menu popup
 */
public class TaskFullContextMenu extends ContextMenuPopup {

    public TaskFullContextMenu(Context context, String tag) {
        super(context);

        // Same entries as TaskContextMenu plus a delete entry in red. Only "start_here" carries
        // the tag.
        menuItems = new ArrayList<>();
        menuItems.add(new ContextualMenuAdapter.ContextualMenuItem("start_here", context.getString(StringIds.start), tag));
        menuItems.add(new ContextualMenuAdapter.ContextualMenuItem("reorder", context.getString(StringIds.reorder)));
        menuItems.add(new ContextualMenuAdapter.ContextualMenuItem("edit", context.getString(StringIds.edit)));
        menuItems.add(new ContextualMenuAdapter.ContextualMenuItem("delete", context.getString(StringIds.delete), ResourceColors.color_red));
        adapter.setItems(menuItems);
        refreshItems();
    }
}
