/*
 * Holds the index, display name, selection flag and value shared by list entries. Only the
 * selection flag can change after construction.
 */
package com.alriria.common.iattools.lib.utils.items;

/**
 * Base object to hold generic list item data.
 */
public class ListItem {

    /**
     * Package-private, so subclasses in this package can expose the name through their own
     * getters.
     */
    String name;
    String value;
    boolean selected;
    int     index;

    public ListItem(int index, String name, boolean selected, String value) {
        this.index = index;
        this.name = name;
        this.selected = selected;
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public int getIndex() {
        return index;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isSelected() {
        return selected;
    }
}
