package com.alriria.common.iattools.lib.utils;

import android.graphics.Canvas;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Forwards drag moves and swipes to the listener; q reports dragEnabled, which is false until
 * setDragEnabled is called.
 */
public class ItemTouchCallback extends ItemTouchHelper.Callback {
    private final ItemMoveListener listener;
    private boolean dragEnabled;

    public ItemTouchCallback(ItemMoveListener listener) {
        this.listener = listener;
    }

    @Override
    public void A(RecyclerView.ViewHolder viewHolder, int actionState) {
        // 0 is the idle action state
        if (actionState != 0) {
            // Holders that implement ItemStateListener get onClear whenever a non-idle action
            // begins.
            if(viewHolder instanceof ItemStateListener) {
                ((ItemStateListener) viewHolder).onClear();
            }
        }
        super.A(viewHolder, actionState);
    }

    @Override
    public void B(RecyclerView.ViewHolder viewHolder, int swipeDir) {
        // The swiped holder's m() is passed as the adapter position.
        listener.onSwiped(viewHolder.m());
    }

    public void setDragEnabled(boolean dragEnabled) {
        this.dragEnabled = dragEnabled;
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // Restores full opacity once the interaction has ended.
        viewHolder.itemView.setAlpha(1.0f);

        // onSelected is called after the interaction ends, pairing with the onClear call in A.
        if(viewHolder instanceof ItemStateListener) {
            ((ItemStateListener) viewHolder).onSelected();
        }
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
            // up | down | left | right, no swipe
            final int dragFlags = 15;
            final int swipeFlags = 0;
            return t(dragFlags, swipeFlags);
        } else {
            // up | down, swipe start | end
            final int dragFlags = 3;
            final int swipeFlags = 48;
            return t(dragFlags, swipeFlags);
        }
    }

    @Override
    public boolean q() {
        return dragEnabled;
    }

    @Override
    public void u(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // 1 is the swipe action state
        if (actionState != 1) {
            // For state 1 the base class u is not called, so no default drawing is done while
            // swiping.
            super.u(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    @Override
    public boolean y(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // A move is refused, and onMove is not called, unless both holders return the same o().
        if (viewHolder.o() != target.o()) {
            return false;
        }
        // The m() values of the dragged and target holders become the from and to positions.
        listener.onMove(viewHolder.m(), target.m());
        return true;
    }

    @Override
    public boolean r() {
        return true;
    }
}
