/*
 * Abstract RecyclerView adapter base that declares the item, selection, reordering and range
 * operations its subclasses must provide. It also declares ItemMoveListener through its implements
 * clause. It holds only one piece of state itself, the selectionMode flag.
 */
package com.alriria.common.iattools.lib.utils.adapters;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.alriria.common.iattools.lib.model.Job;
import com.alriria.common.iattools.lib.model.TaskMapper;
import com.alriria.common.iattools.lib.model.TighteningResult;
import com.alriria.common.iattools.lib.utils.ItemMoveListener;
import com.alriria.common.iattools.lib.utils.customviews.WrenchJobListener;

public abstract class SelectableAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> implements ItemMoveListener {

    /**
     * Protected so subclasses can read it. It is false until setSelectionMode is called, and
     * setting it triggers no rebind.
     */
    protected boolean selectionMode = false;

    /**
     * Callback pair through which a subclass can deliver Job clicks and check changes; it is
     * handed over through setListener.
     */
    public interface ItemActionListener {

        void onItemClicked(Job item);
        void onItemChecked(Job item, boolean isChecked);
    }

    public abstract View createItemView(TaskMapper item, RecyclerView.ViewHolder viewHolder);
    public abstract void bindItemView(TaskMapper item, RecyclerView.ViewHolder viewHolder);
    public abstract void selectItem(int position);
    public abstract void onReset();
    public abstract void setListener(ItemActionListener listener);
    public abstract void setAllSelected(boolean select);
    public abstract int setOptions(TighteningResult[] options);
    public abstract void removeItem(int position);
    public abstract void setDivider(WrenchJobListener listener);
    public abstract void onDataChanged();
    public abstract void selectAll();
    public abstract void clearSelection();
    public abstract void updateRange(int subList, int i, int j);
    public abstract void moveItem(int fromPosition, int toPosition);
    public abstract int countItemsInRange(int fromPosition, int i, int color);
    public void setSelectionMode(boolean mode){
        this.selectionMode = mode;
    }


}
