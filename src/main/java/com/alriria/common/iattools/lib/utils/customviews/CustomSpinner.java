package com.alriria.common.iattools.lib.utils.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.widget.AppCompatSpinner;

import com.alriria.common.iattools.lib.utils.adapters.FilteredSpinnerAdapter;

/**
 * Spinner used as part of the FormDropDown class.
 * (1) Ensures that header (non-selectable) items are properly counted.
 * (2) Ensures that setting a selection fires the onItemSelectedListener's selection event, even if the selection hasn't changed.
 */
public class CustomSpinner extends AppCompatSpinner {

    View.OnClickListener clickListener;
    AdapterView.OnItemSelectedListener itemSelectedListener;
    // While measuring, getSelectedItemPosition gives the shown position: AbsSpinner.onMeasure looks the selected row up among the shown rows.
    boolean measuring;


    public CustomSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * will set the displayed position (real position) instead of the selectable position, since many drop down items can contain headers which are not counted in selectable position counts
     */
    public void selectDisplayPosition(int position) {
        // The adapter must be a FilteredSpinnerAdapter, or this throws ClassCastException.
        // super.setSelection is called directly, so the always-fire listener call in setSelection
        // below does not run here.
        FilteredSpinnerAdapter a = (FilteredSpinnerAdapter) getAdapter();
        int pos = a.toPosition(position);
        super.setSelection(pos);
    }

    /**
     * will return the selectable position instead of the actual displayed position, since many drop down items can contain headers which are not counted in position counts
     * In many cases you should instead save a reference to the selected option, instead of the position. This is because position might change if more items are added to the drop down.
     */
    @Override
    public int getSelectedItemPosition() {
        FilteredSpinnerAdapter a = (FilteredSpinnerAdapter) getAdapter();
        return measuring ? super.getSelectedItemPosition() : a.toSelectableIndex(super.getSelectedItemPosition());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measuring = true;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measuring = false;
    }

    /**
     * A disabled spinner consumes the click and returns true without opening the list. A listener
     * set through setOnClickListener replaces the default popup instead of running before it.
     */
    @Override
    public boolean performClick() {
        if (isEnabled()) {
            if (clickListener != null) {
                clickListener.onClick(this);
                return true;
            } else {
                return super.performClick();
            }
        }
        return true;
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }

    // the listener is notified on every setSelection call, even if the selection hasn't changed.
    public void setOnItemSelectedEvenIfUnchangedListener(AdapterView.OnItemSelectedListener itemSelectedListener) {
        this.itemSelectedListener = itemSelectedListener;
    }

    /**
     * Notifies the listener on every call, even for the current position. It passes the raw
     * position given here and id 0, not the selectable index from getSelectedItemPosition.
     */
    @Override
    public void setSelection(int position) {
        super.setSelection(position);
        if (itemSelectedListener != null) {
            itemSelectedListener.onItemSelected(this, getSelectedView(), position, 0);
        }
    }

}
