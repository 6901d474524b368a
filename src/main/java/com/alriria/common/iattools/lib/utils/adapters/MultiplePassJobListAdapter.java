/*
 * Builds the rows for a multi-pass job list: a header, then torque steps ordered pass by pass
 * across all groups and bolts, then every angle step at the end. TaskMapper entries hold the
 * group, bolt and task indices that onBindViewHolder resolves against the same task group list, so
 * the rows must be rebuilt through setBolts whenever that list changes. Building also writes a
 * running number and a total into each TorqueSpec through setUnit and setSequence.
 */
package com.alriria.common.iattools.lib.utils.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.resources2.ResourceIds;
import app.resources2.ResourceLayouts;
import app.resources2.StringIds;

import com.alriria.common.iattools.lib.model.Bolt;
import com.alriria.common.iattools.lib.model.TaskGroup;
import com.alriria.common.iattools.lib.model.TaskMapper;
import com.alriria.common.iattools.lib.model.TorqueSpec;
import com.alriria.common.iattools.lib.utils.UnitConverter;

import java.util.ArrayList;
import java.util.List;

public class MultiplePassJobListAdapter extends RecyclerView.Adapter<MultiplePassJobListAdapter.MultiplePassJobListHolder> {

    private Context context;
    private List<TaskGroup> bolts;
    private List<TaskMapper> rows;

    public MultiplePassJobListAdapter(Context context, List<TaskGroup> bolts) {
        this.context = context;
        this.bolts = bolts;
        buildRows();
    }


    /**
     * Sums the repeat frequencies of the groups before this one and adds the bolt index plus one.
     * With frequencies 4 and 2, bolt 1 of group 1 is number 6.
     */
    private int getPositionNumber(int taskListPosition, int boltPosition) {
        int count = 0;
        for (int i = 0; i < taskListPosition; i++) {
            count += bolts.get(i).getRepeatFrequency();
        }
        return count + boltPosition + 1;
    }

    /**
     * Indices 0 to 2 give the A, B and C labels, and anything larger gives the null_string label.
     */
    private int getLabelResource(int taskPosition) {
        switch (taskPosition) {
            case 0:
                return StringIds.A;
            case 1:
                return StringIds.B;
            case 2:
                return StringIds.C;
            default:
                return StringIds.null_string;
        }
    }

    private void buildRows() {

        rows = new ArrayList<>();

        List<TorqueSpec> rightSteps = new ArrayList<>();
        int passLimit = getMaxPassCount();

        List<TorqueSpec> steps = new ArrayList<>();
        List<TaskMapper> stepMappers = new ArrayList<>();

        // Each pass j collects task j of every bolt that has more than j counted tasks. Bolts with
        // counts 2 and 1 give pass 0 rows for both bolts and a pass 1 row for the first bolt only.
        for (int j = 0; j < passLimit; j++) {

            int groupCount = bolts.size();
            List<TaskMapper> passRows = new ArrayList<>();

            for (int i = 0; i < groupCount; i++) {
                for (int k = 0; k < bolts.get(i).getBolts().size(); k++) {
                    Bolt bolt = bolts.get(i).getBolts().get(k);
                    int count = countPasses(bolt.getTasks());
                    if (count > j) {
                        // Safe to read index j because count > j and count never exceeds the task
                        // list size.
                        TorqueSpec step = bolt.getTasks().get(j);
                        TaskMapper stepMapper = new TaskMapper(i, k, j);
                        int isRightStep = step.getGroupIndex();
                        // Torque steps are shown in pass order; any other step is kept in a
                        // separate list appended after every pass.
                        if (isRightStep == 0) {
                            steps.add(step);
                            passRows.add(stepMapper);
                        } else {
                            rightSteps.add(step);
                            stepMappers.add(stepMapper);
                        }
                    }
                }

            }
            //Position bolt
            assignPositions(steps);

            rows.addAll(passRows);
        }
        // Angle steps get their own numbering from 1, independent of the torque steps.
        assignPositions(rightSteps);

        rows.addAll(stepMappers);

        Log.w("MutipleLIst", "mapTaskList: " + rows.size());
    }

