/*
 * Lays out a multi-pass tightening job as a header followed by torque steps grouped by pass: every
 * bolt's first step, then every second step, and so on, with all angle steps collected at the end.
 * buildRows walks pass index, then group, then bolt, storing TaskMapper indices that binding
 * resolves back into the task group list. It also renumbers the steps themselves through setUnit
 * and setSequence. Rows are rebuilt on construction and in setBolts.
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

public class MultiplePassJobAdapter extends RecyclerView.Adapter<MultiplePassJobAdapter.MultiplePassJobHolder> {

    private Context context;
    private List<TaskGroup> bolts;
    private List<TaskMapper> rows;

    public MultiplePassJobAdapter(Context context, List<TaskGroup> bolts) {
        this.context = context;
        this.bolts = bolts;
        buildRows();
    }


    /**
     * Bolt numbers run on across groups. The repeat frequencies of all earlier groups are summed
     * before adding the bolt index plus one, so with frequencies 2 and 3, bolt 0 of group 1 is
     * number 3.
     */
    private int getPositionNumber(int taskListPosition, int boltPosition) {
        int count = 0;
        for (int i = 0; i < taskListPosition; i++) {
            count += bolts.get(i).getRepeatFrequency();
        }
        return count + boltPosition + 1;
    }

    /**
     * Task index 0, 1 and 2 give the A, B and C labels; index 3 or higher gives the null_string
     * label.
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

        // Example: bolt A with tasks torque, torque, angle and bolt B with one torque give pass
        // counts 3 and 1, so the rows become A0, B0, A1, then A2.
        for (int j = 0; j < passLimit; j++) {

            int groupCount = bolts.size();
            List<TaskMapper> passRows = new ArrayList<>();

            for (int i = 0; i < groupCount; i++) {
                for (int k = 0; k < bolts.get(i).getBolts().size(); k++) {
                    Bolt bolt = bolts.get(i).getBolts().get(k);
                    // A bolt takes part in pass j only while j is below its pass count, so bolts
                    // with fewer steps drop out of later passes.
                    int count = countPasses(bolt.getTasks());
                    if (count > j) {
                        TorqueSpec step = bolt.getTasks().get(j);
                        TaskMapper stepMapper = new TaskMapper(i, k, j);
                        int isRightStep = step.getGroupIndex();
                        // Torque steps (group index 0) join this pass's rows; any other step is
                        // held back until every pass is done.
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
        // Deferred steps are numbered on their own, starting again at 1.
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
     * Counts tasks up to and including the first one with group index 1, or all tasks if none has
     * it. Group indices 0, 1, 0 give 2, and the third task is never mapped.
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
     * An empty group list gives 0, so buildRows adds no rows and only the header is shown.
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
    public MultiplePassJobHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(ResourceLayouts.item_task_multiple_pass_job,
                parent, false);
        return new MultiplePassJobHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MultiplePassJobHolder holder, int position) {
        if (getItemViewType(position) == 0) {
            holder.boltNumberView.setText(StringIds.bolt);
            holder.valueView.setText(StringIds.target);
            holder.passView.setText(StringIds.pass);
            holder.directionView.setText("");
        } else {
            TaskMapper mapper = rows.get(position - 1);
            TorqueSpec torqueSpec = bolts.get(mapper.getTaskGroupPosition())
                    .getBolts().get(mapper.getBoltPosition()).getTasks().get(mapper.getTaskPosition());
            holder.boltNumberView.setText(String.valueOf(getPositionNumber(mapper.getTaskGroupPosition(), mapper.getBoltPosition())));

            TaskGroup taskGroup = bolts.get(mapper.getTaskGroupPosition());

            if (torqueSpec.getGroupIndex() == 0) {
                String torque = UnitConverter.normalizeDecimal(UnitConverter.convertFromNm(torqueSpec.getMinTorque(), torqueSpec.getLabel()));
                holder.valueView.setText(context.getResources().getString(StringIds.placeholder_item_fav_torque, torque, torqueSpec.getLabel()));
            } else {
                holder.valueView.setText(context.getResources().getString(StringIds.placeholder_item_fav_angle, torqueSpec.getMinTorque()));
            }

            // Direction is literal CW text when the group's start delay is zero and CCW otherwise.
            holder.directionView.setText(taskGroup.getStartDelay() == 0 ? "CW" : "CCW");
            // The pass letter follows the task's index inside its bolt, not the row's place in the
            // list.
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
        // One more than the mapped rows, for the header at position 0.
        return rows.size() + 1;
    }


    class MultiplePassJobHolder extends RecyclerView.ViewHolder {
        TextView boltNumberView, valueView, passView, directionView;

        MultiplePassJobHolder(View itemView) {
            super(itemView);
            boltNumberView = itemView.findViewById(ResourceIds.tv_bolt);
            passView = itemView.findViewById(ResourceIds.tv_pass);
            valueView = itemView.findViewById(ResourceIds.tv_target);
            directionView = itemView.findViewById(ResourceIds.tv_direction);
        }
    }
}
