package com.alriria.common.iattools.lib.utils;

/**
 * ItemTouchCallback calls onClear when a drag or swipe starts and onSelected when that interaction
 * ends.
 */
public interface ItemStateListener {
    void onSelected();

    void onClear();
}
