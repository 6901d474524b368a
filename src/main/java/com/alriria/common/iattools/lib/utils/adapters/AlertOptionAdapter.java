/*
 * Shows a list of AlertOption rows in a RecyclerView and reports the tapped row's value, together
 * with the Dialog given at construction, to an OptionSelectListener. Each view holder stores its
 * option's value in onBindViewHolder. The click handler, set once in the holder's constructor,
 * reads that stored value, so a click reports whatever the holder was last bound to. The listener
 * may be set at any time through setListener, and clicks while it is null do nothing.
 */
package com.alriria.common.iattools.lib.utils.adapters;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.resources2.ResourceIds;
import app.resources2.ResourceLayouts;

import androidx.core.content.res.ResourcesCompat;

import com.alriria.common.iattools.lib.fragments.AlertOptionsDialogFragment;

import java.util.List;

public class AlertOptionAdapter extends RecyclerView.Adapter<AlertOptionAdapter.AlertOptionViewHolder> {

    private final Context context;
    private final Dialog dialog;
    private final List<AlertOption> options;
    private AlertOptionsDialogFragment.OptionSelectListener listener;



    public AlertOptionAdapter(Dialog dialog, Context context, List<AlertOption> options){
        this.dialog = dialog;
        this.context = context;
        this.options = options;
    }
    @Override
    public AlertOptionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(ResourceLayouts.item_alert_option,parent,false);
        AlertOptionViewHolder vh = new AlertOptionViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(AlertOptionViewHolder holder, int position) {
        AlertOption option = options.get(position);
        holder.labelView.setText(option.getLabel());
        holder.value = option.getValue();
        // A colorRes or typefaceRes of zero or less leaves the label's current color or font as it
        // is, so only positive resource ids are applied.
        if(option.colorRes>0) {
            holder.labelView.setTextColor(context.getResources().getColor(option.getColorRes()));
        }
        if(option.typefaceRes>0){
            Typeface typeface = ResourcesCompat.getFont(context, option.typefaceRes);
            holder.labelView.setTypeface(typeface);

        }
    }

    public void setListener(AlertOptionsDialogFragment.OptionSelectListener listener){
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return options.size();
    }

    public class AlertOptionViewHolder extends RecyclerView.ViewHolder {

        TextView labelView;
        /**
         * Written by onBindViewHolder on every bind, so it follows the holder as RecyclerView
         * reuses it for other positions.
         */
        String value;

        public AlertOptionViewHolder(View itemView) {
            super(itemView);
            labelView = (TextView) itemView.findViewById(ResourceIds.item_label);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null){
                        listener.onOptionSelected(dialog, value);
                    }
                }
            });

        }
    }

    /**
     * Holds one row's value and label: value is what the listener receives and label is the text
     * shown. The constructor takes value first, then label. colorRes and typefaceRes start at
     * zero, which onBindViewHolder treats as unset.
     */
    public static class AlertOption {
        private String label;
        private String value;
        private int colorRes;
        private int typefaceRes;
        public AlertOption(String value, String label){
            this.label = label;
            this.value = value;
        }

        public String getValue(){ return value;}
        public String getLabel(){ return label;}
        public int getColorRes() { return colorRes; }
    }
}
