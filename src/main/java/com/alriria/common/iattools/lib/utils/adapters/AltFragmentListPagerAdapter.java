/*
 * Supplies a ViewPager with FormSequenceFragment pages that it holds by reference. setFragments
 * adopts the caller's list and refreshes the pager, and getItem returns the stored fragment at a
 * position instead of creating a new one.
 */
package com.alriria.common.iattools.lib.utils.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.alriria.common.iattools.lib.fragments.FormSequenceFragment;

import java.util.ArrayList;
import java.util.List;

public class AltFragmentListPagerAdapter extends FragmentStatePagerAdapter {
    private List<FormSequenceFragment> fragments;

    public AltFragmentListPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        // The list starts null, so setFragments has to be called before the pager first asks for
        // the count.
        return fragments.size();
    }

    @Override
    public Fragment getItem(int position) {
        if(fragments != null && fragments.size() != 0) {
            return fragments.get(position);
        }
        return null;
    }

    public List<FormSequenceFragment> getFragments() { return fragments; }

    public void setFragments(List<FormSequenceFragment> fragments) {
        if(this.fragments == null) {
            this.fragments = new ArrayList<>();
        }
        this.fragments = fragments;
        notifyDataSetChanged();
    }
}
