/*
 * Shows a job's task groups, one row per TaskGroup drawn by a TasksWrapper, and handles drag
 * reordering, deleting bolts and applying tightening results to steps. Two lists are kept: groups
 * is what rows display and what gets committed to the job, while pendingGroups receives drag swaps
 * from onMove; setGroups resets both to the same contents. A reorder starts with clearSelection,
 * moves through onMove, and ends in onDataChanged, which via asyncRunner either shows the favorite
 * dialog, commits through selectAll, or falls back to onReset. moveItem records deleteIndex and
 * asks for confirmation, and setAllSelected performs the deletion. asyncRunner must be set through
 * setDivider before setAllSelected or onDataChanged run.
 */
package com.alriria.common.iattools.lib.utils.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import app.ble.BleUtil2;
import app.resources2.ResourceAnimations;
import app.resources2.ResourceColors;
import app.resources2.ResourceIds;
import app.resources2.ResourceLayouts;
import app.resources2.StringIds;

import com.alriria.common.iattools.lib.activities.BaseMainActivity;
import com.alriria.common.iattools.lib.fragments.AlertDialogFragment;
import com.alriria.common.iattools.lib.fragments.AlertOptionsDialogFragment;
import com.alriria.common.iattools.lib.listeners.FragmentActionListener;
import com.alriria.common.iattools.lib.model.Bolt;
import com.alriria.common.iattools.lib.model.Job;
import com.alriria.common.iattools.lib.model.TaskGroup;
import com.alriria.common.iattools.lib.model.TaskMapper;
import com.alriria.common.iattools.lib.model.TighteningResult;
import com.alriria.common.iattools.lib.model.TorqueSpec;
import com.alriria.common.iattools.lib.utils.DragStartListener;
import com.alriria.common.iattools.lib.utils.ItemMoveListener;
import com.alriria.common.iattools.lib.utils.PrefsUtils;
import com.alriria.common.iattools.lib.utils.customviews.TasksWrapper;
import com.alriria.common.iattools.lib.utils.customviews.WrenchJobListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TaskReorderAdapter
        extends SelectableAdapter<TaskReorderAdapter.TaskViewHolder>
        implements ItemMoveListener, FragmentActionListener {

    class TaskViewHolder extends RecyclerView.ViewHolder {
        TasksWrapper tasksWrapper;
        FrameLayout dragHandle;

        TaskViewHolder(View view) {
            super(view);
            tasksWrapper = (TasksWrapper) view.findViewById(ResourceIds.tw);
            ImageView dragIcon = (ImageView) view.findViewById(ResourceIds.iv_drag_icon);
            dragHandle = view.findViewById(ResourceIds.fl_drag);
        }

        public View getTaskView(int position) {
            return tasksWrapper.getTaskView(position);
        }

        public void highlightTask(int position) {
            tasksWrapper.refreshItem(position);
        }
    }

    private static final String logTag = "x";

    private List<TaskGroup> pendingGroups;
    private List<TaskGroup> groups;
    private Context context;
    private int taskCount;
    private Job job;
    private Animation dragAnimation;
    private boolean reorderMode;
    private AlertOptionsDialogFragment reorderDialog;
    private AlertOptionsDialogFragment deleteDialog;
    ItemActionListener callback;
    private final DragStartListener dragListener;
    private WrenchJobListener asyncRunner;
    private int deleteIndex = -1;
    private int selectedSequence = -1;
    private int selectedItem;
    private int selectedGroup;

    public TaskReorderAdapter(Context context, Job job,
                              final DragStartListener dragListener, AlertOptionsDialogFragment.OptionSelectListener listener) {
        this.context = context;
        this.job = job;
        this.dragListener = dragListener;
        groups = new ArrayList<>();
        pendingGroups = new ArrayList<>();
        // setGroups must run before recountTasks, because the count is summed from groups.
        setGroups(job.getTasks());
        selectedSequence = 0;
        selectedItem = 0;
        selectedGroup = 0;
        recountTasks();

        dragAnimation = AnimationUtils.loadAnimation(context,
                ResourceAnimations.drag_animation_translate_in);


        // Both dialogs report choices to the same supplied listener, so their option keys differ
        // by the _reorder and _delete suffixes.
        List<AlertOptionAdapter.AlertOption> options = new ArrayList<>();
        options.add(new AlertOptionAdapter.AlertOption(
                "update_favorite_reorder", context.getString(StringIds.update_favorite)));
        options.add(new AlertOptionAdapter.AlertOption(
                "just_this_time_reorder", context.getString(StringIds.just_this_time)));
        options.add(new AlertOptionAdapter.AlertOption(
                "cancel_reorder", context.getString(StringIds.cancel)));

        AlertOptionsDialogFragment.OptionsBuilder builder = new AlertOptionsDialogFragment.OptionsBuilder(context);
        builder.setTitleRes(StringIds.alert_title);
        builder.setMessageRes(StringIds.reorder_favorite_message);
        builder.setOptions(options);
        builder.setCancelable(false);
        builder.setListener(listener);

        reorderDialog = builder.build();

        List<AlertOptionAdapter.AlertOption> deleteOptions = new ArrayList<>();
        deleteOptions.add(new AlertOptionAdapter.AlertOption(
            "update_favorite_delete", context.getString(StringIds.update_favorite)));
        deleteOptions.add(new AlertOptionAdapter.AlertOption(
            "just_this_time_delete", context.getString(StringIds.just_this_time)));
        deleteOptions.add(new AlertOptionAdapter.AlertOption(
            "cancel_delete", context.getString(StringIds.cancel)));

        AlertOptionsDialogFragment.OptionsBuilder deleteBuilder = new AlertOptionsDialogFragment.OptionsBuilder(context);
        deleteBuilder.setTitleRes(StringIds.alert_title);
        deleteBuilder.setMessageRes(StringIds.delete_favorite_bolt_message);
        deleteBuilder.setOptions(deleteOptions);
        deleteBuilder.setCancelable(false);
        deleteBuilder.setListener(listener);

        deleteDialog = deleteBuilder.build();
    }

    /**
     * On ACTION_DOWN the holder is handed to dragListener to start a drag; returning false leaves
     * the touch event unconsumed.
     */
    private View.OnTouchListener createDragTouchListener(final TaskViewHolder holder) {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int eventAction = event.getActionMasked();
                if (eventAction == MotionEvent.ACTION_DOWN) {
                    dragListener.onStartDrag(holder);
                }
                return false;
            }
        };

    }

    private void hideView(View view) {
        view.setVisibility(View.GONE);
    }

    /**
     * Sums repeat frequencies rather than bolts. For example, groups repeating 2 and 3 times give
     * taskCount 5, which onBindViewHolder passes to each TasksWrapper.
     */
    private void recountTasks() {
        taskCount = 0;
        for (TaskGroup group : groups) {
            taskCount += group.getRepeatFrequency();
        }
    }

    private void setReorderMode(boolean mode) {
        this.reorderMode = mode;
    }

    private void showView(View view) {
        view.setVisibility(View.VISIBLE);
        // The animation restarts every time a row is bound in reorder mode.
        view.startAnimation(dragAnimation);
    }

    @Override
    public void removeItem(int sequenceToRemove) {
        if (groups == null || groups.isEmpty())
            return;

        // currentSequence counts bolts across all groups, not steps: it rises once after all of a
        // bolt's steps. Every step of a bolt numbered sequenceToRemove or later is reset to mode 0
        // with max torque 0. For example, with groups of 2 and 1 bolts and sequenceToRemove 1, the
        // first group's second bolt and the second group's bolt are reset.
        int currentSequence = 0;
        for (TaskGroup group : groups) {
            for (Bolt bolt : group.getBolts()) {
                for (TorqueSpec step : bolt.getTasks()) {
                    if (currentSequence >= sequenceToRemove) {
                        Log.d(logTag, "Result Value changed seq,group " + step.getUnit() + ", " + step.getMinTorque() + ", " + currentSequence);
                        step.setMode(0);
                        step.setMaxTorque(0.0);
                    }
                }
                currentSequence++;
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public void selectItem(int sequenceToSelect) {
        if (groups == null || groups.isEmpty())
            return;

        // Bolts numbered before sequenceToSelect have their mode-0 steps moved to mode 2 with max
        // torque 0, and steps in other modes keep their state. removeItem then resets the bolts
        // from sequenceToSelect onward.
        int currentSequence = 0;
        for (TaskGroup group : groups) {
            for (Bolt bolt : group.getBolts()) {
                for (TorqueSpec step : bolt.getTasks()) {
                    if (currentSequence < sequenceToSelect) {
                        Log.d(logTag, "Result Value changed seq,group " + step.getUnit() + ", " + step.getMinTorque() + ", " + currentSequence);
                        if (step.getMode() == 0) {
                            step.setMode(2);
                            step.setMaxTorque(0);
                        }
                    }
                }
                currentSequence++;
            }
        }
        removeItem(sequenceToSelect);
        notifyDataSetChanged();
    }

    @Override
    public void moveItem(int to, int from) {
        // The to argument is taken as the index of the group to delete, which setAllSelected reads
        // later.
        deleteIndex = to;

        // Favorite jobs use the three-option dialog, whose choice goes to the listener given to
        // the constructor. Other jobs use a plain dialog with this adapter as listener, where
        // onFragmentOpened runs the deletion.
        if (job.isFavorite())
            deleteDialog.show(((BaseMainActivity) context).getSupportFragmentManager(), "Dialog Delete Bolt Sequence");
        else {
            AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(context);
            builder.setTitle(StringIds.delete_item);
            builder.setListener(this);
            builder.setPositiveText(StringIds.delete_accept);
            builder.setNegativeText(StringIds.cancel);
            builder.setMessage(StringIds.delete_item_description);
            builder.setNegativeColor(ResourceColors.dialog_button_color);
            builder.setCancelOnTouchOutside(false);
            AlertDialogFragment alertDialogFragment = builder.create();
            alertDialogFragment.show(((BaseMainActivity) context).getSupportFragmentManager(), "Some tag");
        }
    }

    @Override
    public void setAllSelected(boolean isSelected) {
        // Runs only when asyncRunner confirms. A group repeated more than once loses one
        // repetition and its first bolt; a group repeated once is removed only if other groups
        // remain, so the last group is never removed. For example, a group with frequency 3 drops
        // to 2 and loses bolt 0.
        Runnable listenerAction = () -> {
                if (deleteIndex > -1) {
                    TaskGroup group = groups.get(deleteIndex);
                    if (group.getRepeatFrequency() > 1) {
                        group.setRepeatFrequency(group.getRepeatFrequency() - 1);
                        group.getBolts().remove(0);
                    } else if (groups.size() > 1)
                        groups.remove(deleteIndex);
                }
                // The result is committed to the job, both lists are reset, the count is redone,
                // deleteIndex is cleared, the JOB_EDITED_OFFLINE preference is set to true, and
                // the callback is notified. This runs even when deleteIndex was -1.
                job.setTasks(groups);
                setGroups(groups);
                recountTasks();
                deleteIndex = -1;
                PrefsUtils.editPrefs(context, editor -> {
                    editor.putBoolean("JOB_EDITED_OFFLINE", true);
                    return null;
                });
                if (callback != null)
                    callback.onItemChecked(job, isSelected);
        };

        asyncRunner.confirmAction(listenerAction, null);
    }

    @Override
    public void clearSelection() {
        // Reorder mode shows drag handles and enables items on the next bind.
        setReorderMode(true);
        notifyDataSetChanged();
    }

    @Override
    public void selectAll() {
        setReorderMode(false);
        // Commits the dragged order: the job gets a copy of pendingGroups, and setGroups aligns
        // groups with it.
        job.setTasks(new ArrayList<>(pendingGroups));
        setGroups(pendingGroups);

        // Only non-favorite jobs report the click; asyncRunner is dismissed only if one was set.
        if (!job.isFavorite() && callback != null)
            callback.onItemClicked(job);

        if (asyncRunner != null)
            asyncRunner.onDismiss();
    }

    @Override
    public void setListener(ItemActionListener callback) {
        this.callback = callback;
    }

    @Override
    public void setDivider(WrenchJobListener divider) {
        this.asyncRunner = divider;
    }

    @Override
    public int countItemsInRange(int sequence, int bolt, int itemCount) {
        // Returns the zero-based flat index of a bolt: the bolts of all earlier groups plus bolt +
        // 1, minus the starting -1. For example, with groups of 2 and 3 bolts, sequence 1 and bolt
        // 0 give -1 + 2 + 1 = 2.
        int len = -1;
        for (int i = 0; i <= sequence; i++) {
            int size = groups.get(i).getBolts().size();
            if (i == sequence)
                size = bolt + 1;
            len += size;
        }
        return len;
    }

    @Override
    public View createItemView(TaskMapper location, RecyclerView.ViewHolder viewHolder) {
        // The mapper's bolt position selects the child view inside this row's TasksWrapper.
        return ((TaskViewHolder) viewHolder).getTaskView(location.getBoltPosition());
    }

    @Override
    public void updateRange(int index, int sequence, int itemCount) {
        // These values reach the rows through updateStatus on the next bind. In reorder mode they
        // are stored, but no refresh is triggered.
        selectedSequence = index;
        selectedGroup = sequence;
        selectedItem = itemCount;
        if (!reorderMode) {
            // Outside reorder mode, the inherited selectionMode flag is cleared before rebinding,
            // which turns off row animation in onBindViewHolder.
            selectionMode = false;
            notifyDataSetChanged();
        }
    }

    /** Single item refresh */
    @Override
    public void bindItemView(TaskMapper location, RecyclerView.ViewHolder viewHolder) {
        if (!reorderMode) {
            ((TaskViewHolder) viewHolder).highlightTask(location.getBoltPosition());
        }
    }

    @Override
    public int setOptions(TighteningResult[] results) {
        if (groups == null || groups.isEmpty())
            return 0;

        int result = -1;
        int taskGroupCount = groups.size();
        TaskMapper target = new TaskMapper(0, 0, 0);

        int taskGroupIndex = -1;
        // currentTaskNumber is a flat bolt counter across all groups; each result whose program
        // number equals it is applied to that bolt's steps whose group index equals the result's
        // step number.
        int currentTaskNumber = 0;
        for (TaskGroup group : groups) {
            int currentGroupIndex = 0;
            taskGroupIndex++;
            for (Bolt bolt : group.getBolts()) {
                currentGroupIndex++;
                for (TighteningResult t : results) {
                    Log.d(logTag, "Result Value task history " + t.getProgramNumber()+":"+t.getStepNumber()+":"+t.getPeakTorque());
                    if (t.getProgramNumber() == currentTaskNumber) {
                        Log.d(logTag, "Result Value task match " + t.getStepNumber()+":"+t.getPeakTorque());
                        result = currentTaskNumber;

                        // Counts matching steps only, so the first match gets index 0 whatever its
                        // place among the bolt's steps.
                        int currentSequenceIndex = -1;
                        int taskCount = bolt.getTasks().size();
                        for (TorqueSpec step : bolt.getTasks()) {
                            if (t.getStepNumber() == step.getGroupIndex()) {
                                currentSequenceIndex++;
                                double value;
                                // Step number 1 takes the larger of max angle and target torque
                                // divided by 10, with mode from buffer byte 1. Every other step
                                // number takes target torque when max angle is positive, otherwise
                                // the larger of min angle and target torque, divided by rotations,
                                // with mode from the upper bits of buffer byte 0.
                                int soundIndex = t.getStepNumber() == 1 ? 1 : 0;

                                byte[] parsedBuffer = new byte[2];
                                BleUtil2.writeUnsignedShort(t.getAttempts(), parsedBuffer, 0, false);
                                if (soundIndex == 0) {
                                    value = t.getMaxAngle() > 0 ? (t.getTargetTorque()) : (t.getMinAngle() > t.getTargetTorque() ? t.getMinAngle() : t.getTargetTorque());
                                    value /= t.getRotations();
                                    step.setMode(parsedBuffer[0] >> 4);
                                } else {
                                    value = t.getMaxAngle() > t.getTargetTorque() ? t.getMaxAngle() : t.getTargetTorque();
                                    value /= 10d;
                                    step.setMode(parsedBuffer[1]);
                                }
                                step.setMaxTorque(value);
                                target.setBoltPosition(currentGroupIndex - 1);
                                target.setTaskPosition(currentSequenceIndex);
                                target.setTaskGroupPosition(taskGroupIndex);
                                target.onTaskPositionChanged(taskCount);
                                target.onTaskGroupPositionChanged(taskGroupCount);
                                target.onBoltPositionChanged(0);
                            }
                        }
                    }
                }
                currentTaskNumber++;
            }
        }

        notifyDataSetChanged();
        // Returns one past the last matched bolt number, or 0 when nothing matched. For example,
        // results matching bolts 0 and 2 return 3.
        return result + 1;
    }

    @Override
    public void onBindViewHolder(TaskReorderAdapter.TaskViewHolder viewHolder, int position) {
        TaskGroup group = groups.get(position);

        int offset = 0;
        // Only job type 2 gets an offset: the repeat frequencies of earlier groups summed. For
        // example, frequencies 2 and 3 give position 2 an offset of 5; all other types use 0.
        if (position > 0 && job.getType() == 2)
            for (int j = 0; j < position; j++) {
                offset += groups.get(j).getRepeatFrequency();
            }

        viewHolder.tasksWrapper.initWithMode(group, position, offset, taskCount, job.getType(), asyncRunner);
        viewHolder.tasksWrapper.setAnimate(selectionMode);
        viewHolder.tasksWrapper.setItemsEnabled(reorderMode);
        viewHolder.tasksWrapper.updateStatus(selectedSequence, selectedGroup, selectedItem);

        if (reorderMode)
            showView(viewHolder.dragHandle);
        else
            hideView(viewHolder.dragHandle);
        // A fresh listener is attached on every bind because holders are recycled between
        // positions.
        viewHolder.dragHandle.setOnTouchListener(createDragTouchListener(viewHolder));
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    @Override
    public TaskReorderAdapter.TaskViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(ResourceLayouts.item_task_wrapper, parent, false);
        return new TaskReorderAdapter.TaskViewHolder(view);
    }

    public void setGroups(List<TaskGroup> steps) {
        // The input is copied first because callers pass groups or pendingGroups themselves, which
        // are cleared on the next lines. Afterwards the two lists hold the same elements but stay
        // separate, so drag swaps in pendingGroups leave groups unchanged.
        List<TaskGroup> clone = new ArrayList<>();
        clone.addAll(steps);
        groups.clear();
        pendingGroups.clear();
        groups.addAll(clone);
        pendingGroups.addAll(clone);
        notifyDataSetChanged();
    }

    @Override
    public void onFragmentOpened(AlertDialogFragment dialog) {
        // Confirming the plain delete dialog dismisses it and runs the deletion with isSelected
        // set to false.
        dialog.dismiss();
        this.setAllSelected(false);
    }


    @Override
    public void onFragmentClosed(AlertDialogFragment dialog) {
        dialog.dismiss();
    }

    @Override
    public void onMove(int fromPosition, int toPosition) {
        // Adjacent swaps carry the moved group step by step while the others keep their order. For
        // example, moving 0 to 2 turns [A, B, C] into [B, C, A]. Only pendingGroups changes until
        // a commit.
        if (fromPosition < toPosition) {
            int fpos = fromPosition;
            while (fpos < toPosition) {
                Collections.swap(pendingGroups, fpos, fpos + 1);
                fpos++;
            }
        } else {
            for (int j = fromPosition; j > toPosition; j--) {
                Collections.swap(pendingGroups, j, j - 1);
            }
        }
        notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onSwiped(int position) {
    }

    @Override
    public void onDataChanged() {
        Runnable listenerAction = () -> {
            // A non-empty pending list that differs from groups means the order changed. Favorites
            // ask how to apply the change, while other jobs commit at once. An unchanged order, or
            // a cancelled confirmation, resets.
            if (!pendingGroups.isEmpty() && !pendingGroups.equals(groups)) {
                if (job.isFavorite())
                    reorderDialog.show(((BaseMainActivity) context).getSupportFragmentManager(), "Dialog Reorder Sequence");
                else
                    selectAll();
            } else
                onReset();
        };
        asyncRunner.confirmAction(listenerAction, this::onReset);
    }

    @Override
    public void onReset() {
        // Leaves reorder mode and reloads both lists from the job, discarding any uncommitted drag
        // order.
        setReorderMode(false);
        setGroups(job.getTasks());
    }
}
