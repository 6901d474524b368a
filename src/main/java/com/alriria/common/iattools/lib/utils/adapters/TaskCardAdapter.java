/*
 * Binds each Bolt of a TaskGroup to a TaskCard list item and optionally animates cards as they are
 * bound. The constructor loads the collapse, shadow and fall-down animations and derives one
 * duration from the bolt count. onBindViewHolder fills the card's step number, tasks and selection
 * state, measures the card height once, and then hands off to the enter (collapse) path or the
 * fall-down path depending on the two flags. Both paths share measuredHeight, targetHeight, the
 * animation instances and the RecyclerView captured in onAttachedToRecyclerView, so the adapter
 * must be attached before any card animates. Menu clicks on a card are forwarded to the optional
 * WrenchJobListener.
 */
package com.alriria.common.iattools.lib.utils.adapters;

import android.animation.ValueAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.resources2.ResourceAnimations;
import app.resources2.ResourceDrawables;
import app.resources2.ResourceIds;
import app.resources2.ResourceLayouts;

import com.alriria.common.iattools.lib.model.Bolt;
import com.alriria.common.iattools.lib.model.TaskGroup;
import com.alriria.common.iattools.lib.utils.DpUtils;
import com.alriria.common.iattools.lib.utils.customviews.TaskCard;
import com.alriria.common.iattools.lib.utils.customviews.WrenchJobListener;

public class TaskCardAdapter extends RecyclerView.Adapter<TaskCardAdapter.TaskCardViewHolder> {
    private final int groupId;
    private RecyclerView recyclerView;
    private Animation fallDownAnimation;
    private Animation collapseShadowAnimation;
    private long animationDuration;
    private int selectedGroup;
    private int selectedItem;
    private TaskGroup dataSource;
    private Animation collapseAnimation;
    private boolean animateEnter = false;
    private boolean animateFall = false;
    private Context context;
    private int stepOffset;
    private int measuredHeight;
    private int targetHeight;
    private int stepsCount;
    private int style;
    private WrenchJobListener listener;

    /**
     * The flag is only read in onBindViewHolder, so it takes effect on the next bind; nothing is
     * rebound here.
     */
    public void setFallAnimationEnabled(boolean flag) {
        this.animateFall = flag;
    }

    /**
     * Rebinds every item so each visible card goes through animateCard at once.
     */
    public void setEnterAnimationEnabled(boolean flag) {
        this.animateEnter = flag;
        notifyDataSetChanged();
    }

    public void setListener(WrenchJobListener listener){
        this.listener = listener;
    }

    public TaskCardAdapter(Context context, TaskGroup dataSource, int groupId, int stepOffset, int stepsCount, int style) {
        this.context = context;
        this.style = style;
        this.stepOffset = stepOffset;
        this.groupId = groupId;
        this.stepsCount = stepsCount;
        this.dataSource = dataSource;

        collapseAnimation = AnimationUtils.loadAnimation(context, ResourceAnimations.item_animation_collapse);
        collapseShadowAnimation = AnimationUtils.loadAnimation(context, ResourceAnimations.item_animation_collapse_shadow);
        // Integer division spread over the bolts, for example 4 bolts give 500 ms; the TaskGroup
        // must hold at least one bolt, since an empty list divides by zero and throws
        // ArithmeticException.
        animationDuration = 2000 / dataSource.getBolts().size();
        collapseAnimation.setDuration(animationDuration);
        collapseShadowAnimation.setDuration(animationDuration);
        // Fill-after keeps the collapsed transform on the view once the animation ends instead of
        // snapping back.
        collapseAnimation.setFillAfter(true);
        collapseShadowAnimation.setFillAfter(true);

        fallDownAnimation = AnimationUtils.loadAnimation(context, ResourceAnimations.item_animation_fall_down);
        fallDownAnimation.setFillBefore(true);
        fallDownAnimation.setDuration(animationDuration);
    }

    /**
     * Only group and item are stored; the full rebind lets onBindViewHolder call start3 on the one
     * card whose group id and position match.
     */
    public void setSelection(int group, int item, int position) {
        this.selectedGroup = group;
        this.selectedItem = item;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return dataSource.getBolts().size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept for animateRecyclerHeight and animateFallDown, which resize the list itself.
        this.recyclerView = recyclerView;
    }

