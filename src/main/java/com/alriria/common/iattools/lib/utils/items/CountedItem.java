/*
 * Adds a fixed count to a list item. The count is set once in the constructor and, like the name,
 * can only be read afterwards.
 */
package com.alriria.common.iattools.lib.utils.items;

/**
 * {@link ListItem} object containing integer count variable.
 */
public class CountedItem extends ListItem {

    private int count;

    public CountedItem(int count, int index, String name, boolean selected, String value) {
        super(index, name, selected, value);
        this.count = count;
    }

    public int getCount() {
        return count;
    }

    public String getName() {
        return name;
    }
}
