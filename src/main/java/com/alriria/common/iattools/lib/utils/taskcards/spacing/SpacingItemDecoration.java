/*
 * Adds a fixed bottom offset below each item except the adapter's last one, so the gap appears
 * only between items and the list ends flush.
 */
package com.alriria.common.iattools.lib.utils.taskcards.spacing;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * In pixels, since the value is written straight into the offset Rect.
     */
    private final int spacing;

    /**
     * Constructor.
     *
     * @param spacing The spacing to be provided.
     */
    public SpacingItemDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        //Skip offset for the last item
        int last = parent.getAdapter().getItemCount() - 1;
        if (parent.getChildAdapterPosition(view) != last)
            outRect.bottom = spacing;
    }
}
