/*
 * Renders one schedule as a header row (type icon, name, start date, type label) above a
 * collapsible task list held in an ExpandableJobView. setup binds the schedule and fills the
 * nested list. Tapping the header or the arrow toggles the list. With animation off the container
 * simply shows or hides. With animation on, a one-time layout pass measures the list, and later
 * toggles animate the height and arrow rotation. Expansion changes and menu taps go to an ItemFav
 * listener.
 */
package com.alriria.common.iattools.lib.utils.items;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.resources2.ResourceDrawables;
import app.resources2.ResourceIds;
import app.resources2.ResourceLayouts;
import app.resources2.StringIds;

import com.alriria.common.iattools.lib.model.Schedule;
import com.alriria.common.iattools.lib.utils.DateFormats;

/**
 * Expandable widget with date, job type, and button to reveal {@link com.alriria.common.iattools.lib.model.TaskGroup} tasks.
 */
public class ItemJob extends RelativeLayout implements View.OnClickListener {

    private boolean animate = false;
    private Context   context;
    private ExpandableJobView taskList;
    private FrameLayout       expandableContainer;
    private Schedule job;
    private ItemFav.ItemFavListener favListener;
    private ImageView typeIcon;
    private TextView  nameView, typeView, createdTimeView;
    private ImageView expandButton, menuButton;

    private boolean pendingFirstLayout;
    private boolean expanded;
    private int               expandedHeight;

