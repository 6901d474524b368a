/*
 * Hosts a vertical RecyclerView of task cards inside a RelativeLayout. Nothing is inflated at
 * construction. Either init method stores the group, the layout settings and the listener,
 * inflates the layout into this view on the first call, and builds a fresh TaskCardAdapter from
 * those fields on every call. The other public methods forward to the adapter or layout manager,
 * so they must only run after an init method.
 */
package com.alriria.common.iattools.lib.utils.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.resources2.ResourceIds;
import app.resources2.ResourceLayouts;

import com.alriria.common.iattools.lib.model.TaskGroup;
import com.alriria.common.iattools.lib.utils.NpaLinearLayoutManager;
import com.alriria.common.iattools.lib.utils.adapters.TaskCardAdapter;

public class TasksWrapper extends RelativeLayout {

    private RecyclerView recyclerView;
    private TaskGroup taskData;

    private Context context;
    private TaskCardAdapter adapter;
    private int columnCount;
    private int maxCount;
    private int mode;
    private WrenchJobListener eventListener;
    private int rowType;

    public TasksWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;

    }

    /**
     * Inflates into this view as root on first use, then builds a new adapter from the current fields.
     */
    private void inflateLayout() {

        // On later init calls the layout is already present, so only the adapter is rebuilt and no
        // second copy of the layout is added.
        if (recyclerView != null) {
            setupAdapter();
            return;
        }
        // Inflating with this view as root attaches the layout to it and returns this view, so the
        // lookup below searches its own children.
        View view = inflate(context, ResourceLayouts.task_wrapper, this);
        if (view != null) {
            recyclerView = (RecyclerView) view.findViewById(ResourceIds.rv_task_list);
            setupAdapter();
        }
    }

    private void setupAdapter() {
        // A new adapter is created each time, so any selection or animation flags set on the
        // previous adapter are lost.
        adapter = new TaskCardAdapter(context, taskData, mode, columnCount, maxCount, rowType);
        recyclerView.setLayoutManager(new NpaLinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        adapter.setListener(eventListener);
        // Without an item animator, notifyItemChanged redraws a card in place with no change
        // animation.
        recyclerView.setItemAnimator(null);
    }

    public View getTaskView(int pos) {
        // Returns null when that position is not currently laid out, for example when it is
        // scrolled off screen.
        return recyclerView.getLayoutManager().findViewByPosition(pos);
    }

    public void setItemsEnabled(boolean shouldEnable) {

        if (shouldEnable) {
            adapter.setEnterAnimationEnabled(true);
        } else {
            adapter.setEnterAnimationEnabled(false);
        }
    }

    public void initWithMode(TaskGroup taskGroup, int mode, int colCount, int maxCount, int rowType, WrenchJobListener eventListener) {
        this.rowType = rowType;
        this.taskData = taskGroup;
        this.mode = mode;
        this.columnCount = colCount;
        this.maxCount = maxCount;
        this.eventListener = eventListener;
        inflateLayout();
    }

    /**
     * This variant leaves mode at its previous value, which is 0 if initWithMode was never called.
     */
    public void initWithoutMode(TaskGroup taskGroup, int colCount, int maxCount, int rowType, WrenchJobListener eventListener) {
        this.taskData = taskGroup;
        this.rowType = rowType;
        this.columnCount = colCount;
        this.maxCount = maxCount;
        this.eventListener = eventListener;
        inflateLayout();
    }

    public void updateStatus(int type, int position, int value) {
        adapter.setSelection(type, position, value);
    }

    public void refreshItem(int position) {
        adapter.notifyItemChanged(position);
    }

    public void setAnimate(boolean value) {
        adapter.setFallAnimationEnabled(value);
    }

}
