/*
 * Lists the steps of the given task groups below one header row. The constructor and setData pass
 * the groups and an empty sequenceNumbers list to SequenceConverter.indexSteps, which returns the
 * TaskMapper list; onBindViewHolder reads both lists at the same index, so they must stay aligned.
 * Each step row looks up its TorqueSpec through the group, bolt and task positions held by its
 * mapper, then fills in the position, direction and torque-or-angle text.
 */
package com.alriria.common.iattools.lib.utils.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.resources2.ResourceIds;
import app.resources2.ResourceLayouts;
import app.resources2.StringIds;

import com.alriria.common.iattools.lib.database.history.SequenceConverter;
import com.alriria.common.iattools.lib.model.Bolt;
import com.alriria.common.iattools.lib.model.TaskGroup;
import com.alriria.common.iattools.lib.model.TaskMapper;
import com.alriria.common.iattools.lib.model.TorqueSpec;
import com.alriria.common.iattools.lib.utils.UnitConverter;

import java.util.ArrayList;
import java.util.List;

public class FavoriteTaskAdapter extends RecyclerView.Adapter<FavoriteTaskAdapter.FavoriteViewHolder> {
    private List<TaskGroup> groups;
    private List<TaskMapper> taskItems;
    private List<Integer> sequenceNumbers;
    private Context context;

    public FavoriteTaskAdapter(Context context, List<TaskGroup> groups) {
        this.context = context;
        this.groups = groups;
        // The list is handed to indexSteps empty, and onBindViewHolder later reads it at the same
        // index as taskItems, so it is rebuilt together with taskItems.
        this.sequenceNumbers = new ArrayList<>();
        this.taskItems = SequenceConverter.indexSteps(groups, sequenceNumbers);
    }

    public void setData(List<TaskGroup> groups) {
        this.groups = groups;
        this.sequenceNumbers = new ArrayList<>();
        // Only the backing lists are swapped here; no notify call follows.
        this.taskItems = SequenceConverter.indexSteps(groups, sequenceNumbers);
    }

    @Override
    public int getItemCount() {
        // The extra row is the header. For example, 3 mapped steps give 4 rows: row 0 is the
        // header and rows 1 to 3 are steps. With no steps, only the header shows.
        return taskItems.size() + 1;
    }

    @Override
    public void onBindViewHolder(FavoriteViewHolder holder, int position) {

        switch (getItemViewType(position)) {
            case 0:
                // The header row sets the column titles only and leaves the direction view
                // untouched.
                holder.positionView.setText(StringIds.bolt);
                holder.torqueView.setText(StringIds.target);
                break;
            case 1:
                // Row positions are shifted by one because of the header, so row 1 reads entry 0.
                holder.positionView.setText(String.valueOf(sequenceNumbers.get(position - 1)));

                TaskMapper task = taskItems.get(position - 1);
                TaskGroup group = groups.get(task.getTaskGroupPosition());
                Bolt bolt = group.getBolts().get(task.getBoltPosition());
                TorqueSpec sequence = bolt.getTasks().get(task.getTaskPosition());

                // A start delay of exactly 0 selects the cw label, and any other value selects
                // ccw.
                int directionString = group.getStartDelay() == 0 ? StringIds.cw : StringIds.ccw;
                holder.directionView.setText(context.getString(directionString));

                // Group index 0 shows min torque converted from Nm using the step's label,
                // normalized and followed by that label. Any other group index prints the raw min
                // torque into the angle placeholder.
                if (sequence.getGroupIndex() == 0) {
                    String torqueString = context.getResources().getString(StringIds.placeholder_item_fav_torque,
                            UnitConverter.normalizeDecimal(UnitConverter.convertFromNm(sequence.getMinTorque(), sequence.getLabel())),
                            sequence.getLabel());
                    holder.torqueView.setText(torqueString);
                } else {
                    String angleString = context.getResources().getString(StringIds.placeholder_item_fav_angle, sequence.getMinTorque());
                    holder.torqueView.setText(angleString);
                }
                break;
        }
    }

    @Override
    public FavoriteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(ResourceLayouts.item_task_fav, parent, false);

        return new FavoriteViewHolder(view);
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 is the header. Both types inflate the same layout in onCreateViewHolder.
        return position == 0 ? 0 : 1;
    }

    class FavoriteViewHolder extends RecyclerView.ViewHolder {
        TextView positionView;
        TextView torqueView;
        TextView directionView;

        FavoriteViewHolder(View view) {
            super(view);
            positionView = (TextView) view.findViewById(ResourceIds.tv_position);
            torqueView = (TextView) view.findViewById(ResourceIds.tv_torque);
            TextView angleView = (TextView) view.findViewById(ResourceIds.tv_angle);
            directionView = (TextView) view.findViewById(ResourceIds.tv_direction);
        }
    }
}
