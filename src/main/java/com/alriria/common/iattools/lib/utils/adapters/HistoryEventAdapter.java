/*
 * Fills a RecyclerView with a header row followed by one row per TighteningResult. getItemCount
 * adds one for the header, getItemViewType marks position 0 as type 0, and onBindViewHolder shifts
 * the later positions down by one to index the entries. Each result row scales and converts its
 * target and peak values, then picks a status indicator and a text colour by comparing the two
 * values and by reading flags packed into the attempts value.
 */
package com.alriria.common.iattools.lib.utils.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.ble.BleUtil2;
import app.resources2.ResourceColors;
import app.resources2.ResourceDrawables;
import app.resources2.ResourceIds;
import app.resources2.ResourceLayouts;
import app.resources2.StringIds;

import com.alriria.common.iattools.lib.model.TighteningResult;
import com.alriria.common.iattools.lib.utils.UnitConverter;

import java.util.List;

public class HistoryEventAdapter extends RecyclerView.Adapter<HistoryEventAdapter.HistoryViewHolder> {

    private List<TighteningResult> entries;
    private Context context;

    public HistoryEventAdapter(Context context, List<TighteningResult> entries) {
        this.context = context;
        this.entries = entries;
    }

    public void setEntries(List<TighteningResult> entries) {
        // Nothing is notified here, so the caller has to refresh the RecyclerView after replacing
        // the list; entries must not be null because getItemCount reads its size.
        this.entries = entries;
    }

    @Override
    public int getItemCount() {
        return entries.size() + 1;
    }

    @Override
    public void onBindViewHolder(HistoryViewHolder holder, int position) {
        int type = getItemViewType(position);
        switch (type) {
            case 0:
                holder.boltNumber.setText(StringIds.bolt);
                holder.achieved.setText(context.getText(StringIds.achieved) + " / ");
                holder.target.setText(StringIds.target);
                break;
            case 1:
                TighteningResult entry = entries.get(position - 1);
                String unit;
                // Step 0 uses the entry's own unit and every other step uses degrees, while the
                // angle flag below is set for step 1 only.
                if (entry.getStepNumber() == 0) {
                    unit = entry.getUnit();
                } else {
                    unit = "° ";
                }
                boolean angle = entry.getStepNumber() == 1;
                double achieved = entry.getPeakTorque();
                double target;
                String aValue;
                if (!angle) {
                    // With a positive max angle the target is the target torque; otherwise it is
                    // the larger of min angle and target torque. Both the target and the peak are
                    // divided by rotations before the unit conversion.
                    target = (entry.getMaxAngle() > 0 ? entry.getTargetTorque() :
                            (entry.getMinAngle() > entry.getTargetTorque() ? entry.getMinAngle() : entry.getTargetTorque()))
                            / entry.getRotations();
                    achieved /= entry.getRotations();
                    target = UnitConverter.convertFromNm(target, unit);
                    achieved = UnitConverter.convertFromNm(achieved, unit);
                    // The cast truncates the logarithm: rotations of 100 give 2 decimal places, 50
                    // or 10 give 1, and 1 gives 0.
                    int p = (int) Math.log10(entry.getRotations()); // decimal places follow the rotations scale
                    aValue = context.getString(StringIds.history_event_achieved_value,
                            UnitConverter.formatWithPrecision(target, p), unit);
                } else {
                    // Angle values are divided by ten and shown with one decimal place, so a max
                    // angle of 900 above the target torque displays as 90.0.
                    target = (entry.getMaxAngle() > entry.getTargetTorque() ? entry.getMaxAngle() : entry.getTargetTorque());
                    target /= 10;
                    achieved /= 10;
                    aValue = String.format(context.getString(StringIds.history_event_achieved_value),
                            UnitConverter.formatWithPrecision(target, 1), unit);
                }
                // aValue carries the target and tValue the achieved value, and they go into the
                // achieved and target views respectively.
                String tValue = String.format(context.getString(StringIds.history_event_target_value),
                        UnitConverter.formatWithPrecision(achieved, 1), unit);

                int step = entry.getSequence();
                holder.boltNumber.setText(String.valueOf(step));
                holder.achieved.setText(aValue);
                holder.target.setText(tValue);
                boolean overTorque = achieved > 1.0;
                byte[] bytes = new byte[2];
                BleUtil2.writeUnsignedShort(entry.getAttempts(), bytes, 0, false);
                // && binds tighter than ||, so torque rows test the high nibble of the first byte
                // and angle rows test the whole second byte; the next flag uses the same split
                // with 3 instead of 2.
                boolean noTighte = !angle && bytes[0] >> 4 == 2 || angle && bytes[1] == 2;
                boolean a = angle && bytes[1] == 3 || !angle && bytes[0] >> 4 == 3;

                // The colours are reset on every bind because holders are recycled, and a row may
                // still carry red text from an earlier entry.
                holder.achieved.setTextColor(context.getResources().getColor(ResourceColors.text_color_history_value));
                holder.target.setTextColor(context.getResources().getColor(ResourceColors.text_color_history_value));
                // A flagged row, or an achieved value above the target, gets the below indicator.
                // Otherwise the second flag picks the above indicator with red text, and when that
                // flag is clear the row gets the success indicator.
                if (!(noTighte || target < achieved)) {
                    if (a) {
                        holder.indicator.setBackground(context.getDrawable(ResourceDrawables.ic_above_indicator));
                        holder.achieved.setTextColor(context.getResources().getColor(ResourceColors.color_red));
                        holder.target.setTextColor(context.getResources().getColor(ResourceColors.color_red));
                    } else {
                        holder.indicator.setBackground(context.getDrawable(ResourceDrawables.status_task_card_success));
                    }
                } else {
                    holder.indicator.setBackground(context.getDrawable(ResourceDrawables.ic_below_indicator));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View juLayout = inflater.inflate(ResourceLayouts.item_task_event, parent, false);
        return new HistoryEventAdapter.HistoryViewHolder(juLayout);
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 0 : 1;
    }

    class HistoryViewHolder extends RecyclerView.ViewHolder {
        TextView boltNumber, achieved, target;
        ImageView indicator;

        HistoryViewHolder(View view) {
            super(view);
            boltNumber = view.findViewById(ResourceIds.tv_bolt_number);
            achieved = view.findViewById(ResourceIds.tv_achieved);
            target = view.findViewById(ResourceIds.tv_target);
            indicator = view.findViewById(ResourceIds.iv_indicator);
        }
    }
}
