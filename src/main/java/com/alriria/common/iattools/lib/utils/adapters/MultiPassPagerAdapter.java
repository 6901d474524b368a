/*
 * Supplies a fixed four-page ViewPager of SequenceDescriptionFragment steps. Each step is built
 * from a step drawable, three string resource ids and the same int argument 3. All four are
 * created once in the constructor, and getItem returns them by index.
 */
package com.alriria.common.iattools.lib.utils.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import app.resources2.ResourceDrawables;
import app.resources2.StringIds;

import com.alriria.common.iattools.lib.fragments.SequenceDescriptionFragment;

import java.util.ArrayList;

public class MultiPassPagerAdapter extends FragmentPagerAdapter {

    private final ArrayList<SequenceDescriptionFragment> steps = new ArrayList<>();
    public MultiPassPagerAdapter(FragmentManager fm) {
        super(fm);
        steps.add(SequenceDescriptionFragment.newInstance(ResourceDrawables.multi_pass_step1, StringIds.multiple_pass, StringIds.sequence_instructions_bottom_1, StringIds.null_string, 3));
        steps.add(SequenceDescriptionFragment.newInstance(ResourceDrawables.multi_pass_step2, StringIds.multiple_pass, StringIds.sequence_instructions_bottom_2, StringIds.pass_a, 3));
        steps.add(SequenceDescriptionFragment.newInstance(ResourceDrawables.multi_pass_step3, StringIds.multiple_pass, StringIds.sequence_instructions_bottom_3, StringIds.pass_b, 3));
        steps.add(SequenceDescriptionFragment.newInstance(ResourceDrawables.multi_pass_step4, StringIds.multiple_pass, StringIds.sequence_instructions_bottom_4, StringIds.angle, 3));
    }
    @Override
    public int getCount() {
        return steps.size();
    }

    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when its FragmentManager holds no fragment for the
        // position, so a page restored after recreation is not one of these instances.
        return steps.get(position);
    }

}
