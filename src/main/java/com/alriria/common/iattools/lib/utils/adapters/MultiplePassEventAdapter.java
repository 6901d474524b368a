/*
 * Shows a header row followed by one row per recorded tightening result, comparing the achieved
 * value with its target. Each row picks torque or angle handling from the event's step number and
 * scales the raw values. It formats them with the event's unit or a degree sign. It then picks an
 * indicator from the numeric comparison together with status bits unpacked from the event's
 * attempts field. Item count and binding read the events list directly, while the rows list is
 * rebuilt on construction and in setEvents.
 */
package com.alriria.common.iattools.lib.utils.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.ble.BleUtil2;
import app.resources2.ResourceColors;
import app.resources2.ResourceDrawables;
import app.resources2.ResourceIds;
import app.resources2.ResourceLayouts;
import app.resources2.StringIds;

import com.alriria.common.iattools.lib.model.TaskMapper;
import com.alriria.common.iattools.lib.model.TighteningResult;
import com.alriria.common.iattools.lib.model.TorqueSpec;
import com.alriria.common.iattools.lib.utils.UnitConverter;

import java.util.ArrayList;
import java.util.List;

public class MultiplePassEventAdapter extends RecyclerView.Adapter<MultiplePassEventAdapter.MultiplePassEventHolder> {

    private Context context;
    private List<TighteningResult> events;
    private List<TaskMapper> rows;

    public MultiplePassEventAdapter(Context context, List<TighteningResult> events) {
        this.context = context;
        this.events = events;
        buildRows();
    }


    /**
     * Starts from a new rows list on each call, so replacing the events never keeps mappers from
     * the earlier list.
     */
    private void buildRows() {

        rows = new ArrayList<>();

        List<TorqueSpec> rightSteps = new ArrayList<>();
        int passLimit = countEvents();

        List<TorqueSpec> steps = new ArrayList<>();
        List<TaskMapper> stepMappers = new ArrayList<>();

        for (int j = 0; j < passLimit; j++) {

            int sizeEvent = events.size();
            List<TaskMapper> passRows = new ArrayList<>();

            for (int i = 0; i < sizeEvent; i++) {
            }
            //Position bolt
            assignPositions(steps);

            rows.addAll(passRows);
        }
        assignPositions(rightSteps);

        rows.addAll(stepMappers);

        Log.w("MutipleLIst", "mapTaskList: " + rows.size());
    }

    /**
     * Numbers the steps 1 to n through setUnit and stores the total n on each one through
     * setSequence; three steps get units 1, 2, 3 and sequence 3.
     */
    private void assignPositions(List<TorqueSpec> steps) {
        for (int i = 0; i < steps.size(); i++) {
            steps.get(i).setUnit(i + 1);
            steps.get(i).setSequence(steps.size());
        }
    }

    private int countEvents() {
        for (TighteningResult task : events) {
        }
        return 0;
    }

    /**
     * Maps three status codes to the A, B and C labels; any other code yields the null_string
     * label.
     */
    private int getResultLabel(int resultType) {
        switch (resultType) {
            case 65:
                return StringIds.A;
            case 66:
                return StringIds.B;
            case 67:
                return StringIds.C;
            default:
                return StringIds.null_string;
        }
    }