    public ItemJob(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    private ValueAnimator rotationAnimator(float start, float end, boolean isOpen) {

        ValueAnimator valueAnimator = ValueAnimator.ofFloat(start, end);
        // Rotates the arrow on each frame: 0 degrees means collapsed and 180 means expanded,
        // matching applyExpanded.
        valueAnimator.addUpdateListener(animation -> expandButton.setRotation((Float) animation.getAnimatedValue()));
        // isOpen receives the expanded flag before it is toggled, so the arrow rotates in 500 ms
        // when collapsing and in 750 ms when expanding.
        if (isOpen) valueAnimator.setDuration(500);
        else        valueAnimator.setDuration(750);
        return valueAnimator;
    }

    private ValueAnimator heightAnimator(int start, int end) {

        ValueAnimator valueAnimator = ValueAnimator.ofInt(start, end);
        valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

        valueAnimator.addUpdateListener(animation -> {
            // Writes the animated value straight into the container's layout height and requests
            // layout so each frame takes effect.
            expandableContainer.getLayoutParams().height = (Integer) animation.getAnimatedValue();
            expandableContainer.requestLayout();
        });
        // Read before toggleExpanded flips the flag: collapsing takes 750 ms and expanding takes
        // 500 ms, the reverse of the arrow timings.
        if (isExpanded()) valueAnimator.setDuration(750);
        else              valueAnimator.setDuration(500);
        return valueAnimator;
    }

    private void initViews() {

        View taskHeaderLayout = inflate(context, ResourceLayouts.item_job_layout, this);

        expandButton = taskHeaderLayout.findViewById(ResourceIds.iv_expand);
        typeIcon = taskHeaderLayout.findViewById(ResourceIds.iv_job_type);
        nameView = taskHeaderLayout.findViewById(ResourceIds.tv_name);
        typeView = taskHeaderLayout.findViewById(ResourceIds.tv_type);
        createdTimeView = taskHeaderLayout.findViewById(ResourceIds.tv_created_time);
        menuButton = taskHeaderLayout.findViewById(ResourceIds.iv_menu);
        expandableContainer = taskHeaderLayout.findViewById(ResourceIds.container_expandable_view);

        expandButton.setOnClickListener(this);
        menuButton.setOnClickListener(this);

        taskList = new ExpandableJobView(context);

        // animate starts false, so this never runs from the constructor; setAnimate(true)
        // registers the listener instead.
        if (animate) {
            registerHeightListener();
        }

        taskHeaderLayout.setOnClickListener(view -> {
            toggleExpanded();
        });

        // pendingFirstLayout makes the first animated toggle start from height 0 instead of
        // whatever height the container reports.
        expandableContainer.addView(taskList);
        pendingFirstLayout = true;
    }

    private String getCreatedTime() {
        return DateFormats.formatDate(job.getStartTime());
    }

    private void bindJob() {

        // A repeat count of 1 selects the quick icon; every other count uses the sequence icon.
        if (job.getRepeatCount() == 1) typeIcon.setImageResource(ResourceDrawables.ic_quick_item_favs);
        else                           typeIcon.setImageResource(ResourceDrawables.ic_sequence_item_favs);

        nameView.setText(job.getLabel());
        createdTimeView.setText(getCreatedTime());

        bindType();

        // A repeat count of exactly 3 selects the multi-pass adapter, and the schedule end time
        // becomes the list's last-modified date.
        taskList.setJobs(job.getGroups(), job.getRepeatCount() == 3, job.getEndTime());
    }

    /**
     * Maps repeat count 1 to quick torque, 2 to single pass and 3 to multiple pass. Any other
     * count leaves the previous label in place.
     */
    private void bindType() {
        if (job.getRepeatCount() == 2) typeView.setText(StringIds.single_pass);
        if (job.getRepeatCount() == 3) typeView.setText(StringIds.multiple_pass);
        else if (job.getRepeatCount() == 1) typeView.setText(StringIds.quick_torque);
    }

    /**
     * Changes state instantly without animation: the container becomes GONE with the arrow at 0,
     * or VISIBLE with the arrow at 180.
     */
    public void applyExpanded(boolean isExpanded) {
        if (!isExpanded) {
            expandableContainer.setVisibility(View.GONE);
            expandButton.setRotation(0);
            setExpanded(false);
        } else {
            expandableContainer.setVisibility(View.VISIBLE);
            expandButton.setRotation(180);
            setExpanded(true);
        }
    }

    public boolean isExpanded() {
        return expanded;
    }

    /**
     * isOpen is the current expanded state: true shrinks the container to 0, and false shows it
     * and grows it to expandedHeight. For example, on the first toggle after the list measured 300
     * px, the height animates from 0 to 300.
     */
    public void animateExpansion(boolean isOpen) {

        int height = expandableContainer.getHeight();
        if (pendingFirstLayout) {
            pendingFirstLayout = false;
            height = 0;
        }
        if (isOpen) {
            heightAnimator(height, 0).start();
            rotationAnimator(expandButton.getRotation(), 0, expanded).start();
        } else {
            expandableContainer.setVisibility(View.VISIBLE);
            heightAnimator(height, expandedHeight).start();
            rotationAnimator(expandButton.getRotation(), 180, expanded).start();
        }
    }

    public void toggleExpanded() {
        // The animation reads the old state, so setExpanded must come after it.
        if (animate) {
            animateExpansion(isExpanded());
            setExpanded(!isExpanded());
        } else {
            applyExpanded(!expanded);
        }
        // Reports the new state after either path has updated expanded.
        if (favListener != null) favListener.onExpandChanged(expanded);
    }

    @Override
    public void onClick(View view) {

        if (ResourceIds.iv_expand == view.getId()) {
            toggleExpanded();

        } else if (ResourceIds.iv_menu == view.getId()) {
            // Passes the schedule and the menu icon to the listener, which must be set before the
            // menu is tapped.
            favListener.onMenuClick(job, menuButton);
        }
    }

    public void setAnimate(boolean animate) {
        // Registers only on a change from false to true, so repeated setAnimate(true) calls add no
        // extra listeners.
        boolean register = animate && !this.animate;
        this.animate = animate;
        if (register) registerHeightListener();
    }

    /**
     * Shows the container so the task list is measured once for the expand animation, then hides
     * it in the collapsed state.
     */
    private void registerHeightListener() {
        expandableContainer.setVisibility(View.VISIBLE);
        taskList.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed on its first call, so the height is captured once and later layout
                // changes do not update expandedHeight.
                taskList.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                expandedHeight = taskList.getHeight();
                expandableContainer.setVisibility(View.GONE);
                setExpanded(false);
            }
        });
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public void setItemFavListener(ItemFav.ItemFavListener favListener) {
        this.favListener = favListener;
    }

    /**
     * Must run before clicks are handled, since the header texts, the menu callback and
     * getCreatedTime all use the stored schedule.
     */
    public void setup(Schedule job) {
        this.job = job;
        bindJob();
    }
}
