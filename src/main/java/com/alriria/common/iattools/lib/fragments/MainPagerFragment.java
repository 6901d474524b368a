/*
 * Pages through the TighteningRecord list passed in its arguments, one DetailPagerAdapter page per
 * record. The pager opens on the first active record. Every selected page calls openTool, which
 * asks a BaseMainActivity host to remove the tool with that record's timestamp and then notify its
 * data change.
 */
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
     * Returns the first active record's index, or the list size when none is active. For inactive,
     * active, active it returns 1; for three inactive records it returns 3, which setCurrentItem
     * clamps to the last page.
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
        f.setArguments(b);

        return f;
    }


    /**
     * pos must index smartTools; hosts other than BaseMainActivity are ignored.
     */
    private void openTool(int pos) {
        if (getActivity() instanceof BaseMainActivity) {

            BaseMainActivity toolActivity = (BaseMainActivity) getActivity();

            toolActivity.removeToolById(smartTools.get(pos).getTimestamp());
            toolActivity.notifyDataChanged();
        }
    }


    public void selectPage(int pos) {
        pager.setCurrentItem(pos, true);
    }



    public void onViewCreated(View view, Bundle savedInstanceState) {
        View root = getView();

        if (root != null) {
            pager = (ViewPager) root.findViewById(ResourceIds.pager);

            adapter = new DetailPagerAdapter(getChildFragmentManager());
            adapter.setItems(smartTools);
            pager.setAdapter(adapter);

            // The listener is added before the first selectPage, so a jump to a later page runs
            // openTool through onPageSelected.
            pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                public void onPageSelected(int pos) {
                    openTool(pos);
                }

                public void onPageScrolled(int i, float v, int i1) {

                }

                public void onPageScrollStateChanged(int i) {
                }

            });

            int initialPage = this.findInitialPage();
            this.selectPage(initialPage);

            // Page 0 is already current, so selecting it fires no onPageSelected; openTool is
            // called directly unless the list is empty.
            if (initialPage == 0 && !smartTools.isEmpty())
                openTool(initialPage);
        }
    }



    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // The list is read here, before onViewCreated uses it; a missing key makes it null.
        if (getArguments() != null) {
            smartTools = getArguments().getParcelableArrayList("smart_tools");
        }
        return inflater.inflate(ResourceLayouts.fragment_main_pager, container, false);
    }


}
