package com.alriria.common.iattools.lib.utils.customviews;

import android.content.Context;

import app.resources2.StringIds;

import com.alriria.common.iattools.lib.utils.adapters.ContextualMenuAdapter;

import java.util.ArrayList;

/**
 * Task specific extension for general context menu popup
 */
public class QuickTorqueEditMenu extends ContextMenuPopup {

    public QuickTorqueEditMenu(Context context) {
        super(context);

        // Replaces the base list with a single edit entry whose id is "quick_torque_edit";
        // refreshItems then redraws the adapter.
        menuItems = new ArrayList<>();
        menuItems.add(new ContextualMenuAdapter.ContextualMenuItem("quick_torque_edit", context.getString(StringIds.edit)));
        adapter.setItems(menuItems);
        refreshItems();
    }
}
