package com.alriria.common.iattools.lib.utils;

import android.graphics.Canvas;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Forwards drag moves and swipes to the listener; isLongPressDragEnabled reports dragEnabled, which is false until
 * setDragEnabled is called.
 */
public class ItemTouchCallback extends ItemTouchHelper.Callback {
    private final ItemMoveListener listener;
    private boolean dragEnabled;

    public ItemTouchCallback(ItemMoveListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // 0 is the idle action state
        if (actionState != 0) {
            // Holders that implement ItemStateListener get onClear whenever a non-idle action
            // begins.
            if(viewHolder instanceof ItemStateListener) {
                ((ItemStateListener) viewHolder).onClear();
            }
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
        // The swiped holder's getAdapterPosition() is passed as the adapter position.
        listener.onSwiped(viewHolder.getAdapterPosition());
    }

    public void setDragEnabled(boolean dragEnabled) {
        this.dragEnabled = dragEnabled;
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // Restores full opacity once the interaction has ended.
        viewHolder.itemView.setAlpha(1.0f);

        // onSelected is called after the interaction ends, pairing with the onClear call in onSelectedChanged.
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
            return makeMovementFlags(dragFlags, swipeFlags);
        } else {
            // up | down, swipe start | end
            final int dragFlags = 3;
            final int swipeFlags = 48;
            return makeMovementFlags(dragFlags, swipeFlags);
        }
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return dragEnabled;
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // 1 is the swipe action state
        if (actionState != 1) {
            // For state 1 the base class onChildDraw is not called, so no default drawing is done while
            // swiping.
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // A move is refused, and onMove is not called, unless both holders return the same getItemViewType().
        if (viewHolder.getItemViewType() != target.getItemViewType()) {
            return false;
        }
        // The getAdapterPosition() values of the dragged and target holders become the from and to positions.
        listener.onMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return true;
    }
}