    private void assignPositions(List<TorqueSpec> steps) {
        for (int i = 0; i < steps.size(); i++) {
            steps.get(i).setUnit(i + 1);
            steps.get(i).setSequence(steps.size());
        }
    }


    /**
     * Stops at the first task with group index 1, counting it, so a bolt contributes at most one
     * such step and nothing after it.
     */
    private int countPasses(List<TorqueSpec> tasks) {
        int count = 0;
        for (TorqueSpec task : tasks) {
            count++;
            if (task.getGroupIndex() == 1) {
                break;
            }
        }
        return count;
    }

    /**
     * The largest pass count over all bolts sets how many passes buildRows loops through; with no
     * bolts it is 0.
     */
    private int getMaxPassCount() {
        int maxPSto = 0;
        for (TaskGroup task : bolts) {
            for (Bolt bolt : task.getBolts()) {
                int count = countPasses(bolt.getTasks());
                if (maxPSto < count) maxPSto = count;
            }
        }
        return maxPSto;
    }

    @NonNull
    @Override
    public MultiplePassJobListHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(ResourceLayouts.item_task_multiple_pass_job,
                parent, false);
        return new MultiplePassJobListHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MultiplePassJobListHolder holder, int position) {
        if (getItemViewType(position) == 0) {
            holder.boltNumberView.setText(StringIds.bolt);
            holder.targetView.setText(StringIds.target);
            holder.passView.setText(StringIds.pass);
            // The header clears the direction cell.
            holder.directionView.setText("");
        } else {
            TaskMapper mapper = rows.get(position - 1);
            TorqueSpec torqueSpec = bolts.get(mapper.getTaskGroupPosition())
                    .getBolts().get(mapper.getBoltPosition()).getTasks().get(mapper.getTaskPosition());
            holder.boltNumberView.setText(String.valueOf(getPositionNumber(mapper.getTaskGroupPosition(), mapper.getBoltPosition())));

            TaskGroup taskGroup = bolts.get(mapper.getTaskGroupPosition());

            if (torqueSpec.getGroupIndex() == 0) {
                String torque = UnitConverter.normalizeDecimal(UnitConverter.convertFromNm(torqueSpec.getMinTorque(), torqueSpec.getLabel()));
                holder.targetView.setText(context.getResources().getString(StringIds.placeholder_item_fav_torque, torque, torqueSpec.getLabel()));
            } else {
                holder.targetView.setText(context.getResources().getString(StringIds.placeholder_item_fav_angle, torqueSpec.getMinTorque()));
            }
            // Shows literal CW for a start delay of zero and CCW for any other value.
            holder.directionView.setText(taskGroup.getStartDelay() == 0 ? "CW" : "CCW");
            // The label comes from the task index within the bolt, so a bolt's first task always
            // shows A.
            holder.passView.setText(getLabelResource(mapper.getTaskPosition()));
        }
    }

    public void setBolts(List<TaskGroup> bolts) {
        this.bolts = bolts;
        buildRows();
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 0 : 1;
    }

    @Override
    public int getItemCount() {
        // Counts the header plus every mapped row; an empty job still shows one item.
        return rows.size() + 1;
    }


    class MultiplePassJobListHolder extends RecyclerView.ViewHolder {
        TextView boltNumberView, passView, targetView, directionView;

        MultiplePassJobListHolder(View itemView) {
            super(itemView);
            boltNumberView = itemView.findViewById(ResourceIds.tv_bolt);
            passView = itemView.findViewById(ResourceIds.tv_pass);
            targetView = itemView.findViewById(ResourceIds.tv_target);
            directionView = itemView.findViewById(ResourceIds.tv_direction);
        }
    }
}
