/*
 * Feeds a RecyclerView with a header row followed by one row per step of the supplied task groups.
 * SequenceConverter.indexSteps flattens the groups into TaskMapper rows and is passed a fresh list
 * that binding reads, by the same index, as each row's bolt number. Binding resolves every mapper
 * back through group, bolt and task to show the bolt number, the torque or angle target, and the
 * direction.
 */
package com.alriria.common.iattools.lib.utils.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.resources2.ResourceIds;
import app.resources2.ResourceLayouts;
import app.resources2.StringIds;

import com.alriria.common.iattools.lib.database.history.SequenceConverter;
import com.alriria.common.iattools.lib.model.TaskGroup;
import com.alriria.common.iattools.lib.model.TaskMapper;
import com.alriria.common.iattools.lib.model.TorqueSpec;
import com.alriria.common.iattools.lib.utils.UnitConverter;

import java.util.ArrayList;
import java.util.List;

public class JobAdapter extends RecyclerView.Adapter<JobAdapter.JobHolder> {

    private Context context;
    private List<TaskGroup> bolts;
    private List<TaskMapper> rows;
    /**
     * Read by row index alongside rows, so its entries must pair one for one with the mappers
     * indexSteps returns.
     */
    private List<Integer> boltNumbers;

    public JobAdapter(Context context, List<TaskGroup> bolts) {
        this.context = context;
        this.bolts = bolts;
        boltNumbers = new ArrayList<>();
        rows = SequenceConverter.indexSteps(bolts, boltNumbers);

    }

    public void setBolts(List<TaskGroup> bolts) {
        this.bolts = bolts;
        // A fresh list keeps numbers from the earlier data out of the rebuilt mapping. No notify
        // call is made here, so the caller triggers the redraw.
        boltNumbers = new ArrayList<>();
        rows = SequenceConverter.indexSteps(bolts, boltNumbers);
    }

    @Override
    public int getItemCount() {
        // One extra item for the header at position 0, so three rows give four items.
        return rows.size() + 1;
    }

    @Override
    public void onBindViewHolder(@NonNull JobHolder holder, int position) {
        if (getItemViewType(position) == 0) {
            holder.positionView.setText(StringIds.bolt);
            holder.torqueView.setText(StringIds.target);
        } else {

            // Rows start at position 1, so position - 1 indexes both boltNumbers and rows.
            holder.positionView.setText(String.valueOf(boltNumbers.get(position - 1)));
            TaskMapper mapper = rows.get(position - 1);
            TaskGroup taskGroup = bolts.get(mapper.getTaskGroupPosition());
            TorqueSpec simpleSteps = taskGroup.getBolts()
                    .get(mapper.getBoltPosition())
                    .getTasks()
                    .get(mapper.getTaskPosition());


            // A start delay of zero selects the cw label; any other value selects the ccw label.
            holder.directionView
                    .setText(taskGroup.getStartDelay() == 0
                            ? context.getString(StringIds.cw)
                            : context.getString(StringIds.ccw));

            // Group index 0 marks a torque step, which is converted from Nm into the unit its
            // label names. Other steps show the raw minimum value as an angle.
            if (simpleSteps.getGroupIndex() == 0) {
                String torque = UnitConverter.normalizeDecimal(UnitConverter.convertFromNm(simpleSteps.getMinTorque(), simpleSteps.getLabel()));
                holder.torqueView.setText(context.getResources().getString(StringIds.placeholder_item_fav_torque, torque, simpleSteps.getLabel()));
            } else {
                holder.torqueView.setText(context.getResources().getString(StringIds.placeholder_item_fav_angle, simpleSteps.getMinTorque()));
            }

        }
    }

    @NonNull
    @Override
    public JobHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(ResourceLayouts.item_task_job,
                parent, false);
        return new JobHolder(view);
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 0 : 1;
    }


    class JobHolder extends RecyclerView.ViewHolder {
        TextView positionView, torqueView, directionView;

        JobHolder(View itemView) {
            super(itemView);
            positionView = itemView.findViewById(ResourceIds.tv_position);
            torqueView = itemView.findViewById(ResourceIds.tv_torque);
            // The angle column is hidden, leaving the torque column to carry both kinds of target.
            itemView.findViewById(ResourceIds.tv_angle).setVisibility(View.GONE);
            directionView = itemView.findViewById(ResourceIds.tv_direction);
        }
    }
}
