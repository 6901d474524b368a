/*
 * Shows the calibration state of one tool record: the dates, the configured calibration period, a
 * click-count progress bar and four status indicators. The record comes in through create() as a
 * parcelable argument and is read back in onCreate. onViewCreated then binds the views, writes the
 * static text, runs the progress and status updates and starts live Bluetooth reads. Every update
 * reads the record through tool!!, so it must be set before the view is built. The Bluetooth
 * callbacks refresh the progress bar and the host ToolInfoActivity's battery display, but only
 * while the fragment is at least started.
 */
package com.alriria.common.iattools.lib.fragments

import android.graphics.PorterDuff
import android.graphics.drawable.LayerDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import com.google.common.util.concurrent.AsyncFunction
import com.google.common.util.concurrent.ListenableFuture
import com.alriria.common.iattools.lib.Application
import com.alriria.common.iattools.lib.activities.ToolInfoActivity
import com.alriria.common.iattools.lib.model.TighteningRecord
import com.alriria.common.iattools.lib.pairing.ToolSettings
import com.alriria.common.iattools.lib.utils.PrefsUtils
import com.alriria.common.iattools.lib.utils.DateFormats
import com.alriria.common.iattools.lib.utils.calibration.CalibrationCalculator
import app.resources2.ResourceArrays
import app.resources2.ResourceColors
import app.resources2.ResourceDrawables
import app.resources2.ResourceIds
import app.resources2.ResourceLayouts
import app.resources2.StringIds
import app.ble.BleUtil2
import java.util.Date
import kotlin.math.min

class ToolCalibrationFragment : Fragment() {
    /**
     * Set only in onCreate, from the arguments that create() filled; the view code unwraps it with
     * !!.
     */
    private var tool : TighteningRecord? = null
    private lateinit var calibrationIcon : ImageView
    private lateinit var calibrationStatusText : TextView
    private lateinit var overloadIcon: ImageView
    private lateinit var overloadStatusText: TextView
    private lateinit var dateStatusIcon : ImageView
    private lateinit var nextCalibrationDateText: TextView
    private lateinit var lastCalibrationDateText: TextView
    private lateinit var clicksStatusIcon: ImageView
    private lateinit var clicksCountText : TextView
    private lateinit var calibrationPeriodText : TextView
    private lateinit var clicksProgressBar : ProgressBar