    @Override
    public TaskCardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(ResourceLayouts.item_task_card, parent, false);
        TaskCardViewHolder viewHolder = new TaskCardViewHolder(view);

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final TaskCardViewHolder holder, final int position) {
        // Step numbers are 1-based and continue from earlier groups, so stepOffset 3 at position 0
        // shows step 4.
        holder.taskCard.setStep(stepOffset + position + 1);
        holder.taskCard.setStepsCount(stepsCount);
        holder.taskCard.setRepeatFrequency(dataSource.getRepeatFrequency());
        holder.groupId = groupId;
        holder.itemPosition = position;

        Bolt bolt = dataSource.getBolts().get(position);
        // A bolt with exactly two tasks shows job and target; any other non-empty count shows only
        // the first task; an empty bolt leaves the card's job unset.
        if (!bolt.getTasks().isEmpty()) {
            if (bolt.getTasks().size() == 2) {
                holder.taskCard.setJobAndTarget(bolt.getTasks().get(0), bolt.getTasks().get(1), style);
            } else {
                holder.taskCard.setJob(bolt.getTasks().get(0), style);
            }
        }

        // Cards that do not match the selection are not reset here.
        if (selectedGroup == groupId && selectedItem == position) {
            holder.taskCard.start3();
            holder.taskCard.invalidate();
        }

        // measureHeight measures only once, so every bind reuses the first card's height and
        // targetHeight gets the same value plus 30 px.
        measureHeight(holder.taskCard.getRootView());
        targetHeight = measuredHeight + 30;

        // The enter animation wins when both flags are set.
        if (animateEnter) {
            animateCard(holder.taskCard, position);
        } else if (animateFall) {
            animateFallDown(holder.taskCard, position);
        }
    }

    private void animateRecyclerHeight() {
        ViewGroup recyclerView = (ViewGroup) this.recyclerView;
        // Grows or shrinks the list from its current height to targetHeight over 80% of the card
        // duration, for example 400 ms when the duration is 500 ms.
        ValueAnimator heightAnimator = createHeightAnimator(recyclerView, recyclerView.getHeight(), targetHeight, 0.8f);
        heightAnimator.start();
    }

    private void animateCard(final View view, final int position) {
        final TaskCard card = (TaskCard) view;
        // Ends any running card animation first so a recycled card does not carry an earlier one
        // over.
        card.finishAnimation();
        // The first card never animates; when it is the only bolt it just gets a RelativeLayout
        // parameter set with an 8 dp bottom margin.
        if (position == 0) {

            if (dataSource.getBolts().size() == 1) {
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.bottomMargin = DpUtils.dpToPx(context, 8f);

                view.setLayoutParams(layoutParams);
            }
            return;
        }

        View rootView = view.getRootView();
        // Staggers cards by a quarter duration each from position 1, so with 500 ms position 1
        // starts at once and position 3 after 250 ms.
        long delay = (long) (collapseAnimation.getDuration() * (position - 1) * 0.25f);
        view.postDelayed(new Runnable() {
            @Override
            public void run() {

                // Only the second card adds a 6 dp shadow strip to the root view and drives the
                // list's height change through the shadow animation's start callback.
                if (position == 1) {
                    View shadowView = new View(context);
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DpUtils.dpToPx(context, 6f));
                    shadowView.setLayoutParams(layoutParams);
                    shadowView.setBackground(context.getDrawable(ResourceDrawables.bg_wrench_body_list_item_shadow));
                    // When the root is not a RelativeLayout the runnable exits here, skipping both
                    // the animation and animateHeightToggle.
                    if (!(rootView instanceof RelativeLayout)) {
                        return;
                    }
                    ((RelativeLayout) rootView).addView(shadowView);
                    collapseShadowAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            animateRecyclerHeight();
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    view.startAnimation(collapseShadowAnimation);

                } else {
                    // Later cards share the single collapseAnimation instance.
                    view.startAnimation(collapseAnimation);
                }
                animateHeightToggle(rootView, position);
            }
        }, delay);
    }


    /**
     * The first card stays still; the listener on the shared fall-down animation is replaced on
     * every call.
     */
    private void animateFallDown(final View view, final int position) {
        if (position == 0) {
            return;
        }
        fallDownAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // At the start of the fall the list switches to match-parent width and
                // wrap-content height so it can grow to its content.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                recyclerView.setLayoutParams(layoutParams);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        view.startAnimation(fallDownAnimation);
    }

    /**
     * Linear int animation that writes each frame's value into the target's layout height; the
     * target must already have layout params, and the duration is animationDuration times percent,
     * for example 500 ms × 0.4 = 200 ms.
     */
    private ValueAnimator createHeightAnimator(final View target, int start,
                                               int end, float percent) {
        ValueAnimator animator = ValueAnimator.ofInt(start, end);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int value = (Integer) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = target
                        .getLayoutParams();
                layoutParams.height = value;
                target.setLayoutParams(layoutParams);
            }
        });
        animator.setDuration((long) (animationDuration * percent));
        return animator;
    }

    /**
     * A nonzero cached height is reused; a result of 0 makes the next bind measure again.
     */
    private void measureHeight(View view) {
        if (measuredHeight != 0)
            return;
        // Zero is MeasureSpec.UNSPECIFIED for both axes, so the view reports its natural size.
        view.measure(0, 0);
        measuredHeight = view.getMeasuredHeight();
    }

    /**
     * A layout height of exactly 0 expands from the current height to measuredHeight; any other
     * value, including MATCH_PARENT or WRAP_CONTENT, collapses from measuredHeight to 0, except
     * for the second card.
     */
    private void animateHeightToggle(final View view, final int position) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams.height == 0) {
            ValueAnimator valueAnimator = createHeightAnimator(view, view.getHeight(), measuredHeight, 0.4f);
            valueAnimator.start();

        } else {
            if (position != 1) {
                ValueAnimator valueAnimator = createHeightAnimator(view, measuredHeight, 0, 0.4f);
                valueAnimator.start();
            }
        }
    }

    /**
     * groupId and itemPosition are rewritten on each bind and read when clicked, so a recycled
     * holder reports its latest item.
     */
    class TaskCardViewHolder extends RecyclerView.ViewHolder {

        TaskCard taskCard;
        int groupId;
        int itemPosition;
        int stepIndex;

        TaskCardViewHolder(final View itemView) {
            super(itemView);
            taskCard = itemView.findViewById(ResourceIds.task_card);
            taskCard.setMenuButtonOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read at click time, so one set after the holders are created
                    // still receives clicks; with none set the click is ignored.
                    if (listener != null) {
                        listener.onOptionChosen(groupId, stepIndex, style, v, itemPosition, taskCard.getStatus());
                    }
                }
            });
        }
    }


}
