/*
 * Flattens a Job's task groups, each holding bolts that hold torque specs, into an ordered list of
 * step cards for a RecyclerView, and can switch to a reorder mode that shows one draggable row per
 * group. rebuildItems computes the order as TaskMapper entries (group, bolt, task) and stamps unit
 * and sequence numbers onto the specs; findPosition recomputes the same order to turn a mapper
 * back into a list index. Drags change only the working copies groupsBackup and
 * visibleItemsBackup, which selectAll copies into the live lists and onReset discards. Tightening
 * results arrive through setOptions and update each spec's mode and expected torque, and
 * updateRange marks the active card. Deletion is split in two: moveItem stores the positions and
 * opens a dialog, and setAllSelected removes the entries.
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

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.recyclerview.widget.RecyclerView;

import app.ble.BleUtil2;
import app.resources2.ResourceAnimations;
import app.resources2.ResourceColors;
import app.resources2.ResourceIds;
import app.resources2.ResourceLayouts;
import app.resources2.StringIds;

import com.google.gson.Gson;
import com.alriria.common.iattools.lib.activities.BaseMainActivity;
import com.alriria.common.iattools.lib.database.history.SequenceConverter;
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
import com.alriria.common.iattools.lib.utils.customviews.TaskCard;
import com.alriria.common.iattools.lib.utils.customviews.TasksWrapper;
import com.alriria.common.iattools.lib.utils.customviews.WrenchJobListener;
import com.alriria.common.iattools.lib.utils.sorting.RankComparator;
import com.alriria.common.iattools.lib.utils.sorting.SortKeyComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TaskSequenceAdapter extends SelectableAdapter<TaskSequenceAdapter.BaseTaskHolder> implements FragmentActionListener {
    private static final String TAG = TaskSequenceAdapter.class.getSimpleName();

    public static class BaseTaskHolder extends RecyclerView.ViewHolder {
        public BaseTaskHolder(@NonNull View itemView) {
            super(itemView);
        }
    }

    private Context context;
    private Job sequence;
    private final DragStartListener touchHandler;
    private SelectableAdapter.ItemActionListener expandListener;
    private WrenchJobListener reorderListener;
    private RecyclerView recyclerView;
    /**
     * Chooses between the card layout (one row per visible step) and the wrapper layout (one row
     * per group); the item count and view type both follow it.
     */
    private boolean reorderMode;
    private Animation slideInAnimation;
    /**
     * maxHeight is the group count times the first group's repeat frequency, passed to each
     * wrapper; measuredHeight caches the first measured card height.
     */
    private int maxHeight, measuredHeight;
    /**
     * Together these three identify the card that plays its active animation; updateRange sets
     * them.
     */
    private int activeGroupPosition, activeTaskPosition, activeBoltPosition;
    /**
     * Set by moveItem and consumed by setAllSelected; -1 means no deletion is pending.
     */
    private int deleteGroupPosition, deleteTaskPosition;
    private AlertOptionsDialogFragment deleteDialog;
    private AlertOptionsDialogFragment reorderDialog;

    /**
     * Flattened order of step cards; each entry points into groups by group, bolt and task index.
     */
    private List<TaskMapper> visibleItems;
    private List<TaskGroup> groups;
    /**
     * Working copies for reorder mode; groupsBackup holds the same TaskGroup objects in a separate
     * list, so swapping its order leaves groups untouched until selectAll copies it back.
     */
    private List<TaskMapper> visibleItemsBackup;
    private List<TaskGroup> groupsBackup;

    public TaskSequenceAdapter(Context context, Job job, DragStartListener touchHandler,
                               AlertOptionsDialogFragment.OptionSelectListener alertOptionListener) {
        this.context = context;
        this.sequence = job;
        this.touchHandler = touchHandler;
        visibleItems = new ArrayList<>();

        // groups is whatever list the job returns; selectAll and setAllSelected change it in
        // place, and setAllSelected also writes it back with setTasks.
        groups = job.getTasks();
        rebuildItems(groups, visibleItems);

        // The backup lists must exist before resetItems runs, because it clears them and then
        // fills them from visibleItems and groups.
        visibleItemsBackup = new ArrayList<>();
        groupsBackup = new ArrayList<>();
        resetItems(visibleItems);
        activeGroupPosition = 0;
        activeTaskPosition = 0;
        activeBoltPosition = 0;
        deleteGroupPosition = -1;
        deleteTaskPosition = -1;
        // recalcTotalCount reads groups, so it runs only after groups is assigned.
        recalcTotalCount();
        slideInAnimation = AnimationUtils.loadAnimation(context, ResourceAnimations.drag_animation_translate_in);

        // Reorder dialog
        List<AlertOptionAdapter.AlertOption> options = new ArrayList<>();
        // The option keys tell the shared alertOptionListener whether a choice came from the
        // reorder dialog or the delete dialog, since both dialogs use that same listener.
        options.add(new AlertOptionAdapter.AlertOption("update_favorite_reorder", context.getString(StringIds.update_favorite)));
        options.add(new AlertOptionAdapter.AlertOption("just_this_time_reorder", context.getString(StringIds.just_this_time)));
        options.add(new AlertOptionAdapter.AlertOption("cancel_reorder", context.getString(StringIds.cancel)));
        AlertOptionsDialogFragment.OptionsBuilder optionsBuilder = new AlertOptionsDialogFragment.OptionsBuilder(context);
        optionsBuilder.setTitleRes(StringIds.alert_title);
        optionsBuilder.setMessageRes(StringIds.reorder_favorite_message);
        optionsBuilder.setOptions(options);
        optionsBuilder.setCancelable(false);
        optionsBuilder.setListener(alertOptionListener);
        reorderDialog = optionsBuilder.build();

        // Delete dialog
        options = new ArrayList<>();
        options.add(new AlertOptionAdapter.AlertOption("update_favorite_delete", context.getString(StringIds.update_favorite)));
        options.add(new AlertOptionAdapter.AlertOption("just_this_time_delete", context.getString(StringIds.just_this_time)));
        options.add(new AlertOptionAdapter.AlertOption("cancel_delete", context.getString(StringIds.cancel)));
        optionsBuilder = new AlertOptionsDialogFragment.OptionsBuilder(context);
        optionsBuilder.setTitleRes(StringIds.alert_title);
        optionsBuilder.setMessageRes(StringIds.delete_favorite_bolt_message);
        optionsBuilder.setOptions(options);
        optionsBuilder.setCancelable(false);
        optionsBuilder.setListener(alertOptionListener);
        deleteDialog = optionsBuilder.build();
    }

    /**
     * Counts specs up to and including the first one whose group index is 1; for group indexes 0,
     * 0, 1, 0 the result is 3, and an empty list gives 0.
     */
    private int countSteps(List<TorqueSpec> tasks) {
        int count = 0;
        for (TorqueSpec spec : tasks) {
            count++;
            if (spec.getGroupIndex() == 1)
                break;
        }
        return count;
    }

    /**
     * Largest countSteps value over every bolt of every group; it sets how many step levels
     * rebuildItems and findPosition walk.
     */
    private int maxStepsCount(List<TaskGroup> groups) {
        int maxSteps = 0;
        for (TaskGroup group : groups) {
            for (Bolt bolt : group.getBolts()) {
                int steps = countSteps(bolt.getTasks());
                if (maxSteps < steps)
                    maxSteps = steps;
            }
        }
        return maxSteps;
    }

    @NonNull
    @Override
    public BaseTaskHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The layout follows reorderMode; getItemViewType returns a different type per mode, so
        // holders from one layout are kept apart from the other and never rebound with the wrong
        // class.
        if (reorderMode) {
            return new TaskWrapperHolder(LayoutInflater.from(parent.getContext()).inflate(ResourceLayouts.item_task_wrapper, parent, false));
        } else {
            return new TaskCardHolder(LayoutInflater.from(parent.getContext()).inflate(ResourceLayouts.item_task_card, parent, false));
        }
    }

    private View.OnTouchListener createTouchListener(TaskWrapperHolder holder) {
        return new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Starts a drag only on the first touch down and returns false, so the event is
                // not consumed and other handlers still see it.
                if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    touchHandler.onStartDrag(holder);
                }
                return false;
            }
        };
    }

    /**
     * Task positions 0, 1 and 2 map to the labels A, B and C; any other position returns 0,
     * meaning no label resource.
     */
    @StringRes
    private int getSpecialLabel(int taskPosition) {
        switch (taskPosition) {
            case 0:
                return StringIds.A;
            case 1:
                return StringIds.B;
            case 2:
                return StringIds.C;
        }
        return 0;
    }

    /**
     * Reorder mode binds one group per row from groupsBackup; card mode resolves the mapper at
     * this position through groups to a single spec and fills the card from it.
     */
    @Override
    public void onBindViewHolder(BaseTaskHolder holder, int position) {
        TaskMapper mapper = visibleItems.get(position);
        Bolt bolt = groups.get(mapper.getTaskGroupPosition()).getBolts().get(mapper.getBoltPosition());
        TorqueSpec torque = bolt.getTasks().get(mapper.getTaskPosition());
        int offset = 0;
        // Only for sequence type 3: the offset is the position times the first group's repeat
        // frequency, so position 2 with a frequency of 4 gives 8.
        if (position > 0 && sequence.getType() == 3) {
            for (int i = 0; i < position; i++)
                offset += sequence.getTasks().get(0).getRepeatFrequency();
        }

        if (reorderMode) {
            TaskWrapperHolder wrapperHolder = (TaskWrapperHolder) holder;
            TaskGroup grp = groupsBackup.get(position);
            wrapperHolder.tasksWrapper.initWithoutMode(grp, offset, maxHeight, sequence.getType(), reorderListener);
            wrapperHolder.tasksWrapper.setItemsEnabled(reorderMode);
            wrapperHolder.tasksWrapper.updateStatus(position, activeTaskPosition, activeBoltPosition);

            if (reorderMode) {
                showView(wrapperHolder.dragContainer);
            } else {
                hideView(wrapperHolder.dragContainer);
            }

            wrapperHolder.dragContainer.setOnTouchListener(createTouchListener(wrapperHolder));
        } else {
            TaskCardHolder cardHolder = (TaskCardHolder) holder;
            cardHolder.taskCard.setStep(torque.getUnit());
            cardHolder.taskCard.setStepsCount(torque.getSequence());

            // A spec with group index 1 is shown together with the spec right after it in the same
            // bolt, so such a spec needs a following task.
            if (torque.getGroupIndex() == 1) {
                TorqueSpec reversedTask = bolt.getTasks().get(mapper.getTaskPosition() + 1);
                cardHolder.taskCard.setJobAndTargetWithLabel(reversedTask, torque, sequence.getType(), StringIds.C);
            } else {
                cardHolder.taskCard.setJobWithLabel(torque, sequence.getType(), getSpecialLabel(mapper.getTaskPosition()));
            }
            // The holder fields take these values as assigned: position holds the group index,
            // groupPosition the task index and childPosition the bolt index; the menu click passes
            // them on in that order.
            cardHolder.position = mapper.getTaskGroupPosition();
            cardHolder.groupPosition = mapper.getTaskPosition();
            cardHolder.childPosition = mapper.getBoltPosition();
            // Only the card whose group, bolt and task all match the active triple starts its
            // animation.
            if (activeGroupPosition == mapper.getTaskGroupPosition() &&
                    activeTaskPosition == mapper.getTaskPosition() &&
                    activeBoltPosition == mapper.getBoltPosition()) {
                cardHolder.taskCard.start3();
            }
            cardHolder.taskCard.invalidate();

            // Measures only while measuredHeight is still 0, so later binds skip the measure pass.
            measureHeight(cardHolder.taskCard.getRootView());
        }
    }

    class TaskWrapperHolder extends BaseTaskHolder {
        TasksWrapper tasksWrapper;
        FrameLayout dragContainer;

        TaskWrapperHolder(@NonNull View itemView) {
            super(itemView);
            tasksWrapper = itemView.findViewById(ResourceIds.tw);
            ImageView dragView = itemView.findViewById(ResourceIds.iv_drag_icon);
            dragContainer = itemView.findViewById(ResourceIds.fl_drag);
        }
    }

    class TaskCardHolder extends BaseTaskHolder {
        TaskCard taskCard;
        int position, groupPosition, childPosition;

        TaskCardHolder(@NonNull View itemView) {
            super(itemView);
            taskCard = itemView.findViewById(ResourceIds.task_card);
            // Forwards the bound indexes, the sequence type and the card's current status to the
            // reorder listener; nothing happens if no listener is set.
            taskCard.setMenuButtonOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (reorderListener != null) {
                        reorderListener.onOptionChosen(position, groupPosition, sequence.getType(), view, childPosition, taskCard.getStatus());
                    }
                }
            });

        }
    }

    /**
     * Builds the flattened order: for each step level i it walks groups and bolts in order,
     * skipping bolts with i or fewer steps. Specs with group index 0 are appended level by level;
     * all other specs are collected, sorted and appended after every level. For two groups with
     * one bolt each and group indexes 0, 1 the order is (0,0,0), (1,0,0), then the two level-1
     * entries after sorting.
     */
    private void rebuildItems(List<TaskGroup> groups, List<TaskMapper> mappers) {
        Log.i("JSON", new Gson().toJson(SequenceConverter.toToolSteps(sequence)));

        int maxSteps = maxStepsCount(groups);
        List<TorqueSpec> sortedSpecs = new ArrayList<>();
        List<TorqueSpec> rankedSpecs = new ArrayList<>();
        List<TaskMapper> rankedMappers = new ArrayList<>();
        for (int i = 0; i < maxSteps; i++) {
            int groupsSize = groups.size();
            List<TaskMapper> unsorted = new ArrayList<>();
            for (int j = 0; j < groupsSize; j++) {
                List<Bolt> bolts = groups.get(j).getBolts();
                for (int k = 0; k < bolts.size(); k++) {
                    Bolt bolt = groups.get(j).getBolts().get(k);
                    int levelSteps = countSteps(bolt.getTasks());
                    if (levelSteps <= i)
                        continue;

                    TorqueSpec spec = bolt.getTasks().get(i);
                    TaskMapper mapper = new TaskMapper(j, k, i);
                    if (spec.getGroupIndex() == 0) {
                        sortedSpecs.add(spec);
                        unsorted.add(mapper);
                    } else {
                        // Stores the group index in the spec before RankComparator sorts the spec
                        // list.
                        spec.setPrecision(j);
                        rankedSpecs.add(spec);
                        rankedMappers.add(mapper);
                    }
                }
            }
            // Entries for level i are added only after all groups are scanned, keeping group and
            // bolt order within a level.
            mappers.addAll(unsorted);
        }

        // Mappers and specs are sorted by separate comparators, so their orders are not tied to
        // each other here.
        Collections.sort(rankedMappers, new SortKeyComparator());
        Collections.sort(rankedSpecs, new RankComparator());
        sortedSpecs.addAll(rankedSpecs);
        assignPositions(groups, sortedSpecs);
        mappers.addAll(rankedMappers);
    }

    /**
     * Gives every spec of bolt j in group i the unit prevCount + j + 1, where prevCount sums the
     * repeat frequencies of the groups before it. With frequencies 2 and 3, group 0's bolts get
     * units 1 and 2 and group 1's first bolt gets 3. Because the backup groups share these spec
     * objects, a rebuild from groupsBackup rewrites the units seen through groups too.
     */
    private void assignPositions(List<TaskGroup> groups, List<TorqueSpec> tasks) {
        int prevCount = 0;
        for (int i = 0; i < groups.size(); i++) {
            TaskGroup group = groups.get(i);
            for (int j = 0; j < group.getBolts().size(); j++) {
                Bolt bolt = group.getBolts().get(j);
                for (TorqueSpec spec : bolt.getTasks()) {
                    spec.setUnit(prevCount + j + 1);
                }
            }
            prevCount = prevCount + group.getRepeatFrequency();
        }
        // Every collected spec gets the same sequence value, the total repeat frequency of all
        // groups.
        for (int i = 0; i < tasks.size(); i++) {
            tasks.get(i).setSequence(prevCount);
        }
    }

    /**
     * Locates "flattened" position of (sub)task in the TaskSequenceAdapter.
     *
     * @param mapper containing the task we are looking for
     * @return position
     */
    public int findPosition(TaskMapper mapper) {
        // Replays the ordering of rebuildItems on the current groups without building a list:
        // level entries with group index 0 are counted as they are met, and the rest are collected
        // and sorted, then placed after the last counted index.
        int maxSteps = maxStepsCount(groups);
        int index = -1;
        List<TaskMapper> sorted = new ArrayList<>();
        for (int i = 0; i < maxSteps; i++) {
            int groupsSize = groups.size();
            for (int j = 0; j < groupsSize; j++) {
                List<Bolt> bolts = groups.get(j).getBolts();
                for (int k = 0; k < bolts.size(); k++) {
                    Bolt bolt = bolts.get(k);
                    int levelSteps = countSteps(bolt.getTasks());
                    if (levelSteps <= i)
                        continue;

                    TorqueSpec spec = bolt.getTasks().get(i);
                    if (spec.getGroupIndex() == 0) {
                        index++;
                        if (mapper.getTaskGroupPosition() == j &&
                                mapper.getBoltPosition() == k &&
                                mapper.getTaskPosition() == i) {
                            return index;
                        }
                    } else {
                        sorted.add(new TaskMapper(j, k, i));
                    }
                }
            }
        }
        Collections.sort(sorted, new SortKeyComparator());
        for (int i = 0; i < sorted.size(); i++) {
            // Sorted entries are matched with TaskMapper.equals, while level entries are compared
            // field by field.
            if (sorted.get(i).equals(mapper))
                return (index + i + 1);
        }

        // A mapper that is not found gives 0, the same result as the first position.
        return 0;
    }

    /**
     * Reorder mode shows one row per group, so the count switches with the mode.
     */
    @Override
    public int getItemCount() {
        return (!reorderMode) ? visibleItems.size() : groups.size();
    }

    @Override
    public int getItemViewType(int position) {
        return (reorderMode) ? 0 : 1;
    }

    /**
     * Searches visibleItems for the exact group, bolt and task triple and returns its index; with
     * no match it returns 0.
     */
    @Override
    public int countItemsInRange(int unit, int seq, int step) {
        for (int i = 0; i < visibleItems.size(); i++) {
            TaskMapper item = visibleItems.get(i);
            if (item.getTaskGroupPosition() == unit && item.getBoltPosition() == seq && item.getTaskPosition() == step) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public View createItemView(TaskMapper item, RecyclerView.ViewHolder holder) {
        // Returns the view only if the row at that position is currently laid out; with no
        // attached RecyclerView it returns null.
        if (null != recyclerView) {
            return recyclerView.getLayoutManager().findViewByPosition(findPosition(item));
        }
        return null;
    }

    @Override
    public void bindItemView(TaskMapper item, RecyclerView.ViewHolder holder) {
        Log.i(TAG, "updateTask: " + item + "," + findPosition(item));
        // Rebinds just that row, and only in card mode, where rows are step cards.
        if (!reorderMode) {
            notifyItemChanged(findPosition(item));
        }
    }

    @Override
    public void updateRange(int unit, int seq, int step) {
        // unit is stored as the group, seq as the bolt and step as the task; the full refresh lets
        // the newly active card rebind.
        activeGroupPosition = unit;
        activeBoltPosition = seq;
        activeTaskPosition = step;
        if (!reorderMode) {
            notifyDataSetChanged();
        }
    }

    @Override
    public void moveItem(int src, int target) {
        // src is stored as the group and target as the task to delete; the actual removal happens
        // later in setAllSelected.
        deleteTaskPosition = target;
        deleteGroupPosition = src;
        // Favorites get the three-option dialog; other jobs get a plain alert with this adapter as
        // its listener. The context must be a BaseMainActivity for either dialog.
        if (sequence.isFavorite()) {
            deleteDialog.show(((BaseMainActivity) context).getSupportFragmentManager(), "Dialog Delete Bolt Sequence");
        } else {
            AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(context);
            builder.setTitle(StringIds.alert_title).setListener(this);
            builder.setPositiveText(StringIds.cancel);
            builder.setNegativeText(StringIds.delete);
            builder.setMessage(StringIds.delete_bolt_message);
            builder.setNegativeColor(ResourceColors.dialog_button_color);

            builder.setCancelOnTouchOutside(false);
            AlertDialogFragment d = builder.create();
            d.show(((BaseMainActivity) context).getSupportFragmentManager(), "Some tag");
        }
    }

    /**
     * Ignores its argument and performs the pending deletion. For each bolt of the group it
     * removes the task at the stored index; when a bolt has only one task the whole group is
     * removed and the loop stops. Nothing happens when no valid group position is pending.
     */
    @Override
    public void setAllSelected(boolean selected) {
        Log.d("-delete", "deletedTaskGroupPosition " + deleteGroupPosition);
        Log.d("-delete", "deletedTaskPosition " + deleteTaskPosition);
        if (deleteGroupPosition > -1 && deleteGroupPosition < groups.size()) {
            List<Bolt> bolts = groups.get(deleteGroupPosition).getBolts();
            List<TorqueSpec> tasks;
            for (Bolt bolt : bolts) {
                tasks = bolt.getTasks();
                if (tasks.size() > 1) {
                    tasks.remove(deleteTaskPosition);
                } else {
                    groups.remove(deleteGroupPosition);
                    break;
                }
            }
            sequence.setTasks(groups);
            deleteGroupPosition = -1;
            deleteTaskPosition = -1;
            // A new list replaces visibleItems, so the rebuild starts empty.
            visibleItems = new ArrayList<>();
            rebuildItems(groups, visibleItems);
            recalcTotalCount();
            notifyDataSetChanged();
        }
    }

    /**
     * Counts bolts across all groups in order and clears mode and max torque on every spec of the
     * bolts whose count is at least position; with position 2 the first two bolts keep their
     * values.
     */
    @Override
    public void removeItem(int position) {
        if (groups != null && !groups.isEmpty()) {
            int i = 0;
            for (TaskGroup group : groups) {
                for (Bolt bolt : group.getBolts()) {
                    for (TorqueSpec spec : bolt.getTasks()) {
                        if (i >= position) {
                            spec.setMode(0);
                            spec.setMaxTorque(0);
                        }
                    }
                    i++;
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * For the first position visible steps, specs still in mode 0 are set to mode 2 with zero
     * torque; position may not exceed visibleItems, and the RecyclerView is not notified here.
     */
    @Override
    public void selectItem(int position) {
        if (groups != null && !groups.isEmpty()) {
            for (int i = 0; i < position; i++) {
                TaskMapper item = visibleItems.get(i);
                Bolt bolt = groups.get(item.getTaskGroupPosition()).getBolts().get(item.getBoltPosition());
                TorqueSpec spec = bolt.getTasks().get(item.getTaskPosition());
                if (spec.getMode() == 0) {
                    spec.setMode(2);
                    spec.setMaxTorque(0);
                }
            }
        }
    }

    /**
     * Each result's program number is used directly as an index into visibleItems to find the spec
     * it updates.
     */
    @Override
    public int setOptions(TighteningResult[] results) {
        if (groups != null && !groups.isEmpty()) {
            int index = -1;
            for (TighteningResult res : results) {
                index = res.getProgramNumber();
                TaskMapper item = visibleItems.get(res.getProgramNumber());
                Bolt bolt = groups.get(item.getTaskGroupPosition()).getBolts().get(item.getBoltPosition());
                TorqueSpec spec = bolt.getTasks().get(item.getTaskPosition());

                int opMode = 0;
                // Step number 1 selects the path that takes its mode from the second byte and also
                // passes it to the following task.
                if (res.getStepNumber() == 1)
                    opMode = 1;

                // Split the 16-bit value into its two bytes
                byte[] opModeBytes = new byte[2];
                BleUtil2.writeUnsignedShort(res.getAttempts(), opModeBytes, 0, false);
                double torqueExpected;
                if (opMode == 1) {
                    // Uses the larger of max angle and target torque, divided by 10; with 250 and
                    // 200 the expected torque is 25.0.
                    torqueExpected = (res.getMaxAngle() > res.getTargetTorque()) ? res.getMaxAngle() : res.getTargetTorque();
                    torqueExpected /= 10.0d;
                    spec.setMode(opModeBytes[1]);

                    int reverseTaskIndex = item.getTaskPosition() + 1;
                    if (bolt.getTasks().size() > reverseTaskIndex) {
                        TorqueSpec reverseTask = bolt.getTasks().get(reverseTaskIndex);
                        if (reverseTask.getMode() == 0)
                            reverseTask.setMode(opModeBytes[1]);
                    }
                } else {
                    // If max angle is above 0 the target torque is used; otherwise the larger of
                    // min angle and target, then divided by the number of rotations.
                    torqueExpected = (res.getMaxAngle() > 0) ? res.getTargetTorque() : ((res.getMinAngle() > res.getTargetTorque()) ? res.getMinAngle() : res.getTargetTorque());
                    torqueExpected /= res.getRotations();
                    // Shifting the signed byte right by 4 moves its upper four bits down, keeping
                    // the sign.
                    spec.setMode(opModeBytes[0] >> 4);
                }
                spec.setMaxTorque(torqueExpected);
            }
            notifyDataSetChanged();

            // Returns one past the last result's program number, so an empty array gives 0.
            return index + 1;
        }

        return 0;
    }

    @Override
    public void setListener(SelectableAdapter.ItemActionListener listener) {
        this.expandListener = listener;
    }

    /**
     * Switches to reorder mode; the full refresh makes the RecyclerView recreate its rows with the
     * wrapper layout.
     */
    @Override
    public void clearSelection() {
        setReorderMode(true);
        notifyDataSetChanged();
    }

    @Override
    public void selectAll() {
        setReorderMode(false);

        // Commits the dragged order by copying the working groups into the live list in place.
        groups.clear();
        groups.addAll(groupsBackup);

        // Rebuilds visibleItems and both backups from the reordered flat list computed during the
        // drags.
        resetItems(visibleItemsBackup);

        // Only non-favorite jobs are reported to the item listener after a commit.
        if (!sequence.isFavorite()) {
            if (this.expandListener != null)
                this.expandListener.onItemClicked(sequence);
        }

        if (reorderListener != null)
            reorderListener.onDismiss();
    }

    private void setReorderMode(boolean mode) {
        this.reorderMode = mode;
    }

    @Override
    public void setDivider(WrenchJobListener reorderListener) {
        this.reorderListener = reorderListener;
    }

    private void showView(View view) {
        view.setVisibility(View.VISIBLE);
        view.startAnimation(slideInAnimation);
    }

    private void hideView(View view) {
        view.setVisibility(View.GONE);
    }

    /**
     * maxHeight becomes the group count times the first group's repeat frequency, so 3 groups at
     * frequency 2 give 6; with no groups the loop never reads the first group.
     */
    private void recalcTotalCount() {
        maxHeight = 0;
        for (TaskGroup group : groups) {
            maxHeight += sequence.getTasks().get(0).getRepeatFrequency();
        }
    }

    private void measureHeight(View v) {
        // The first non-zero measurement is kept for the adapter's lifetime.
        if (measuredHeight != 0)
            return;

        v.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        measuredHeight = v.getMeasuredHeight();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    /**
     * Leaves reorder mode and rebuilds from the live groups; resetItems then overwrites the
     * working copies, which drops any drag order.
     */
    @Override
    public void onReset() {
        setReorderMode(false);
        visibleItems.clear();
        rebuildItems(groups, visibleItems);
        resetItems(visibleItems);
    }

    @Override
    public void onDataChanged() {
        // If no drag changed the order, the lists are first reset. Favorites then ask through the
        // reorder dialog, and other jobs commit at once via selectAll.
        Runnable runnable = () -> {
            if (groupsBackup.equals(groups)) {
                onReset();
            }
            if (sequence.isFavorite()) {
                reorderDialog.show(((BaseMainActivity) context).getSupportFragmentManager(), "Dialog Reorder Sequence");
            } else {
                selectAll();
            }
        };
        // reorderListener must be set before this runs; it decides whether to run the commit step
        // or onReset.
        reorderListener.confirmAction(runnable, this::onReset);
    }

    @Override
    public void onFragmentOpened(AlertDialogFragment fragment) {
        // Closes the dialog without deleting anything.
        fragment.dismiss();
    }

    @Override
    public void onFragmentClosed(AlertDialogFragment fragment) {
        // Closing through this callback carries out the pending deletion.
        fragment.dismiss();
        setAllSelected(false);
    }

    @Override
    public void onSwiped(int position) {
    }

    /**
     * Moves the dragged group from one index to another by swapping neighbours, so from 0 to 2
     * turns A, B, C into B, A, C and then B, C, A.
     */
    @Override
    public void onMove(int from, int to) {
        if (from < to) {
            for (int i = from; i < to; i++)
                Collections.swap(groupsBackup, i, i + 1);
        } else {
            for (int i = from; i > to; i--)
                Collections.swap(groupsBackup, i, i - 1);
        }
        visibleItemsBackup.clear();
        // The flat backup order is rebuilt from the reordered groups so a later commit uses it.
        rebuildItems(groupsBackup, visibleItemsBackup);
        notifyItemMoved(from, to);
    }

    public void resetItems(List<TaskMapper> tasks) {
        // The argument is copied first because it may be visibleItems or visibleItemsBackup, both
        // of which are cleared next.
        List<TaskMapper> mappers = new ArrayList<>();
        mappers.addAll(tasks);
        visibleItems.clear();
        visibleItemsBackup.clear();
        groupsBackup.clear();

        visibleItems.addAll(mappers);
        visibleItemsBackup.addAll(mappers);
        // The group backup is refilled from the live groups, so the working copy again matches the
        // committed order.
        groupsBackup.addAll(groups);
        notifyDataSetChanged();
    }

}
