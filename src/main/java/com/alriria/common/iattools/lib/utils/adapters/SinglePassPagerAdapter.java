/*
 * Supplies a fixed three-page ViewPager of SequenceDescriptionFragment steps, each built from a
 * step drawable, three string resource ids and the same int argument 2. The fragments are created
 * once in the constructor and returned by index.
 */
package com.alriria.common.iattools.lib.utils.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.resources2.ResourceDrawables;
import app.resources2.StringIds;

import com.alriria.common.iattools.lib.fragments.SequenceDescriptionFragment;

import java.util.ArrayList;

public class SinglePassPagerAdapter extends FragmentPagerAdapter {
    private final ArrayList<SequenceDescriptionFragment> steps = new ArrayList<>();

    public SinglePassPagerAdapter(FragmentManager fm) {
        super(fm);
        steps.add(SequenceDescriptionFragment.newInstance(ResourceDrawables.single_pass_step1, StringIds.single_pass, StringIds.sequence_instructions_top_1, StringIds.null_string, 2));
        steps.add(SequenceDescriptionFragment.newInstance(ResourceDrawables.single_pass_step2, StringIds.single_pass, StringIds.sequence_instructions_top_2, StringIds.single_pass, 2));
        steps.add(SequenceDescriptionFragment.newInstance(ResourceDrawables.single_pass_step3, StringIds.single_pass, StringIds.sequence_instructions_top_3, StringIds.angle, 2));

    }

    @Override
    public int getCount() {
        return steps.size();
    }

    @Override
    public Fragment getItem(int position) {
        // Called by FragmentPagerAdapter only when its FragmentManager holds no fragment for this
        // position, so after recreation the restored fragment is shown instead of this list's.
        return steps.get(position);
    }
}
