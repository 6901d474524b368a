/*
 * Renders a replaceable list of ContextualMenuItem rows in a RecyclerView and passes the value of
 * a tapped row to a MenuItemClickListener. Each item constructor runs applyDefaultState, which may
 * disable the item. onBindViewHolder then turns that enabled flag into the label's color and
 * enabled state. Each view holder records the label's layout colors once, when it is created, so
 * enabled rows without a color can be reset to them after reuse. setItems only swaps the list
 * reference and calls no notify method.
 */
package com.alriria.common.iattools.lib.utils.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.resources2.ResourceIds;
import app.resources2.ResourceLayouts;

import java.util.ArrayList;
import java.util.List;

public class ContextualMenuAdapter extends RecyclerView.Adapter<ContextualMenuAdapter.ContextualMenuViewHolder> {
    private final Context context;
    /**
     * Starts empty, so getItemCount returns zero before setItems. setItems replaces it with the
     * caller's list, and a null list there would make getItemCount throw.
     */
    List<ContextualMenuItem> items = new ArrayList<>();
    private MenuItemClickListener listener;
    public ContextualMenuAdapter(Context c ){
        context = c;
    }
    @Override
    public ContextualMenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(ResourceLayouts.item_contextual_menu,parent,false);
        return new ContextualMenuViewHolder(v);
    }

    public void setListener(MenuItemClickListener listener){
        this.listener = listener;
    }

    public void setItems(List<ContextualMenuItem> newItems){
        this.items = newItems;
    }
    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(ContextualMenuViewHolder holder, int position) {
        ContextualMenuItem item = items.get(position);
        holder.labelView.setText(item.getLabel());
        holder.value = item.getValue();
        if(item.typefaceRes>0){
            Typeface typeface = ResourcesCompat.getFont(context, item.typefaceRes);
            holder.labelView.setTypeface(typeface);
        }
        // An enabled item takes colorRes only when it is positive, else the layout's default
        // colors. A disabled item always turns grey, whatever colorRes holds.
        if(item.isEnabled()){
            if(item.colorRes>0) {
                holder.labelView.setTextColor(context.getResources().getColor(item.getColorRes()));
            } else {
                holder.labelView.setTextColor(holder.defaultColors);
            }
        }else{
            holder.labelView.setTextColor(Color.GRAY);
        }
        // A disabled TextView does not deliver clicks to its OnClickListener, so this also stops
        // grey rows from reporting their value.
        holder.labelView.setEnabled(item.isEnabled());

    }

    public class ContextualMenuViewHolder extends RecyclerView.ViewHolder {
        TextView labelView;
        String value;
        ColorStateList defaultColors;
        public ContextualMenuViewHolder(View view){
            super(view);
            labelView = (TextView) view.findViewById(ResourceIds.item_text);
            // Captured before any bind changes the color, so it keeps the layout's original text
            // colors for the reset in onBindViewHolder.
            defaultColors = labelView.getTextColors();
            // The listener is on the label, not the whole row, so only taps within the text view
            // report the value.
            labelView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(listener != null) listener.onItemSelected(value);
                }
            });
        }
    }

    public static class ContextualMenuItem {
        private String label;
        private String value;
        /**
         * Defaults to "action_none", so items from the two-argument and color constructors never
         * match the start-action check in applyDefaultState.
         */
        private String action = "action_none";
        private int colorRes;
        private boolean enabled = true;
        private int typefaceRes;

        public ContextualMenuItem(String value, String label){
            this.label = label;
            this.value = value;
            applyDefaultState();
        }

        // "start_here" is disabled for start actions; every other item is enabled
        private void applyDefaultState() {
            // A switch on a String throws NullPointerException when value is null, so every
            // constructor needs a non-null value.
            switch (this.value){
                case "start_here":
                    if(action.equalsIgnoreCase("action_start")) setEnabled(false);
                    break;
                default:
                    setEnabled(true);
                    break;
            }
        }

        public String getValue(){ return value;}
        public String getLabel(){ return label;}
        public int getColorRes() { return colorRes; }
        public boolean isEnabled(){ return enabled; }
        public void setEnabled(boolean b) {
            this.enabled = b;
        }

        public ContextualMenuItem(String value, String label, String action) {
            this.label = label;
            this.value = value;
            this.action = action;
            applyDefaultState();
        }

        /**
         * color is a color resource id. A value of zero or less gives the label the layout's
         * default color when the row is bound.
         */
        public ContextualMenuItem(String value, String label, int color) {
            this.colorRes = color;
            this.label = label;
            this.value = value;
            applyDefaultState();
        }
    }
    public interface MenuItemClickListener {
        void onItemSelected(String v);
    }
}
