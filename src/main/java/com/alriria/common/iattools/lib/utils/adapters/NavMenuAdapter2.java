/*
 * Backs a navigation menu whose rows are either titles or devices, chosen by each ListItem's
 * index: 0 for title rows (CountedItem) and 1 for device rows (DeviceItem). While binding, every
 * row container gets a Bundle tag describing it and uses this adapter as its click listener.
 * onClick reads that Bundle and, when the context is a BaseMainActivity, calls updateToolField for
 * title rows or selectTool for device rows. A selected title row shows a notification icon;
 * clicking it clears the selection, stores a preference flag and redraws that row.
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

import com.alriria.common.iattools.lib.activities.BaseMainActivity;
import com.alriria.common.iattools.lib.utils.PrefsUtils;
import com.alriria.common.iattools.lib.utils.items.CountedItem;
import com.alriria.common.iattools.lib.utils.items.DeviceItem;
import com.alriria.common.iattools.lib.utils.items.ListItem;

import java.util.ArrayList;

public class NavMenuAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements View.OnClickListener
{
    /**
     * Clicks only reach the activity when this context is a BaseMainActivity; otherwise onClick
     * ends after setting the view id.
     */
    private Context context;
    private ArrayList<ListItem> menuItems;

    public NavMenuAdapter2(Context context)
    {
        this.context = context;
        // Stays empty, with no rows, until setItems supplies a list.
        menuItems = new ArrayList<ListItem>();
    }

    /**
     * Reads the row position saved under preference_key at bind time; -1 means the Bundle carries
     * no position. Only a selected item changes: it becomes unselected, true is written under its
     * value as the preference key, and the row is rebound so its notification icon hides.
     */
    private void clearNotification(Bundle data)
    {
        if (data != null)
        {
            int position = data.getInt("preference_key", -1);
            if (position != -1)
            {
                ListItem item = menuItems.get(position);
                if (item.isSelected())
                {
                    item.setSelected(false);
                    // The editor callback returns null; only the putBoolean side effect is used.
                    PrefsUtils.editPrefs(context, editor -> {
                        editor.putBoolean(item.getValue(), true);
                        return null;
                    });
                    notifyItemChanged(position);
                }
            }
        }
    }

    @Override
    public int getItemCount()
    {
        return menuItems.size();
    }

    @Override
    public int getItemViewType(int position)
    {
        // The item's index is the view type, and onCreateViewHolder accepts only 0 and 1.
        return menuItems.get(position).getIndex();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position)
    {
        ListItem item = menuItems.get(position);
        // The holder's own view type decides the casts below, so a title holder always receives a
        // CountedItem and a device holder a DeviceItem.
        int viewType = viewHolder.getItemViewType();
        switch (viewType)
        {
            case 0:
                TitleViewHolder titleViewHolder = (TitleViewHolder) viewHolder;
                CountedItem titleItem = (CountedItem) item;
                // The count serves as the icon's image resource and is also stored as "id", which
                // onClick applies to the clicked view and passes to updateToolField.
                titleViewHolder.icon.setImageResource(titleItem.getCount());
                titleViewHolder.titleView.setText(titleItem.getName());

                Bundle data = new Bundle();
                data.putInt("id", titleItem.getCount());
                data.putString("title", titleItem.getName());
                data.putInt("type", 0);
                // The bind position is saved so clearNotification can find this item again after a
                // click.
                data.putInt("preference_key", position);
                titleViewHolder.container.setTag(data);
                titleViewHolder.container.setOnClickListener(this);

                // INVISIBLE keeps the icon's space in the layout, so the title does not move when
                // the marker toggles.
                if (item.isSelected())
                    titleViewHolder.notificationIcon.setVisibility(View.VISIBLE);
                else
                    titleViewHolder.notificationIcon.setVisibility(View.INVISIBLE);
                break;
            case 1:
                final SubItemViewHolder arrayItemHolder = (SubItemViewHolder) viewHolder;
                DeviceItem arrayItem = ((DeviceItem)item);
                // setHolder runs before updateVisibility and updateIcon, which take no arguments,
                // so the item has this row's holder when they run.
                arrayItem.setHolder(arrayItemHolder);
                arrayItemHolder.titleView.setText(arrayItem.getName());
                arrayItem.updateVisibility();
                arrayItem.updateIcon();

                Bundle i = new Bundle();
                i.putString("title", arrayItem.getName());
                i.putInt("type", 1);
                // The device's timestamp serves as the tool id that selectTool receives.
                i.putLong("tool_id", arrayItem.getDevice().getTimestamp());
                i.putInt("preference_key", position);
                arrayItemHolder.container.setTag(i);
                arrayItemHolder.container.setOnClickListener(this);
                break;
        }
    }

    @Override
    public void onClick(View v)
    {
        Bundle data = (Bundle)v.getTag();

        // A Bundle without a "type" entry gives -1, and the click is ignored.
        int type = data.getInt("type", -1);
        if (type == -1)
            return;

        // Device rows store no "id", so their clicked view gets id 0.
        v.setId(data.getInt("id", 0));
        if (context instanceof BaseMainActivity)
        {
            if (type == 0)
            {
                int typeId = data.getInt("id");
                String typeTitle = data.getString("title");
                // The notification is cleared before the activity is told about the tool field.
                clearNotification(data);
                ((BaseMainActivity)context).updateToolField(typeId, typeTitle);
            }
            else if (type == 1)
            {
                ((BaseMainActivity)context).selectTool(data.getLong("tool_id"));
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        switch (viewType)
        {
            case 0:
            {
                View view = LayoutInflater.from(parent.getContext()).inflate(ResourceLayouts.sub_item_title_nav_menu, parent, false);
                return new TitleViewHolder(view);
            }
            case 1:
            {
                View view = LayoutInflater.from(parent.getContext()).inflate(ResourceLayouts.sub_item_product_nav_menu, parent, false);
                return new SubItemViewHolder(view);
            }
            default:
            {
                // Any index other than 0 or 1 stops view creation with this exception.
                throw new RuntimeException("Incompatible view type, you must set the right sub item type");
            }
        }
    }

    public void setItems(ArrayList<ListItem> menuItems)
    {
        // Only the reference is replaced; positions already stored in row tags point into the new
        // list once the rows are rebound.
        this.menuItems = menuItems;
    }

    class TitleViewHolder extends RecyclerView.ViewHolder
    {
        LinearLayout container;
        ImageView icon;
        TextView titleView;
        ImageView notificationIcon;

        TitleViewHolder(View view)
        {
            super(view);
            // Both holders look up the same container id, since each inflates its own layout.
            container = (LinearLayout)view.findViewById(ResourceIds.container);
            icon = (ImageView)view.findViewById(ResourceIds.iv_icon);
            titleView = (TextView)view.findViewById(ResourceIds.tv_title);
            notificationIcon = (ImageView)view.findViewById(ResourceIds.iv_notification);
        }
    }

    public class SubItemViewHolder extends RecyclerView.ViewHolder
    {
        public LinearLayout container;
        TextView titleView;
        public ImageView iconSelected;
        public ImageView bluetoothIcon;

        SubItemViewHolder(View view)
        {
            super(view);
            container = (LinearLayout)view.findViewById(ResourceIds.container);
            iconSelected = (ImageView)view.findViewById(ResourceIds.iv_icon_selected);
            bluetoothIcon = (ImageView)view.findViewById(ResourceIds.iv_bluettoh);
            titleView = (TextView)view.findViewById(ResourceIds.tv_title);
        }
    }
}
