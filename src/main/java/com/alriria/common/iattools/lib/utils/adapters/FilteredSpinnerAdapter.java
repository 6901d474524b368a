/*
 * Backs a spinner that shows only the NamedToggle items whose isVisible is true, while the hidden
 * items stay in the same list. The spinner works in positions among the visible items: getCount
 * counts them, and bindView maps each position back to a full-list index with toListIndex before
 * setting the label. The public helpers convert between the two numberings and search by name, so
 * callers must keep track of which numbering each helper takes and returns.
 */
package com.alriria.common.iattools.lib.utils.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.resources2.ResourceIds;
import app.resources2.ResourceLayouts;

import com.alriria.common.iattools.lib.utils.items.NamedToggle;

import java.util.ArrayList;

public class FilteredSpinnerAdapter extends ArrayAdapter<NamedToggle> {
    private Context context;
    private LayoutInflater inflater;
    private ArrayList<NamedToggle> items;

    public FilteredSpinnerAdapter(Context context, int resource, ArrayList<NamedToggle> items) {
        // getView and getDropDownView both inflate item_form_drop_down through bindView, so the
        // resource given here does not shape the rows this adapter returns.
        super(context, resource, 0, items);
        this.context = context;
        this.items = items;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private View bindView(int position, View convertView, ViewGroup parent) {
        View content;
        if(convertView == null) {
            content = inflater.inflate(ResourceLayouts.item_form_drop_down, parent, false);
        } else {
            content = convertView;
        }

        // The position counts visible items only: with A (visible), B (hidden) and C (visible),
        // position 1 maps to index 2.
        NamedToggle item = this.items.get(toListIndex(position));
        TextView label = content.findViewById(ResourceIds.label);
        label.setText(item.getName());

        return content;
    }

    // converts selectable position to absolute form
    private int toListIndex(int selectablePosition) {
        int selectableCount = 0;
        for(int i = 0; i < items.size(); i++) {
            if(items.get(i).isVisible()) {
                if(selectablePosition == selectableCount) {
                    return i;
                }
                selectableCount++;
            }
        }
        // Reached when the position is at or beyond the visible count.
        return -1;
    }

    public NamedToggle getVisibleItem(int position) {
        // This bound uses the visible count, not the full list size.
        if(getCount() > position) {
            NamedToggle item = items.get(toListIndex(position));
            if(item != null) {
                return item;
            }
        }
        return null;
    }

    // converts selectable position to an index in the full list
    public int toSelectableIndex(int filteredPosition) {
        int selectableCount = -1;
        for(int i = 0; i < items.size(); i++) {
            if(items.get(i).isVisible()) {
                selectableCount++;
            }
            // The check runs after each item, so the first visible item that brings the count up
            // to filteredPosition is returned: with A hidden and B visible, position 0 gives index
            // 1; when nothing matches, the result is 0.
            if(selectableCount == filteredPosition) {
                return i;
            }
        }
        return 0;
    }

    // find position of a string in data set
    public int findPosition(String name) {
        // position counts every item, hidden ones included, so the result is a full-list index;
        // matching ignores case and dots, so "N.m" finds "nm".
        int position = 0;
        name = name.toLowerCase().replace(".", "");
        for(NamedToggle item : items) {
            String itemName = item.getName().toLowerCase().replace(".", "");
            if(itemName.equals(name)) {
                return position;
            }
            position++;
        }
        return -1;
    }

    // converts an index in the full list to selectable position; hidden items map to the last selectable position
    public int toPosition(int listIndex) {
        int selectableCount = -1;
        for(int i = 0; i <= listIndex; i++) {
            if(items.get(i).isVisible()) {
                selectableCount++;
            }
        }
        // listIndex must be a valid index: with A visible, B hidden and C visible, index 2 gives
        // 1, and index 1 gives getCount() - 1, which is also 1.
        if(!items.get(listIndex).isVisible()) {
            return getCount() - 1;
        }
        return selectableCount;
    }

    public void setItems(ArrayList<NamedToggle> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // The count is redone on each call, so a change in visibility or a replaced list shows up
        // on the next call.
        int count = 0;
        for(NamedToggle item : this.items) {
            if(item.isVisible()) {
                count++;
            }
        }
        return count;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return bindView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return bindView(position, convertView, parent);
    }
}
