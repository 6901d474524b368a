/*
 * Shows one JobRecord event as a list row: a header with a type icon, name, type label and date,
 * and an expandable panel with an ExpandableEventView of the tasks parsed from the record.
 * Clicking the row or the expand icon opens or closes the panel. It switches at once by default;
 * after setAnimate(true) it animates the panel height to a measured expandedHeight and turns the
 * expand icon between 0 and 180 degrees. setup must run before the row is shown or its menu is
 * clicked, because updateViews and the menu callback read item. Expansion changes and menu clicks
 * go out through ItemEventListener.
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

import com.alriria.common.iattools.lib.database.entity.JobRecord;
import com.alriria.common.iattools.lib.database.history.SequenceConverter;
import com.alriria.common.iattools.lib.utils.DateFormats;

import java.util.Date;

public class ItemEvent extends RelativeLayout implements View.OnClickListener {
    private ImageView expandIcon, typeIcon, menuIcon;
    private TextView nameText, typeText, createdTimeText;
    private FrameLayout expandableContainer;
    private ExpandableEventView expandableView;
    private ItemEventListener favListener;
    private JobRecord item;
    private Context context;

    /**
     * The full height of the open panel, read after a layout pass; it stays 0 until measured, and
     * setAnimate takes 0 as the cue to measure.
     */
    private int expandedHeight;
    /**
     * True until the first animateExpand, which then starts from 0 instead of the container's
     * current height.
     */
    private boolean firstLayout;
    private boolean expanded;
    private boolean animate = false;

    public ItemEvent(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    /**
     * The flag picks the length: 500 ms when true and 750 ms when false. Callers pass the expanded
     * state from before the toggle, so closing takes 500 ms and opening takes 750 ms.
     */
    private ValueAnimator createRotationAnimator(float start, float target, boolean duration) {
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(start, target);
        valueAnimator.addUpdateListener(animation -> expandIcon.setRotation((float) animation.getAnimatedValue()));

        if (duration) {
            valueAnimator.setDuration(500);
        } else {
            valueAnimator.setDuration(750);
        }

        return valueAnimator;
    }

    /**
     * Sets the container's layout height on every frame and lays it out again. The length comes
     * from the expanded flag when the animator is made: 750 ms when closing from the open state,
     * 500 ms when opening.
     */
    private ValueAnimator createHeightAnimator(int start, int target) {
        ValueAnimator valueAnimator = ValueAnimator.ofInt(start, target);
        valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
        valueAnimator.addUpdateListener(animation -> {
            expandableContainer.getLayoutParams().height = (int) animation.getAnimatedValue();
            expandableContainer.requestLayout();
        });

        if (isExpanded()) {
            valueAnimator.setDuration(750);
        } else {
            valueAnimator.setDuration(500);
        }

        return valueAnimator;
    }

    private void initViews() {
        View view = inflate(context, ResourceLayouts.item_event_layout, this);
        // The whole row toggles on click, and the expand icon does the same through onClick.
        setOnClickListener(v -> toggleExpand());
        expandIcon = view.findViewById(ResourceIds.iv_expand);
        typeIcon = view.findViewById(ResourceIds.iv_job_type);
        nameText = view.findViewById(ResourceIds.tv_name);
        typeText = view.findViewById(ResourceIds.tv_type);
        createdTimeText = view.findViewById(ResourceIds.tv_created_time);
        menuIcon = view.findViewById(ResourceIds.iv_menu);
        expandableContainer = view.findViewById(ResourceIds.container_expandable_view);

        expandIcon.setOnClickListener(this);
        menuIcon.setOnClickListener(this);

        expandableView = new ExpandableEventView(context);
        expandableView.setShowUpdatedTime(false);
        // initViews runs from the constructor, so this sees animate's initial value, false here. A
        // later setAnimate does not reach this branch and measures expandedHeight itself.
        if (animate) {
            expandableContainer.setVisibility(VISIBLE);
            // Measure the expanded height once, then collapse
            expandableView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    expandableView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    expandedHeight = expandableView.getHeight();
                    expandableContainer.setVisibility(GONE);
                    setExpanded(false);
                }
            });
        }
        expandableContainer.addView(expandableView);
        firstLayout = true;
    }

    private String getCreatedTime() {
        // The record's version is read as epoch milliseconds for the date shown.
        return DateFormats.formatDate(new Date(item.getVersion()));
    }

    private void updateViews() {
        // The source string is parsed as the job type, and null or empty counts as type 1. A
        // non-numeric source makes parseInt throw NumberFormatException. Type 1 gets the quick
        // icon and any other type the sequence icon; the task list gets true only for type 3.
        int type = 1;
        String source = item.getSource();
        if (source != null && !source.isEmpty()) {
            type = Integer.parseInt(source);
        }

        if (type == 1) {
            typeIcon.setImageResource(ResourceDrawables.ic_quick_item_favs);
        } else {
            typeIcon.setImageResource(ResourceDrawables.ic_sequence_item_favs);
        }
        nameText.setText(item.getPayload());
        createdTimeText.setText(getCreatedTime());
        updateTypeText();
        expandableView.setTasks(SequenceConverter.parseHistory(item), type == 3);
    }

    /**
     * Sets a label only for types 1, 2 and 3. Any other value, or an empty source, leaves the
     * earlier text in place.
     */
    private void updateTypeText() {
        String source = item.getSource();
        if (source != null && !source.isEmpty()) {
            int type = Integer.parseInt(source);
            if (type == 2) {
                typeText.setText(StringIds.single_pass);
            }if (type == 3) {
                typeText.setText(StringIds.multiple_pass);
            }else if (type == 1) {
                typeText.setText(StringIds.quick_torque);
            }
        }
    }

    public void setExpandedImmediate(boolean expand) {
        if (!expand) {
            expandableContainer.setVisibility(GONE);
            expandIcon.setRotation(0);
            setExpanded(false);
        } else {
            expandableContainer.setVisibility(VISIBLE);
            expandIcon.setRotation(180);
            setExpanded(true);
        }
    }

    public boolean isExpanded() {
        return expanded;
    }

    /**
     * The argument is the current state, not the target. True shrinks the panel to height 0 and
     * turns the icon back to 0 degrees. False shows the panel, grows it to expandedHeight and
     * turns the icon to 180. A close leaves the container visible at height 0 rather than gone.
     */
    public void animateExpand(boolean expand) {
        int start = expandableContainer.getHeight();
        if (firstLayout) {
            firstLayout = false;
            start = 0;
        }
        if (expand) {
            createHeightAnimator(start, 0).start();
            createRotationAnimator(expandIcon.getRotation(), 0f, expanded).start();
        } else {
            expandableContainer.setVisibility(VISIBLE);
            createHeightAnimator(start, expandedHeight).start();
            createRotationAnimator(expandIcon.getRotation(), 180f, expanded).start();
        }
    }

    /**
     * animateExpand must run before the flag flips, because it and its animators read the state
     * from before the toggle. The listener always gets the new state.
     */
    public void toggleExpand() {
        if (animate) {
            animateExpand(isExpanded());
            setExpanded(!isExpanded());
        } else {
            setExpandedImmediate(!expanded);
        }
        if (favListener != null) {
            favListener.onExpandChanged(expanded);
        }
    }

    @Override
    public void onClick(View v) {
        if (ResourceIds.iv_expand == v.getId()) {
            toggleExpand();
        } else if (ResourceIds.iv_menu == v.getId()) {
            // A menu click needs a listener from setItemFavListener; the listener gets the record
            // and the menu icon to anchor to.
            favListener.onMenuClick(item, menuIcon);
        }
    }

    /**
     * Turning animation on measures the panel only while expandedHeight is still 0; turning it off
     * keeps the measured value.
     */
    public void setAnimate(boolean animate) {
        this.animate = animate;
        if (animate && expandedHeight == 0) {
            measureExpandedHeight();
        }
    }

    /**
     * The panel must be visible for layout to give it a real height. So it is shown, measured on
     * the next layout pass and hidden again only if it was hidden before. The listener removes
     * itself so that it runs once, and requestLayout brings on that pass.
     */
    private void measureExpandedHeight() {
        final boolean wasVisible = expandableContainer.getVisibility() == VISIBLE;
        expandableContainer.setVisibility(VISIBLE);
        expandableView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                expandableView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                expandedHeight = expandableView.getHeight();
                if (!wasVisible) {
                    expandableContainer.setVisibility(GONE);
                }
            }
        });
        expandableView.requestLayout();
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public void setItemFavListener(ItemEventListener favListener) {
        this.favListener = favListener;
    }

    public void setup(JobRecord item) {
        this.item = item;
        updateViews();
    }

    public interface ItemEventListener {
        void onExpandChanged(boolean expanded);

        void onMenuClick(JobRecord item, View anchor);
    }
}
