/*
 * Shows a list of menu entries in a popup window. The constructor inflates a layout holding a
 * RecyclerView, attaches a ContextualMenuAdapter to it, and lets outside touches dismiss the
 * popup. Entries come from setItems, or from a subclass that fills menuItems itself, and the click
 * listener is passed straight to the adapter. refreshItems only asks the adapter to rebind its
 * rows.
 */
package com.alriria.common.iattools.lib.utils.customviews;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import androidx.recyclerview.widget.RecyclerView;

import app.resources2.ResourceIds;
import app.resources2.ResourceLayouts;

import com.alriria.common.iattools.lib.utils.NpaLinearLayoutManager;
import com.alriria.common.iattools.lib.utils.adapters.ContextualMenuAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Generic ContextMenuPopup class.
 * <p/>
 * Gets items from child
 */
public class ContextMenuPopup extends PopupWindow {

    /**
     * Starts as an empty list so it is never null before setItems; subclasses replace it with
     * their own list.
     */
    protected List<ContextualMenuAdapter.ContextualMenuItem> menuItems = new ArrayList<>();
    protected RecyclerView recyclerView;
    protected ContextualMenuAdapter adapter;
    protected Context context;


    public ContextMenuPopup(Context context) {

        // The parent is null because a popup has no hierarchy to attach to, and both dimensions
        // wrap content so the popup sizes to its rows.
        super(((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(ResourceLayouts.context_menu_layout, null)
                , ViewGroup.LayoutParams.WRAP_CONTENT
                , ViewGroup.LayoutParams.WRAP_CONTENT);

        this.context = context;
        adapter = new ContextualMenuAdapter(context);
        // The inflated layout must contain a RecyclerView under this id, or the next line fails.
        recyclerView = (RecyclerView) getContentView().findViewById(ResourceIds.menu_items);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new NpaLinearLayoutManager(this.context));
        // setElevation exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= 21) {
            this.setElevation(5.0f);
        }
        // On older platform versions a PopupWindow only reacts to outside touches when it has a
        // background, so one is set before enabling them.
        this.setBackgroundDrawable(new BitmapDrawable());
        this.setOutsideTouchable(true);
    }

    public void refreshItems() {
        adapter.notifyDataSetChanged();
    }

    public void setItemClickListener(ContextualMenuAdapter.MenuItemClickListener listener) {
        adapter.setListener(listener);
    }

    /**
     * Keeps the caller's list as menuItems; refreshItems can be called afterwards to force the
     * rows to rebind.
     */
    public void setItems(List<ContextualMenuAdapter.ContextualMenuItem> items) {
        this.menuItems = items;
        adapter.setItems(this.menuItems);

    }
}
