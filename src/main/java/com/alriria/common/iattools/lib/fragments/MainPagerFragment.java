package com.alriria.common.iattools.lib.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import app.resources2.ResourceIds;
import app.resources2.ResourceLayouts;

import com.alriria.common.iattools.lib.activities.BaseMainActivity;
import com.alriria.common.iattools.lib.model.TighteningRecord;
import com.alriria.common.iattools.lib.utils.adapters.DetailPagerAdapter;

import java.util.ArrayList;

public class MainPagerFragment extends Fragment {

    private DetailPagerAdapter adapter;
    private ViewPager pager;
    private ArrayList<TighteningRecord> smartTools = new ArrayList<>();



    /**
     * Returns the index of the first active record. When none is active, it returns the list size,
     * one past the last index; an empty list gives 0.
     */
    private int findInitialPage() {
        int index = 0;
        for (TighteningRecord record : smartTools) {
            if (record.isActive())
                return index;

            index++;
        }
        return index;
    }





    public static MainPagerFragment newInstance(ArrayList<TighteningRecord> records) {
        MainPagerFragment f = new MainPagerFragment();

        Bundle b = new Bundle();
        b.putParcelableArrayList("smart_tools", records);
        f.r1(b);

        return f;
    }


    /**
     * The record's timestamp is the id handed to removeToolById. pos must be a valid index into
     * smartTools.
     */
    private void openTool(int pos) {
        if (o() instanceof BaseMainActivity) {

            BaseMainActivity toolActivity = (BaseMainActivity) o();

            toolActivity.removeToolById(smartTools.get(pos).getTimestamp());
            toolActivity.setupNavigation();
        }
    }


    public void selectPage(int pos) {
        pager.N(pos, true);
    }



    public void K0(View view, Bundle savedInstanceState) {
        View root = S();

        if (root != null) {
            pager = (ViewPager) root.findViewById(ResourceIds.pager);

            adapter = new DetailPagerAdapter(u());
            adapter.setItems(smartTools);
            pager.setAdapter(adapter);

            pager.c(new ViewPager.j_2() {
                public void c(int pos) {
                    openTool(pos);
                }

                public void a(int i, float v, int i1) {

                }

                public void b(int i) {
                }

            });

            int initialPage = this.findInitialPage();
            this.selectPage(initialPage);

            // Page 0 is already current on a new pager, so selecting it is not a page change. It
            // is opened directly here.
            if (initialPage == 0)
                openTool(initialPage);
        }
    }



    public View p0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // Read on every view creation. Without "smart_tools" the list becomes null and
        // findInitialPage throws.
        if (t() != null) {
            smartTools = t().getParcelableArrayList("smart_tools");
        }
        return inflater.inflate(ResourceLayouts.fragment_main_pager, container, false);
    }


}
