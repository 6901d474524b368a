/*
 * Fills a tool record's hardware panel once, when its view is created: tolerance, wrench size,
 * torque unit, range, pairing date, hardware version, serial number and icon. The record travels
 * through the fragment arguments and is read back in onCreate, so it survives recreation.
 * Tolerance and unit index come from preferences, and the unit's text also feeds the range
 * conversion. The other values come from the record and its device settings, and nothing is
 * refreshed after onViewCreated.
 */
package com.alriria.common.iattools.lib.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.alriria.common.iattools.lib.model.TighteningRecord
import com.alriria.common.iattools.lib.pairing.ToolSettings
import com.alriria.common.iattools.lib.utils.PrefsUtils
import com.alriria.common.iattools.lib.utils.RangeHintUtils
import com.alriria.common.iattools.lib.utils.DateFormats
import com.alriria.common.iattools.lib.utils.WrenchSizes
import app.resources2.ResourceArrays
import app.resources2.ResourceIds
import app.resources2.ResourceLayouts
import app.resources2.StringIds
import java.util.Date

/**
 * Shows a tool's static hardware details. The tool is passed through create() before the view
 * is built; when it is missing, the details are left empty.
 */
class ToolHardwareFragment : Fragment() {
    private var tool : TighteningRecord? = null

    /**
     * Set in showToolInfo to the record's device; read with null-safe calls for the date, version
     * and serial number.
     */
    private var customAttrs : ToolSettings? = null

    private lateinit var toleranceText: TextView
    private lateinit var wrenchSizeText : TextView
    private lateinit var defaultUnitText : TextView
    private lateinit var rangeText : TextView
    private lateinit var pairDateText : TextView
    private lateinit var hardwareVersionText : TextView
    private lateinit var serialNumberText : TextView
    private lateinit var toolIcon : ImageView

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(ResourceLayouts.fragment_tool_hardware_info, container, false)
    }

    companion object {
        fun create(tool : TighteningRecord?) : ToolHardwareFragment {
            val f = ToolHardwareFragment()
            // In the arguments, so that the fragment made again after a turned screen has it too.
            f.arguments = Bundle().apply { putParcelable("tool", tool) }
            return f
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        tool = arguments?.getParcelable("tool")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toleranceText = view.findViewById(ResourceIds.tv_tolerance_value)
        wrenchSizeText = view.findViewById(ResourceIds.tv_wrench_size_value)
        defaultUnitText = view.findViewById(ResourceIds.tv_default_unit_value)
        rangeText = view.findViewById(ResourceIds.tv_range_value)
        pairDateText = view.findViewById(ResourceIds.tv_pair_date_value)
        hardwareVersionText = view.findViewById(ResourceIds.tv_hardware_version_value)
        serialNumberText = view.findViewById(ResourceIds.tv_serial_number_value)
        toolIcon = view.findViewById(ResourceIds.iv_tool)

        showToolInfo()
        showToolIcon()
    }

    private fun formatDate(milliseconds: Long) : String {
        val date = Date(milliseconds)
        return DateFormats.formatDate(date)
    }

    private fun showToolInfo() {
        if (tool == null) return
        customAttrs = tool!!.device

        // The tolerance percentage comes from preferences with a default of 10, which
        // percentage_value then formats as 10.
        val tolerance = PrefsUtils.getPrefs(context).getInt("TOLERANCE", 10)
        toleranceText.text = getString(StringIds.percentage_value, tolerance)
        
        // The wrench size string is chosen from the record's getTimestamp() value, the same value
        // that picks the icon in showToolIcon.
        wrenchSizeText.setText(WrenchSizes.getWrenchSizeRes(tool!!.getTimestamp()))

        // The stored unit is an index into torque_units, with a default of 0, meaning the first
        // entry.
        val unit = PrefsUtils.getPrefs(context).getInt("UNITS_MEASUREMENT", 0)
        val unitText = resources.getStringArray(ResourceArrays.torque_units)[unit]
        defaultUnitText.text = unitText

        // The record's meta and the unit's display text go to toValueRange together, so the range
        // shown depends on the chosen unit.
        val range = RangeHintUtils.toValueRange(tool!!.getMeta(), unitText)
        rangeText.text = getString(StringIds.range_values, range.min, range.max)

        // Filled from lastCalibrated; when the device is missing it falls back to 0 ms, which is
        // the epoch day.
        pairDateText.text = formatDate(customAttrs?.lastCalibrated ?: 0L)
        // Null when the device is missing, which leaves the text empty.
        hardwareVersionText.text = customAttrs?.hardwareVersion
        serialNumberText.text = customAttrs?.serialNumber
    }

    private fun showToolIcon() {
        // Without a record or device, the layout's default image stays.
        if (tool != null && tool!!.device != null) {
            toolIcon.setImageResource(WrenchSizes.getWrenchIconRes(tool!!.getTimestamp()))
        }
    }
}
