package com.alriria.common.iattools.lib.utils.adapters;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.resources2.ResourceArrays;

import com.alriria.common.iattools.lib.fragments.FavActionListener;
import com.alriria.common.iattools.lib.fragments.FavsFragment;
import com.alriria.common.iattools.lib.model.Schedule;

import java.util.ArrayList;

/**
 * Unlike the event and job pagers, pages are not kept here: getItem() builds a new fragment each call
 * from the current items.
 */
public class SavedFavsPagerAdapter extends FragmentStatePagerAdapter {
    private String[] tags;
    private ArrayList<Schedule> items;
    private FavActionListener listFragment;



    public SavedFavsPagerAdapter(Context c, FragmentManager fm){
        super(fm);
        tags = c.getResources().getStringArray(ResourceArrays.favs_fragment_tags);
    }
    @Override
    public int getCount() {
        // Always three pages. getItem() reads tags[position], so the tag array must hold at least three
        // entries.
        return 3;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return super.getPageTitle(position);
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment f;
        // Without items every page shows an empty placeholder fragment
        if(items == null || items.size() == 0) {
            f = new Fragment();
            return f;
        }
        // Every page gets the same items and listener; only the type key and the tag differ.
        String tag = tags[position];
        switch (position) {
            case 0:
                f = FavsFragment.newInstance("all_favs",tag, items, listFragment);
                break;
            case 1:
                f = FavsFragment.newInstance("quick_favs", tag, items,listFragment);
                break;
            case 2:
                f = FavsFragment.newInstance("sequence_favs", tag, items,listFragment);
                break;
            default:
                f = null;
        }
        return f;
    }

    /**
     * Keeps the caller's list itself, not a copy, so later changes to that list reach pages built
     * afterwards.
     */
    public void setItems(ArrayList<Schedule> items) {
        if(this.items ==null) this.items = new ArrayList<Schedule>();
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Pages receive the listener only when getItem() builds them, so set it before the items arrive.
     */
    public void setListFragment(FavActionListener listFragment) {
        this.listFragment = listFragment;
    }
}
