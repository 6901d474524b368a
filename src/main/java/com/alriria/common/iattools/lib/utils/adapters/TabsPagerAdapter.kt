/*
 * Supplies the two tool-info pages, each created for the same tool, which may be null.
 */
package com.alriria.common.iattools.lib.utils.adapters

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.alriria.common.iattools.lib.fragments.ToolCalibrationFragment
import com.alriria.common.iattools.lib.fragments.ToolHardwareFragment
import com.alriria.common.iattools.lib.model.TighteningRecord

/**
 * Pages of ToolInfoActivity: 0 is calibration, 1 is hardware. ToolInfoActivity's setupTabs relies
 * on this order.
 */
class TabsPagerAdapter(fm: FragmentManager, private val tool: TighteningRecord?) : FragmentPagerAdapter(fm) {

    /**
     * Must match the number of positions getItem handles.
     */
    override fun getCount(): Int {
        return 2
    }

    /**
     * Any position other than 0 gives the hardware page.
     */
    override fun getItem(position: Int): Fragment {
        if (position == 0) {
            return ToolCalibrationFragment.create(tool)
        }
        return ToolHardwareFragment.create(tool)
    }
}
