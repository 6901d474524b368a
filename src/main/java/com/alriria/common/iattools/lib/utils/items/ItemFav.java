/*
 * Shows one saved Schedule as a list row: a header with a type icon, label and start date, and an
 * expandable panel with an ExpandableFavView of the schedule's groups. Animation is on by default,
 * so the constructor already adds a one-time layout listener that measures the panel's full height
 * and then hides it. After that, toggles animate the height and the icon turn, or switch
 * visibility at once after setAnimate(false). setup must run before the row is shown or its menu
 * is clicked, and expansion and menu events go to ItemFavListener.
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

import com.alriria.common.iattools.lib.model.Schedule;
import com.alriria.common.iattools.lib.utils.DateFormats;

public class ItemFav extends RelativeLayout implements View.OnClickListener {
    private ImageView expandIcon, typeIcon, menuIcon;
    private TextView nameText, createdTimeText;
    private FrameLayout expandableContainer;
    private ExpandableFavView expandableView;
    private ItemFavListener favListener;
    private Schedule item;
    private Context context;

    private int expandedHeight;
    private boolean firstLayout;
    private boolean expanded;
    /**
     * Starts true, so initViews always takes the measuring branch, whichever constructor runs.
     */
    private boolean animate = true;

    public ItemFav(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public ItemFav(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    /**
     * Callers pass the expanded flag from before the toggle: 500 ms when it is true, which means
     * closing, and 750 ms otherwise.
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
     * Drives the container's layout height: 750 ms when starting from the open state, 500 ms
     * otherwise.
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
        // With this row as the root, inflate returns the row itself, so the click listener below
        // covers the whole row.
        View view = inflate(context, ResourceLayouts.item_fav, this);
        view.setOnClickListener(v -> toggleExpand());
        expandIcon = view.findViewById(ResourceIds.iv_expand);
        typeIcon = view.findViewById(ResourceIds.iv_job_type);
        nameText = view.findViewById(ResourceIds.tv_name);
        createdTimeText = view.findViewById(ResourceIds.tv_created_time);
        menuIcon = view.findViewById(ResourceIds.iv_menu);
        expandableContainer = view.findViewById(ResourceIds.container_expandable_view);

        expandIcon.setOnClickListener(this);
        menuIcon.setOnClickListener(this);

        expandableView = new ExpandableFavView(context);
        // The panel is shown for the first layout pass so its height can be read, then hidden and
        // marked closed; expandedHeight stays 0 until that pass runs.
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
        return DateFormats.formatDate(item.getStartTime());
    }

    private void updateViews() {
        // Only a repeat count of 1 gets the quick icon; 2, 3 and every other value get the
        // sequence icon. The panel gets the groups, a flag that is true only for a repeat count of
        // 3, and the end time.
        if (item.getRepeatCount() == 2 || item.getRepeatCount() == 3) {
            typeIcon.setImageResource(ResourceDrawables.ic_sequence_item_favs);
        } else if (item.getRepeatCount() == 1) {
            typeIcon.setImageResource(ResourceDrawables.ic_quick_item_favs);
        } else {
            typeIcon.setImageResource(ResourceDrawables.ic_sequence_item_favs);
        }
        nameText.setText(item.getLabel());
        createdTimeText.setText(getCreatedTime());
        expandableView.setFavs(item.getGroups(), item.getRepeatCount() == 3, item.getEndTime());
    }

    public boolean isExpanded() {
        return expanded;
    }

    /**
     * The argument is the current state. True shrinks the panel to 0 and turns the icon to 0
     * degrees; false shows the panel, grows it to expandedHeight and turns the icon to 180. The
     * first call starts from height 0.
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
     * In animated mode, animateExpand runs before the flag flips so that it sees the old state. In
     * immediate mode, the container's visibility decides the direction, not the expanded flag.
     */
    public void toggleExpand() {
        if (animate) {
            animateExpand(isExpanded());
            setExpanded(!isExpanded());
        } else {
            if (expandableContainer.getVisibility() == GONE) {
                expandableContainer.setVisibility(VISIBLE);
                expandIcon.setRotation(180);
                setExpanded(true);
            } else {
                expandableContainer.setVisibility(GONE);
                expandIcon.setRotation(0);
                setExpanded(false);
            }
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
            // Needs a listener set through setItemFavListener; the schedule and the menu icon go
            // to the listener as item and anchor.
            favListener.onMenuClick(item, menuIcon);
        }
    }

    /**
     * Only stores the flag. The height measured in the constructor is kept, and turning animation
     * back on does not measure again.
     */
    public void setAnimate(boolean animate) {
        this.animate = animate;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public void setItemFavListener(ItemFavListener favListener) {
        this.favListener = favListener;
    }

    public void setup(Schedule item) {
        this.item = item;
        updateViews();
    }

    public interface ItemFavListener {
        void onExpandChanged(boolean expanded);
        void onMenuClick(Schedule item, View anchor);
    }
}
