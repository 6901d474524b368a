package com.alriria.common.iattools.lib.utils;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Receives a request to start dragging the given view holder.
 */
public interface DragStartListener {
    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
