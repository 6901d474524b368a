/*
 * Wraps a tightening record as a navigation sub-item and mirrors its state onto a bound row view.
 * The constructor copies the connected and visible flags from the record. Once a holder is
 * attached, the update methods push those flags into the icon, the alpha and the selection marker.
 * Without a holder every update does nothing.
 */
package com.alriria.common.iattools.lib.utils.items;

import android.view.View;

import app.resources2.ResourceDrawables;

import com.alriria.common.iattools.lib.model.TighteningRecord;
import com.alriria.common.iattools.lib.utils.adapters.NavMenuAdapter2;

/**
 * Navigation item containing bluetooth status icon.
 */
public class DeviceItem extends ListItem {

    private boolean connected, visible;

    private TighteningRecord device;
    private NavMenuAdapter2.SubItemViewHolder holder = null;

    public DeviceItem(TighteningRecord device) {
        // The index is fixed at 1, the item starts unselected and it carries no value.
        super(1, device.getTitle(), false, null);
        this.device = device;
        // No holder exists yet, so these calls only store the flags. The views are refreshed after
        // setHolder.
        setConnected(device.isPassed());
        setVisible(device.isActive());
    }

    private boolean hasHolder() {
        return holder != null;
    }

    private void updateAlpha() {
        if (hasHolder()) {
            if (isConnected()) holder.container.setAlpha(1f);
            else               holder.container.setAlpha(0.8f);
        }
    }

    /**
     * Attaching a holder does not redraw it, so callers run updateIcon and updateVisibility
     * afterwards.
     */
    public void setHolder(NavMenuAdapter2.SubItemViewHolder holder) {
        this.holder = holder;
    }

    public TighteningRecord getDevice() {
        return device;
    }

    public String getName() {
        return name;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
        updateIcon();
        updateAlpha();
    }

    public void updateIcon() {
        if (hasHolder()) {
            if (isConnected()) holder.bluetoothIcon.setImageResource(ResourceDrawables.ic_nav_menu_sub_bluetooth_connected);
            else               holder.bluetoothIcon.setImageResource(ResourceDrawables.ic_nav_menu_sub_bluetooth_disconnected);
        }
    }

    /**
     * Stores the flag only; updateVisibility must be called to show or hide the selection icon.
     */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void updateVisibility() {
        if (hasHolder()) {
            if (isVisible()) holder.iconSelected.setVisibility(View.VISIBLE);
            else             holder.iconSelected.setVisibility(View.INVISIBLE);
        }
    }
}
