/*
 * Builds one ToolJobFragment page per TighteningRecord. setItems copies the records into the
 * adapter's own list and refreshes the pager, and getItem creates a new fragment whenever the
 * pager needs a page.
 */
package com.alriria.common.iattools.lib.utils.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.alriria.common.iattools.lib.fragments.ToolJobFragment;
import com.alriria.common.iattools.lib.model.TighteningRecord;

import java.util.ArrayList;

public class DetailPagerAdapter extends FragmentStatePagerAdapter {
    private ArrayList<TighteningRecord> items = new ArrayList<>();

    public DetailPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Fragment getItem(int position) {
        if(items != null && items.size() != 0) {
            return ToolJobFragment.newInstance(items.get(position));
        }
        return null;
    }

    public void setItems(ArrayList<TighteningRecord> l) {
        // Clearing and then adding copies the records, so later changes to the caller's list don't
        // reach the pager; a null argument makes addAll throw.
        items.clear();
        items.addAll(l);
        notifyDataSetChanged();
    }
}
