package com.alriria.common.iattools.lib.utils;

/**
 * ItemTouchCallback reports drag moves here by adapter position, and swipes by the swiped item's
 * adapter position.
 */
public interface ItemMoveListener {
    void onMove(int fromPosition, int toPosition);
    void onSwiped(int adapterPosition);
}