    /**
     * Points at tool.device once showToolInfo has run; the date and count text read it with
     * null-safe calls.
     */
    private var customAttrs : ToolSettings? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(ResourceLayouts.fragment_tool_calibration_info, container, false)
    }

    companion object {
        /**
         * Accepts null; the record is stored under the "tool" key that onCreate reads back.
         */
        fun create(tool : TighteningRecord?) : ToolCalibrationFragment {
            val f = ToolCalibrationFragment()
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
        calibrationIcon = view.findViewById(ResourceIds.iv_calibration)
        calibrationStatusText = view.findViewById(ResourceIds.tv_calibration_status)
        overloadIcon = view.findViewById(ResourceIds.iv_overload_status)
        overloadStatusText = view.findViewById(ResourceIds.tv_overload_status)
        dateStatusIcon = view.findViewById(ResourceIds.iv_date_calibration_status)
        nextCalibrationDateText = view.findViewById(ResourceIds.tv_next_calibration_date)
        clicksStatusIcon = view.findViewById(ResourceIds.iv_clicks_calibration_status)
        clicksCountText = view.findViewById(ResourceIds.tv_clicks_count)
        lastCalibrationDateText = view.findViewById(ResourceIds.tv_last_calibration_date)
        calibrationPeriodText = view.findViewById(ResourceIds.tv_calibration_period)
        clicksProgressBar = view.findViewById(ResourceIds.seekBar)

        showToolInfo()

        // Runs after showToolInfo, so its count text replaces the one showToolInfo wrote. The
        // bar's max is the click count and its progress is the cycle count.
        updateClicksProgress(tool!!.device.getCycleCount(), tool!!.device.getClickCount());
        updateStatuses();
        // Started last, so the values from the stored record are already on screen before any
        // Bluetooth reply can replace them.
        observeDevice();
    }

    private fun formatDate(milliseconds: Long) : String {
        val date = Date(milliseconds)
        return DateFormats.formatDate(date)
    }

    /**
     * Maps a level to an icon, label and colour: 4 or lower means required, 5 to 8 means soon, and
     * above 8 is normal. For example, 6 gives the warning icon and calibrate_soon. updateStatuses
     * passes the lowest of its three levels here, not just the date level.
     */
    private fun updateCalibrationStatus(daysLeft: Int) {
        when {
            daysLeft <= 4 -> {
                calibrationIcon.setImageResource(ResourceDrawables.ic_calibration_alert)
                calibrationStatusText.setText(StringIds.calibration_required)
                calibrationStatusText.setTextColor(resources.getColor(ResourceColors.calibration_required))
            }
            daysLeft <= 8 -> {
                calibrationIcon.setImageResource(ResourceDrawables.ic_calibration_warning)
                calibrationStatusText.setText(StringIds.calibrate_soon)
                calibrationStatusText.setTextColor(resources.getColor(ResourceColors.calibration_soon))
            }
            else -> {
                calibrationIcon.setImageResource(ResourceDrawables.ic_calibration)
                calibrationStatusText.setText(StringIds.normal)
                calibrationStatusText.setTextColor(resources.getColor(ResourceColors.color_black))
            }
        }
    }

    private fun updateClicksStatus(clicksLeft: Int) {
        // Tints layer 1 of the bar's progress drawable, so the layout's drawable must be a
        // LayerDrawable with at least two layers.
        val layer = clicksProgressBar.progressDrawable as LayerDrawable
        val progressItem = layer.getDrawable(1)

        // Uses the same thresholds as the calibration status. For example, a level of 3 shows the
        // alert icon and tints the bar with the required colour. Above 8 the icon is set
        // INVISIBLE, so it still keeps its space in the layout.
        if (clicksLeft <= 4) {
            clicksStatusIcon.setImageResource(ResourceDrawables.ic_alert)
            clicksStatusIcon.visibility = View.VISIBLE
            clicksCountText.setTextColor(resources.getColor(ResourceColors.calibration_required))
            progressItem.setColorFilter(ContextCompat.getColor(context!!, ResourceColors.calibration_required), PorterDuff.Mode.SRC_IN)
        } else if (clicksLeft <= 8) {
            clicksStatusIcon.setImageResource(ResourceDrawables.ic_warning)
            clicksStatusIcon.visibility = View.VISIBLE
            clicksCountText.setTextColor(resources.getColor(ResourceColors.calibration_soon))
            progressItem.setColorFilter(ContextCompat.getColor(context!!, ResourceColors.calibration_soon), PorterDuff.Mode.SRC_IN)
        } else {
            clicksStatusIcon.visibility = View.INVISIBLE
            clicksCountText.setTextColor(resources.getColor(ResourceColors.color_black))
            progressItem.setColorFilter(ContextCompat.getColor(context!!, ResourceColors.calibration_ok), PorterDuff.Mode.SRC_IN)
        }
    }

    /**
     * Uses the same thresholds as the other status methods, but only the icon and the next-date
     * text colour change; the date text itself stays as showToolInfo set it.
     */
    private fun updateDateStatus(daysLeft: Int) {
        when {
            daysLeft <= 4 -> {
                dateStatusIcon.setImageResource(ResourceDrawables.ic_alert)
                dateStatusIcon.visibility = View.VISIBLE
                nextCalibrationDateText.setTextColor(resources.getColor(ResourceColors.calibration_required))
            }
            daysLeft <= 8 -> {
                dateStatusIcon.setImageResource(ResourceDrawables.ic_warning)
                dateStatusIcon.visibility = View.VISIBLE
                nextCalibrationDateText.setTextColor(resources.getColor(ResourceColors.calibration_soon))
            }
            else -> {
                dateStatusIcon.visibility = View.INVISIBLE
                nextCalibrationDateText.setTextColor(resources.getColor(ResourceColors.color_black))
            }
        }
    }

    private fun showToolInfo() {
        customAttrs = tool!!.device
        // A missing date falls back to 0 ms, which formats as the epoch day.
        lastCalibrationDateText.text = formatDate(customAttrs?.calibrationStart ?: 0L)
        nextCalibrationDateText.text = formatDate(customAttrs?.calibrationDue ?: 0L)

        // The stored period is an index into calibration_periods, with a default of 3; for
        // example, 3 picks the fourth entry.
        val calibrationPeriod = PrefsUtils.getPrefs(context)
            .getInt("CALIBRATION_PERIOD", 3)
        val calibrationPeriodValue = resources.getStringArray(ResourceArrays.calibration_periods)[calibrationPeriod]
        calibrationPeriodText.text = calibrationPeriodValue
        clicksCountText.text = getString(StringIds.click_count_placeholder,
                                             customAttrs?.cycleCount,
                                             customAttrs?.clickCount)
    }

    /**
     * Only state 0 counts as overloaded; any other value, negatives included, shows normal.
     */
    private fun updateOverloadStatus(overloadState : Int) {
        when (overloadState) {
            0 -> {
                overloadIcon.setImageResource(ResourceDrawables.ic_alert)
                overloadIcon.visibility = View.VISIBLE
                overloadStatusText.setText(StringIds.overloaded)
                overloadStatusText.setTextColor(resources.getColor(ResourceColors.calibration_required))
            }
            else -> {
                overloadIcon.visibility = View.INVISIBLE
                overloadStatusText.setText(StringIds.normal)
                overloadStatusText.setTextColor(resources.getColor(ResourceColors.color_black))
            }
        }
    }

    private fun updateClicksProgress(pressCount: Int, clickCount: Int) {
        // The max is set before the progress, because setting progress first could clamp it to the
        // old max. For example, 30 against a max of 100 fills the bar to 30 percent.
        clicksProgressBar.max = clickCount
        clicksCountText.text = getString(StringIds.click_count_placeholder, pressCount, clickCount)
        clicksProgressBar.progress = pressCount
    }

    private fun observeDevice() {
        // The device is looked up by the record's getTimestamp() value.
        val toolbox = Application.getDeviceManager().getToolbox()
        val device = toolbox.findDeviceById(tool!!.getTimestamp())
        // If no device is found, or its isDirty() is false, the activity is told it is not
        // connected and no reads are started.
        if (device == null || !device.isDirty()) {
            (activity as ToolInfoActivity?)!!.updateConnectionUi(false)
            return
        }
        
        (activity as ToolInfoActivity?)!!.updateConnectionUi(true)
         // Reads the counters characteristic, takes an unsigned int at byte offset 0x10 (16) and
         // stores it as the cycle count on the device's ToolSettings payload.
         device
            .toDevice()
            .readCharacteristicByUuid("statistics", "counters")
            .transformAsync(object : AsyncFunction<ByteArray?, Any?> {
                override fun apply(data: ByteArray?): ListenableFuture<Any?>? {
                    val cycleCount = BleUtil2.readUnsignedInt(data, 0x10, false)
                    (device.payload as ToolSettings).setCycleCount(cycleCount)
                    
                    // Disconnects as soon as the count is stored, before the lifecycle check, so
                    // the disconnect happens even when the fragment is no longer started.
                    Application.getDeviceManager().getToolbox().disconnectDevice(device)
                    // Views are touched only while the fragment is at least STARTED; the stored
                    // count is kept either way.
                    if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                        updateClicksProgress(
                            cycleCount,
                            (device.payload as ToolSettings).getClickCount()
                        )
                    }
                    
                    return null
                }
            }, BleUtil2.contextExecutor(context))
        
         // Reads the battery characteristic and passes its first byte, as an int, to the
         // activity's battery icon, but only if data arrived and the fragment is started.
         device
            .toDevice()
            .readCharacteristicByUuid("battery", "battery")
            .transformAsync(object : AsyncFunction<ByteArray?, Any?> {
                override fun apply(data: ByteArray?): ListenableFuture<Any?>?{
                    if (lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED) && data != null) {
                        (activity as ToolInfoActivity?)!!.updateBatteryIcon(data.get(0).toInt(), true)
                    }
                    return null
                }
            }, BleUtil2.contextExecutor(context))
    }

    private fun updateStatuses() {
        // Computes three levels: the cycle and click counts give the clicks level, the due date
        // gives the date level and getStartLevel gives the overload state. Each level drives its
        // own indicator, and their minimum drives the overall status.
        val calibrator = CalibrationCalculator()
        val clicksStatusLevel = calibrator.getLevelStatus(tool!!.device.getCycleCount(), tool!!.device.getClickCount())
        val calibrationStatusLevel = calibrator.getLevelFor(tool!!.device.getCalibrationDue())
        val overloadState = calibrator.getStartLevel(tool)
        
        // The overall status shows the lowest of the three levels
        updateCalibrationStatus(min(min(clicksStatusLevel, calibrationStatusLevel), overloadState))
        updateClicksStatus(clicksStatusLevel)
        updateDateStatus(calibrationStatusLevel)
        // The overload state is also one of the min() inputs, so an overloaded state of 0 makes
        // min() return 0, and the overall status shows required.
        updateOverloadStatus(overloadState)
    }
}