    @NonNull
    @Override
    public MultiplePassEventHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(ResourceLayouts.item_task_multiple_pass_event,
                parent, false);
        return new MultiplePassEventHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MultiplePassEventHolder holder, int position) {
        if (getItemViewType(position) == 0) {
            holder.boltNumberView.setText(StringIds.bolt);
            // Appends " / " to the achieved heading so it reads as a pair with the target heading.
            holder.achievedView.setText(context.getText(StringIds.achieved) + " / ");
            holder.targetView.setText(StringIds.target);
            holder.passView.setText(StringIds.pass);
        } else {
            TighteningResult event = events.get(position - 1);

            double value;
            double target;

            // Step number 0 uses the event's own unit and any other number uses a degree sign, but
            // only step number 1 takes the angle branch below.
            String unit = event.getStepNumber() == 0 ? event.getUnit() : "° ";
            boolean isAngle = event.getStepNumber() == 1;

            double event_target = event.getPeakTorque();

            String valueString;
            String targetString;
            if (!isAngle) {
                // When max angle is positive, the target torque counts as achieved; otherwise the
                // larger of min angle and target torque is used.
                value = event.getMaxAngle() > 0 ? event.getTargetTorque() : event.getMinAngle() > event.getTargetTorque() ? event.getMinAngle() : event.getTargetTorque();
                // Rotations acts as a divisor for both the achieved and the peak value.
                value /= event.getRotations();
                event_target /= event.getRotations();


                value = UnitConverter.convertFromNm(value, unit);
                target = UnitConverter.convertFromNm(event_target, unit);

                // Decimal places follow the divisor: rotations 100 gives precision 2, so a raw
                // 1234 becomes 12.34 before unit conversion, and rotations 1 gives 0 places.
                int precision = (int) Math.log10(event.getRotations());

                valueString = context.getString(StringIds.history_event_achieved_value, UnitConverter.formatWithPrecision(value, precision), unit);
            } else {


                // The larger of max angle and target torque is divided by 10 and shown with one
                // decimal, so 905 shows as 90.5.
                value = event.getMaxAngle() > event.getTargetTorque() ? event.getMaxAngle() : event.getTargetTorque();
                value /= 10;

                target = (double) event_target / 10;

                valueString = String.format(context.getString(StringIds.history_event_achieved_value), UnitConverter.formatWithPrecision(value, 1), unit);
            }
            // The target always uses one decimal, whatever precision the achieved torque used.
            targetString = String.format(context.getString(StringIds.history_event_target_value), UnitConverter.formatWithPrecision(target, 1), unit);
            holder.boltNumberView.setText(String.valueOf(event.getSequence()));
            holder.passView.setText(getResultLabel(event.getStatus()));
            holder.achievedView.setText(valueString);
            holder.targetView.setText(targetString);

            int compare = target > 1 ? 1 : target == 1 ? 0 : -1;
            boolean statusAngle = false, statusTorque = false;
            final byte[] flags = new byte[2];


            BleUtil2.writeUnsignedShort(event.getAttempts(), flags, 0, false);

            if (isAngle) {
                // For angle steps the whole second byte is the status: 3 sets the torque flag and
                // 2 sets the angle flag.
                statusTorque = flags[1] == 3;
                statusAngle = flags[1] == 2;

            } else {
                // For torque steps the status is the upper four bits of the first byte: 0x30
                // shifts to 3, a torque flag, and 0x20 shifts to 2, an angle flag.
                statusTorque = (flags[0] >> 4) == 3;
                statusAngle = (flags[0] >> 4) == 2;

            }

            // Colours are reset first because a recycled holder may still carry the red text from
            // an earlier row.
            holder.achievedView.setTextColor(context.getResources().getColor(ResourceColors.text_color_history_value));
            holder.targetView.setTextColor(context.getResources().getColor(ResourceColors.text_color_history_value));

            // An angle flag or an achieved value below target shows the below indicator. Otherwise
            // a torque flag shows the above indicator with red text, and with neither flag the
            // success indicator is shown.
            if (statusAngle || value < target) {
                holder.indicatorView.setBackground(context.getDrawable(ResourceDrawables.ic_below_indicator));
            } else {
                if (statusTorque) {
                    holder.indicatorView.setBackground(context.getDrawable(ResourceDrawables.ic_above_indicator));
                    holder.achievedView.setTextColor(context.getResources().getColor(ResourceColors.color_red));
                    holder.targetView.setTextColor(context.getResources().getColor(ResourceColors.color_red));
                } else {
                    holder.indicatorView.setBackground(context.getDrawable(ResourceDrawables.status_task_card_success));
                }

            }

        }
    }

    public void setEvents(List<TighteningResult> events) {
        this.events = events;
        // Rebuilds rows but sends no notify call, so the caller redraws the list.
        buildRows();
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 0 : 1;
    }

    @Override
    public int getItemCount() {
        // Sized from events plus one for the header, so two events give three items.
        return events.size() + 1;
    }


    class MultiplePassEventHolder extends RecyclerView.ViewHolder {
        TextView boltNumberView, achievedView, targetView, passView;
        ImageView indicatorView;

        MultiplePassEventHolder(View itemView) {
            super(itemView);
            boltNumberView = itemView.findViewById(ResourceIds.tv_bolt_number);
            passView = itemView.findViewById(ResourceIds.tv_pass);
            achievedView = itemView.findViewById(ResourceIds.tv_achieved);
            targetView = itemView.findViewById(ResourceIds.tv_target);
            indicatorView = itemView.findViewById(ResourceIds.iv_indicator);
        }
    }
}
