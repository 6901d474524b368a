/*
 * Shows one saved tool's details and runs the connect, firmware-check, reset and forget actions
 * for it. onCreate takes the record from the intent, either as a parcel or as an id looked up
 * through FavoritesPresenter, and wires the buttons. onResume registers this activity as a Handler
 * callback with the toolbox so connect and disconnect messages reach handleMessage, then reloads
 * the record and rebuilds the tabs; onPause removes that handler. Actions that need a device go
 * through connect, then checkConnection, which resolves through success or failure dialogs. The
 * connected state lives in tool.isPassed and is drawn by updateConnectionUi, which also starts a
 * background firmware check.
 */
package com.alriria.common.iattools.lib.activities

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Paint
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.Lifecycle
import androidx.viewpager.widget.ViewPager
import app.ble.BleDevice
import app.ble.BleUtil2
import app.ble.core.TaskExecutors
import app.resources2.ResourceDrawables
import app.resources2.ResourceIds
import app.resources2.ResourceLayouts
import app.resources2.StringIds
import com.google.android.material.tabs.TabLayout
import com.google.common.util.concurrent.FluentFuture
import com.google.common.util.concurrent.Futures
import com.alriria.common.iattools.lib.Application
import com.alriria.common.iattools.lib.FavoritesPresenter
import com.alriria.common.iattools.lib.WrenchDeleteCallback
import com.alriria.common.iattools.lib.WrenchDeleter
import com.alriria.common.iattools.lib.database.SmartConnectDB
import com.alriria.common.iattools.lib.fragments.AlertDialogFragment
import com.alriria.common.iattools.lib.fragments.AlertImageDialogFragment
import com.alriria.common.iattools.lib.fragments.UpdateInstallDialogActivity
import com.alriria.common.iattools.lib.listeners.Analytics
import com.alriria.common.iattools.lib.listeners.FragmentActionListener
import com.alriria.common.iattools.lib.listeners.FragmentStateListener
import com.alriria.common.iattools.lib.model.TighteningRecord
import com.alriria.common.iattools.lib.utils.BleUtil
import com.alriria.common.iattools.lib.utils.ManualUrls
import com.alriria.common.iattools.lib.utils.WrenchDialogParams
import com.alriria.common.iattools.lib.utils.adapters.TabsPagerAdapter
import com.alriria.common.iattools.lib.utils.calibration.CalibrationManager
import com.quarirex.blelib.BleError.BleBondFinishedError
import com.quarirex.toolbox.DeviceScanner

/**
 * Implements Handler.Callback so toolbox messages arrive in handleMessage, and
 * WrenchDeleteCallback so a finished delete closes the screen through onWrenchDeleted.
 */
class ToolInfoActivity : AppCompatActivity(), Handler.Callback, WrenchDeleteCallback {
    /**
     * Counts taps on the retry button of the unable-to-connect dialog and is sent as an analytics
     * parameter; resetTool sets it back to 0 before a fresh attempt.
     */
    private var retryCount = 0
    private var forgetToolHelper: WrenchDeleter? = null
    /**
     * The record on screen. Its timestamp serves as the device id for toolbox lookups, favorites
     * reloads, calibration and the manual URL, and isPassed serves as the connected flag. Most
     * methods dereference it with !!, so it must be non-null once onCreate has passed
     * showToolName.
     */
    private var tool: TighteningRecord? = null
    /**
     * A new instance is created on each onResume, and that same instance is removed in onPause.
     */
    private var bleHandler: Handler? = null
    /**
     * Rebuilt by showConnectingDialog on every checkConnection call, even when it is not shown,
     * because both outcome paths dismiss it.
     */
    private var connectingDialog: AlertImageDialogFragment? = null
    /**
     * Built once and then reused; showUnableToConnectDialog does nothing while this is set.
     */
    private var connectAgainDialog: AlertDialogFragment? = null
    /**
     * Set to true only when a firmware check finds nothing newer. While it is true,
     * updateConnectionUi shows the up-to-date label instead of the check link and skips its
     * background firmware fetch.
     */
    private var upToDate = false
    /**
     * The in-flight connect attempt, kept so that the connecting dialog's detach callback can
     * cancel it.
     */
    private var pendingConnectFuture: FluentFuture<*>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        upToDate = false
        setContentView(ResourceLayouts.activity_tool_info)
        val intent = intent
        // The parcel extra takes priority. The id extra defaults to -1 as "absent", so any id of 0
        // or more triggers the lookup, including 0.
        tool = intent.getParcelableExtra("extra_tool")
        val passed = intent.getLongExtra("extra_tool_id", -1)

        if (tool == null && passed >= 0) {
            tool = FavoritesPresenter.loadItem(passed)
        }

        // The deleter gets this activity as its callback, so onWrenchDeleted runs once the delete
        // completes.
        forgetToolHelper = WrenchDeleter(this)

        showToolName()
        setupToolNameAutoSize()
        underlineTitles()
        val tvCheckForUpdates = findViewById<TextView>(ResourceIds.tv_check_for_updates)
        // A span covers the full current text, from 0 to its length. The other titles are
        // underlined through paint flags in underlineText.
        val content = SpannableString(tvCheckForUpdates.text)
        content.setSpan(UnderlineSpan(), 0, content.length, 0)
        tvCheckForUpdates.text = content
        // The do-updates link forwards to the check link's click, so both go through the same
        // enabled check and the same flow.
        findViewById<TextView>(ResourceIds.tv_do_updates).setOnClickListener { findViewById<TextView>(ResourceIds.tv_check_for_updates).callOnClick() }
        findViewById<TextView>(ResourceIds.tv_check_for_updates).setOnClickListener {
            // Enabled only while the last updateConnectionUi call had connected true; taps while
            // it is disabled, including forwarded ones, do nothing.
            if (findViewById<TextView>(ResourceIds.tv_check_for_updates).isEnabled) {
                // The firmware fetch is registered as the negative action of these params.
                // BleUtil.checkWrenchStatus receives it together with the overwrite-error title
                // and message and decides whether it runs.
                val params = WrenchDialogParams()
                params.setNegativeAction {
                    // With no record the id falls back to 0. The transform and catching steps run
                    // on the activity's context executor.
                    UpdateInstallDialogActivity.fetchFirmware(Application.getDeviceManager(), if (tool != null) tool!!.timestamp else 0, false)
                            .transform({ bundle: UpdateInstallDialogActivity.FirmwareBundle? ->
                                if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return@transform null

                                // A non-null bundle means an update exists, so installation starts
                                // with the same id.
                                if (bundle != null) {
                                    (application as Application).startUpdateInstall(if (tool != null) tool!!.timestamp else 0, true, supportFragmentManager, this@ToolInfoActivity)
                                } else {
                                    // A null bundle means nothing newer. upToDate is set before
                                    // updateConnectionUi so that call swaps in the up-to-date
                                    // label and does not fetch again.
                                    upToDate = true
                                    if (tool != null) {
                                        // Passes the current connected flag, so only the firmware
                                        // section changes and the Bluetooth icon stays as it was.
                                        updateConnectionUi(tool!!.isPassed)
                                    } else {
                                        updateConnectionUi(false)
                                    }
                                    val alertDialogFragmentBuilder = AlertDialogFragment.Builder(this@ToolInfoActivity)
                                    alertDialogFragmentBuilder.setTitle(StringIds.firmware_update_already_updated_title)
                                    val str = getString(StringIds.firmware_update_already_updated_message, tool?.title)
                                    alertDialogFragmentBuilder.setMessage(str)
                                    alertDialogFragmentBuilder.setCancelOnTouchOutside(false)
                                    alertDialogFragmentBuilder.setNegativeText("")
                                    alertDialogFragmentBuilder.setPositiveText(StringIds.ok)
                                    alertDialogFragmentBuilder.setListener(object : FragmentActionListener {
                                        // The confirm callback only closes the dialog.
                                        override fun onFragmentOpened(f: AlertDialogFragment) {
                                            f.dismiss()
                                        }

                                        override fun onFragmentClosed(f: AlertDialogFragment) {

                                        }
                                    })
                                    // showConnectedAlert uses the same tag and dismisses whatever
                                    // fragment it finds under it.
                                    alertDialogFragmentBuilder.create().show(supportFragmentManager, "alert_connected")
                                }
                                null
                            }, BleUtil2.contextExecutor(this@ToolInfoActivity))
                            .catching(Exception::class.java, { e: Exception? ->
                                Log.e(TAG, "Failed to get update list", e)
                                // Any failure from the fetch or from the transform above lands
                                // here. It is logged, and the dialog is shown only while the
                                // activity is at least STARTED.
                                if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return@catching null

                                val alertDialogFragmentBuilder = AlertDialogFragment.Builder(this@ToolInfoActivity)
                                alertDialogFragmentBuilder.setIconRes(ResourceDrawables.ic_warning)
                                alertDialogFragmentBuilder.setCancelOnTouchOutside(false)
                                alertDialogFragmentBuilder.setTitle(getString(StringIds.firmware_update_no_internet_title))
                                alertDialogFragmentBuilder.setMessage(getString(StringIds.firmware_update_no_internet_message))
                                alertDialogFragmentBuilder.setNegativeText(StringIds.cancel)
                                alertDialogFragmentBuilder.setPositiveText(StringIds.firmware_update_download_error_positive_action)
                                alertDialogFragmentBuilder.setListener(object : FragmentActionListener {
                                    override fun onFragmentOpened(f: AlertDialogFragment) {
                                        f.dismiss()
                                        // The retry button clicks the check link again, so the
                                        // whole flow repeats, including the enabled check and
                                        // checkWrenchStatus.
                                        findViewById<TextView>(ResourceIds.tv_check_for_updates).callOnClick()
                                    }

                                    override fun onFragmentClosed(f: AlertDialogFragment) {
                                        f.dismiss()
                                    }
                                })
                                alertDialogFragmentBuilder.create().show(supportFragmentManager, "alert_connected_internet")
                                null
                            }, BleUtil2.contextExecutor(this@ToolInfoActivity))
                }
                params.setTitleRes(StringIds.overwrite_error)
                params.setMessageRes(StringIds.overwrite_error_description)
                // deviceConnection can be null when the toolbox has no device for the record's id;
                // it is passed as is.
                BleUtil.checkWrenchStatus(deviceConnection, params, this@ToolInfoActivity, supportFragmentManager)
            }
        }
        setupClickListeners()
        if (tool != null) {
            val payload = tool!!.device
            // The record's device.unit is used as the battery level and isPassed as the connected
            // flag; without a record the icon is left as laid out.
            updateBatteryIcon(payload.unit, tool!!.isPassed)
        }

        val manager = CalibrationManager()
        // Uses the record's id, or 0 when there is no record.
        manager.updateLastShown(this, if (tool != null) tool!!.timestamp else 0)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        val analyticsEvents = Analytics.getInstance()
        // Logs the same close event as the close icon does, after the default back handling.
        analyticsEvents.logEvent(analyticsEvents.tags.tags.twInfoClose)
    }

    /**
     * Checks preconditions before connecting. On Android 12 and later, if scan or connect
     * permission is missing, it requests both and parks the arguments; if there is no adapter or
     * it is off, it offers to enable Bluetooth; otherwise it continues to checkConnection.
     * Example: on API 31 with BLUETOOTH_CONNECT denied, request 300 is sent, and once both are
     * granted onRequestPermissionsResult calls connect again with the saved arguments.
     */
    private fun connect(showConnectingDialog: Boolean, action: Runnable?) {
        val btAdapter = (getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)) {
            // Saved because the permission result arrives in a separate callback that cannot see
            // these arguments.
            this.pendingShowConnecting = showConnectingDialog
            this.pendingPermissionCallback = action
            // 300 is the request code matched in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT), 300)
        } else if (btAdapter == null || !btAdapter.isEnabled) {
            val alertDialogFragmentBuilder = AlertDialogFragment.Builder(this)
            alertDialogFragmentBuilder.setTitle(StringIds.pairing_Bluetooth_off_alert_title)
            alertDialogFragmentBuilder.setPositiveText(StringIds.pairing_Bluetooth_off_alert_enable)
            alertDialogFragmentBuilder.setNegativeText(StringIds.cancel)
            alertDialogFragmentBuilder.setMessage(StringIds.pairing_Bluetooth_off_alert_message)
            alertDialogFragmentBuilder.setListener(object : FragmentActionListener {
                override fun onFragmentOpened(f: AlertDialogFragment) {
                    // Only switches the adapter on; no connection attempt follows, so the user has
                    // to start the action again.
                    btAdapter?.enable()
                    f.dismiss()
                }

                override fun onFragmentClosed(f: AlertDialogFragment) {
                    f.dismiss()
                }
            })
            alertDialogFragmentBuilder.create().show(supportFragmentManager, "ble_enable_alert")
        } else {
            checkConnection(showConnectingDialog, action)
        }
    }

    /**
     * Handles three cases. A known but unconnected device gets an asynchronous connect, with
     * timeout 10000 when the dialog is shown and 5000 otherwise. An already connected device takes
     * the success path at once. A missing device goes straight to the try-again alert. On success,
     * either the connected alert is shown and its OK button runs action, or action runs directly.
     */
    private fun checkConnection(showConnectingDialog: Boolean, action: Runnable?) {
        // Fragment transactions are not allowed once state may be saved, so nothing happens below
        // STARTED.
        if (!lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return

        val connectingFrag = supportFragmentManager.findFragmentByTag("alert_connecting")
        // A connecting dialog left over from an earlier attempt, for example a retry, is removed
        // before a new one is built; failures are ignored.
        if (connectingFrag != null) {
            try {
                (connectingFrag as AlertImageDialogFragment).dismissAllowingStateLoss()
            } catch (ignored: Exception) {
            }
        }
        this.showConnectingDialog()
        if (showConnectingDialog) {
            if (!connectingDialog!!.isAdded) {
                connectingDialog!!.show(supportFragmentManager, "alert_connecting")
            }
        }
        val device = this.deviceConnection
        if (device != null && !device.isConnected()) {
            // Stored so the connecting dialog's detach callback can cancel this attempt.
            pendingConnectFuture = device.connectWithTimeout(false, if (showConnectingDialog) 10000 else 5000).transform({
                Log.d(TAG, "checkConnection: connected")
                if (showConnectingDialog) {
                    connectingDialog!!.dismiss()
                    showConnectedAlert(action)
                } else action?.run()
                // Set after the success UI; showConnectedAlert has already marked the record
                // connected through updateConnectionUi.
                tool!!.isPassed = true
                null
            }, BleUtil2.contextExecutor(this)).catching(Exception::class.java, { e: Exception? ->
                if (e is BleBondFinishedError) {
                    connect(showConnectingDialog, action)
                } else {
                    connectingDialog!!.dismiss()
                    showConnectAgainAlert(action)
                }
                null
            }, BleUtil2.contextExecutor(this))
        } else if (device != null) {
            if (showConnectingDialog) {
                connectingDialog!!.dismiss()
                showConnectedAlert(action)
            } else action?.run()
            // Already connected: the record is marked connected without any new attempt.
            tool!!.isPassed = true
        } else {
            // No device is known for this id, so no attempt is made.
            if (showConnectingDialog) connectingDialog!!.dismiss()
            showConnectAgainAlert(action)
        }
    }

    /**
     * Only builds the dialog into connectingDialog; the caller decides whether to show it.
     */
    private fun showConnectingDialog() {
        val builder = AlertImageDialogFragment.ImageBuilder(this)
        builder.setTitleRes(StringIds.connecting)
        builder.setImageResource(ResourceDrawables.loading_indicator)
        builder.setPositiveText("")
        builder.setNegativeTextRes(StringIds.cancel)
        builder.setListener(object : FragmentStateListener {
            override fun onFragmentAttached(f: AlertImageDialogFragment) {
                f.dismiss()
            }

            override fun onFragmentDetached(f: AlertImageDialogFragment) {
                try {
                    // Detaching cancels the pending connect, interrupting it, and disconnects the
                    // device. Any exception, including one from a missing device, is swallowed so
                    // the dialog still closes.
                    if (pendingConnectFuture != null) {
                        pendingConnectFuture!!.cancel(true)
                    }
                    deviceConnection!!.disconnect2()
                } catch (ignored: Exception) {
                }
                f.dismiss()
            }
        })
        connectingDialog = builder.build()
    }

    /**
     * Only builds and caches the dialog; showConnectAgainAlert shows it. Because the cached
     * instance is reused, its retry listener keeps the action captured on the first build, and the
     * action passed to later calls is not used.
     */
    private fun showUnableToConnectDialog(action: Runnable?) {
        if (connectAgainDialog != null) return

        val alertDialogFragmentBuilder = AlertDialogFragment.Builder(this)
        alertDialogFragmentBuilder.setTitle(StringIds.unable_to_connect)
        alertDialogFragmentBuilder.setMessage(StringIds.unable_To_connect_description)
        alertDialogFragmentBuilder.setCancelOnTouchOutside(false)
        alertDialogFragmentBuilder.setNegativeText(StringIds.cancel)
        alertDialogFragmentBuilder.setPositiveText(StringIds.pairing_alert_option)
        alertDialogFragmentBuilder.setListener(object : FragmentActionListener {
            override fun onFragmentOpened(f: AlertDialogFragment) {
                val analyticsEvents = Analytics.getInstance()
                analyticsEvents.logEvent(analyticsEvents.tags.tags.unableToConnectTryAgain)
                // The count is incremented before logging, so the first retry reports "1".
                // connect(true, action) then repeats the full chain with the connecting dialog.
                retryCount++
                analyticsEvents.logEventWithParam(analyticsEvents.tags.tags.unableToConnectTryAgainCount, retryCount.toString())
                connect(true, action)
                f.dismiss()
            }

            override fun onFragmentClosed(f: AlertDialogFragment) {
                val analyticsEvents = Analytics.getInstance()
                analyticsEvents.logEvent(analyticsEvents.tags.tags.unableToConnectCancel)
                f.dismiss()
            }
        })
        connectAgainDialog = alertDialogFragmentBuilder.create()
    }

    override fun onResume() {
        super.onResume()
        // Bound to the main looper with this activity as callback, so toolbox messages reach
        // handleMessage.
        bleHandler = Handler(this)
        Application.getDeviceManager().toolbox.addHandler(bleHandler)
        // The live firmware version is shown only when the toolbox knows this device.
        val device = Application.getDeviceManager().toolbox.findDeviceById(tool!!.timestamp)
        if (device != null) {
            findViewById<TextView>(ResourceIds.tv_firmware).text = device.payload.firmwareVersion
        }
        // The record is replaced with the stored copy, and the pager adapter gets this fresh copy
        // on every resume.
        tool = FavoritesPresenter.loadItem(tool!!.timestamp)
        val viewPager = findViewById<ViewPager>(ResourceIds.view_pager_info_screen)
        viewPager.adapter = TabsPagerAdapter(supportFragmentManager, tool)
        val tabLayout = findViewById<TabLayout>(ResourceIds.tab_layout)
        tabLayout.setupWithViewPager(viewPager)

        // Must follow setupWithViewPager, which creates the tabs; setupTabs needs at least two
        // pages.
        setupTabs(tabLayout)
    }

    override fun onPause() {
        super.onPause()
        Application.getDeviceManager().toolbox.removeHandler(bleHandler)
    }

    /**
     * Looked up on every access rather than cached. It is null when the toolbox has no device
     * whose id matches the record's timestamp.
     */
    private val deviceConnection: BleDevice?
        get() {
            val deviceManager = Application.getDeviceManager()
            return deviceManager.toolbox.findDeviceById(tool!!.timestamp)?.toDevice()
        }

    private fun showToolName() {
        findViewById<TextView>(ResourceIds.tv_tool_name).text = tool!!.title
    }

    private fun setupToolNameAutoSize() {
        val tvToolName = findViewById<TextView>(ResourceIds.tv_tool_name)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Lets long tool names shrink uniformly from 14 down to 1 dip in steps of 1; the
            // framework call is used on API 26 and later, the compat helper below that.
            tvToolName.setAutoSizeTextTypeUniformWithConfiguration(
                    1, 14, 1, TypedValue.COMPLEX_UNIT_DIP)
        } else {
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(tvToolName, 1, 14, 1, TypedValue.COMPLEX_UNIT_DIP)
        }
    }

    /**
     * These titles are underlined through paint flags, which cover the view's whole text whatever
     * it is later set to.
     */
    private fun underlineTitles() {
        underlineText(findViewById(ResourceIds.tv_settings_title))
        underlineText(findViewById(ResourceIds.tv_reset_tool_title))
        underlineText(findViewById(ResourceIds.tv_forget_tool_title))
        underlineText(findViewById(ResourceIds.tv_user_manual_description))
    }

    private fun setupClickListeners() {
        val ivClose = findViewById<ImageView>(ResourceIds.iv_close)
        ivClose.setOnClickListener {
            val analyticsEvents = Analytics.getInstance()
            analyticsEvents.logEvent(analyticsEvents.tags.tags.twInfoClose)
            finish()
        }
        // Despite the variable name, this is the forget-tool container; settings_container below
        // is the one that opens settings.
        val settingsBtn = findViewById<ViewGroup>(ResourceIds.forget_tool_container)
        settingsBtn.setOnClickListener { showForgetToolDialog() }
        val userManualBtn = findViewById<ViewGroup>(ResourceIds.user_manual_container)
        userManualBtn.setOnClickListener { openUserManual() }
        val resetToolBtn = findViewById<ViewGroup>(ResourceIds.reset_tool_container)
        resetToolBtn.setOnClickListener { resetTool() }
        val settings = findViewById<ViewGroup>(ResourceIds.settings_container)
        settings.setOnClickListener { openSettings() }
    }

    /**
     * Replaces the views of tabs 0 and 1 with the shared custom layout and tags them; the variable
     * tab3 holds the second tab.
     */
    private fun setupTabs(tabLayout: TabLayout) {
        val tab1 = layoutInflater.inflate(ResourceLayouts.wrench_info_custom_tab, null)
        val icon = tab1.findViewById<View>(ResourceIds.iv_icon)
        icon.setBackgroundResource(ResourceDrawables.selector_tab_calibration)
        val description = tab1.findViewById<TextView>(ResourceIds.tv_description)
        description.text = getString(StringIds.calibration)
        val tabCal = tabLayout.getTabAt(0)
        tabCal!!.setTag(TAB_TAG_CALIBRATION)
        tabCal.setCustomView(tab1)

        val tab3 = layoutInflater.inflate(ResourceLayouts.wrench_info_custom_tab, null)
        val icon3 = tab3.findViewById<View>(ResourceIds.iv_icon)
        icon3.setBackgroundResource(ResourceDrawables.selector_tab_hardware)
        val description3 = tab3.findViewById<TextView>(ResourceIds.tv_description)
        description3.text = getString(StringIds.hardware)
        val tabHardware = tabLayout.getTabAt(1)
        tabHardware!!.setTag(TAB_TAG_HARDWARE)
        tabHardware.setCustomView(tab3)
    }

    private fun showConnectedAlert(action: Runnable?) {
        // Marks the record connected and enables the update links before the alert appears.
        updateConnectionUi(true)
        val connectedAlert = supportFragmentManager.findFragmentByTag("alert_connected")
        if (connectedAlert != null) {
            try {
                (connectedAlert as AlertDialogFragment).dismissAllowingStateLoss()
            } catch (ignored: Exception) {
            }
        }
        val alertDialogFragmentBuilder = AlertDialogFragment.Builder(this)
        alertDialogFragmentBuilder.setTitle(StringIds.connnected)
        alertDialogFragmentBuilder.setMessage(tool!!.title)
        alertDialogFragmentBuilder.setCancelOnTouchOutside(false)
        alertDialogFragmentBuilder.setNegativeText("")
        alertDialogFragmentBuilder.setPositiveText(StringIds.ok)
        alertDialogFragmentBuilder.setListener(object : FragmentActionListener {
            override fun onFragmentOpened(f: AlertDialogFragment) {
                f.dismiss()
                // The action runs only after the user confirms, so resetTool's reset dialog
                // follows the connected alert.
                action?.run()
            }

            override fun onFragmentClosed(f: AlertDialogFragment) {
            }
        })
        alertDialogFragmentBuilder.create().show(supportFragmentManager, "alert_connected")
    }

    /**
     * Serialised because this is reached from the connect failure path. An existing fragment
     * under the tag is adopted and dismissed. Because
     * showUnableToConnectDialog returns early once connectAgainDialog is set, that same instance
     * is then shown again.
     */
    @Synchronized
    private fun showConnectAgainAlert(action: Runnable?) {
        val connectAgain = supportFragmentManager.findFragmentByTag("alert_connect_again")
        if (connectAgain != null) {
            connectAgainDialog = connectAgain as AlertDialogFragment?
            try {
                connectAgainDialog!!.dismissAllowingStateLoss()
            } catch (ignored: Exception) {
            }
        }
        showUnableToConnectDialog(action)
        if (connectAgainDialog != null) {
            // Avoids adding the cached instance again while it is still attached.
            if (!connectAgainDialog!!.isAdded) {
                connectAgainDialog!!.show(supportFragmentManager, "alert_connect_again")
            }
        }
    }

    private fun underlineText(view: TextView) {
        view.paintFlags = view.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        view.invalidate()
    }

    private fun showForgetToolDialog() {
        val analyticsEvents = Analytics.getInstance()
        analyticsEvents.logEvent(analyticsEvents.tags.tags.twInfoForgetTool)
        val forgetToolDialog = AlertDialogFragment.Builder(this)
        forgetToolDialog.setTitle(StringIds.forget_tool)
        forgetToolDialog.setMessage(StringIds.forget_tool_alert_description)
        forgetToolDialog.setCancelOnTouchOutside(false)
        forgetToolDialog.setNegativeText(StringIds.cancel)
        forgetToolDialog.setPositiveText(StringIds.ok)
        forgetToolDialog.setListener(object : FragmentActionListener {
            override fun onFragmentOpened(f: AlertDialogFragment) {
                // The record's note is what the deleter receives; on success onWrenchDeleted
                // finishes this screen.
                forgetToolHelper!!.deleteWrench(tool!!.note, SmartConnectDB.getInstance(this@ToolInfoActivity), this@ToolInfoActivity)
                f.dismiss()
            }

            override fun onFragmentClosed(f: AlertDialogFragment) {
                f.dismiss()
            }
        })
        forgetToolDialog.create().show(supportFragmentManager, "forget_tool_dialog")
    }

    private fun showResetToolDialog() {
        val deviceManager = Application.getDeviceManager()
        val toolRecord = deviceManager.toolbox.findDeviceById(tool!!.timestamp)
        // The dialog appears only if the toolbox has the device, its pairingState equals the
        // record's id, and isDirty is true. Example: device found with matching pairingState but
        // isDirty false, so the method returns and nothing is shown.
        if (toolRecord == null || toolRecord.pairingState.toLong() != tool!!.timestamp || !toolRecord.isDirty) return

        val forgetToolDialog = AlertDialogFragment.Builder(this)
        forgetToolDialog.setTitle(StringIds.reset_tool)
        forgetToolDialog.setMessage(StringIds.reset_tool_label_description)
        forgetToolDialog.setCancelOnTouchOutside(false)
        forgetToolDialog.setNegativeText(StringIds.cancel)
        forgetToolDialog.setPositiveText(StringIds.reset)
        forgetToolDialog.setListener(object : FragmentActionListener {
            override fun onFragmentOpened(f: AlertDialogFragment) {

                val analyticsEvents = Analytics.getInstance()
                analyticsEvents.logEvent(analyticsEvents.tags.tags.resetToolReset)

                val params = WrenchDialogParams()
                // As with the firmware check, the writes are the negative action passed through
                // checkWrenchStatus.
                params.setNegativeAction {
                    // The device is looked up again when the action actually runs, not when the
                    // dialog was built.
                    val devicePreCheck = Application.getDeviceManager().toolbox.findDeviceById(tool!!.timestamp)
                    val Cmd = byteArrayOf(0x39.toByte())
                    val Cmd1 = byteArrayOf(0x2b.toByte())
                    val Cmd2 = byteArrayOf(0x4d.toByte())
                    val Cmd3 = byteArrayOf(0xe2.toByte())
                    // Reset is a fixed sequence of command writes to the tool
                    devicePreCheck.toDevice().writeCharacteristicByUuid("sequence", "command", Cmd).transformAsync({
                        // Each transformAsync starts the next write only after the previous one
                        // completes, on TaskExecutors.executor, so the four single-byte writes
                        // reach the device in this fixed order.
                        devicePreCheck.toDevice().writeCharacteristicByUuid(
                                "torque",
                                "torque_command",
                                Cmd1)
                    }, TaskExecutors.executor).transformAsync({
                        devicePreCheck.toDevice().writeCharacteristicByUuid(
                                "sequence",
                                "command",
                                Cmd2)
                    }, TaskExecutors.executor).transformAsync({
                        devicePreCheck.toDevice().writeCharacteristicByUuid(
                                "sequence",
                                "command",
                                Cmd3)
                    }, TaskExecutors.executor).transformAsync({ Futures.immediateFuture<Any?>(null) }, BleUtil2.contextExecutor(applicationContext)).catching(Exception::class.java, {
                        // A failed write skips all later writes; the failure is only logged and no
                        // dialog is shown.
                        Log.e(TAG, "error in writing", it)
                        null
                    }, BleUtil2.contextExecutor(applicationContext))
                }
                params.setTitleRes(StringIds.overwrite_error)
                params.setMessageRes(StringIds.overwrite_error_description)
                BleUtil.checkWrenchStatus(deviceConnection, params, this@ToolInfoActivity, supportFragmentManager)
                // Closes the reset dialog right after handing off to checkWrenchStatus, whatever
                // it decides.
                f.dismiss()
            }

            override fun onFragmentClosed(f: AlertDialogFragment) {
                val analyticsEvents = Analytics.getInstance()
                analyticsEvents.logEvent(analyticsEvents.tags.tags.resetToolCancel)
                f.dismiss()

            }
        })
        forgetToolDialog.create().show(supportFragmentManager, "alert_reset")
    }

    private fun resetTool() {
        val analyticsEvents = Analytics.getInstance()
        analyticsEvents.logEvent(analyticsEvents.tags.tags.twInfoResetTool)
        Log.d("RESET_TOOL", "Connected " + tool!!.isPassed)
        // If the record is already marked connected, the reset dialog opens at once. Otherwise a
        // connect with the connecting dialog runs first, and the reset dialog opens only after the
        // user confirms the connected alert.
        if (tool!!.isPassed) {
            showResetToolDialog()
        } else {
            this.retryCount = 0
            connect(true) { showResetToolDialog() }
        }

    }

    private fun openSettings() {
        val settings = Intent(this, BaseSettingsActivity::class.java)
        // Tells the settings screen this is not a first-time launch.
        settings.putExtra("EXTRA_FIRST_TIME", false)
        startActivity(settings)
    }

    private fun openUserManual() {
        val analyticsEvents = Analytics.getInstance()
        analyticsEvents.logEvent(analyticsEvents.tags.tags.twInfoUserManual)
        // The manual URL comes from ManualUrls for this record's id and opens in whatever app
        // handles ACTION_VIEW.
        val url = ManualUrls.getManualUrl(this, tool!!.timestamp)

        val i = Intent(Intent.ACTION_VIEW)
        i.data = Uri.parse(url)
        startActivity(i)
    }

    /**
     * Called by WrenchDeleter once the record is gone; the screen has nothing left to show.
     */
    override fun onWrenchDeleted() {
        finish()
    }

    override fun handleMessage(msg: Message): Boolean {
        // msg.obj must be a DeviceScanner.HandlerMessage, or the cast throws.
        val lip = msg.obj as DeviceScanner.HandlerMessage
        val device = lip.device
        // Only messages for the device whose pairingState equals this record's id are handled;
        // other codes and devices are ignored.
        if (device != null && device.pairingState.toLong() == tool!!.timestamp) {
            runOnUiThread {
                // 17 marks a connected tool, 10 a disconnected one
                if (msg.what == 17) {
                    updateConnectionUi(true)
                } else if (msg.what == 10) {
                    updateConnectionUi(false)
                }
            }
        }
        // Returning false lets the Handler's own handleMessage run as well.
        return false
    }

    /**
     * Maps the level onto five icons using inclusive upper bounds: 10 or below shows the empty
     * icon, up to 25, 50 and 75 show matching icons, and anything higher shows the full one.
     * Example: 26 shows the 50 icon and 80 the 100 icon. When disconnected the icon becomes
     * INVISIBLE, keeping its layout space.
     */
    fun updateBatteryIcon(batteryLevel: Int, connected: Boolean) {
        if (!connected) {
            findViewById<ImageView>(ResourceIds.iv_battery).visibility = View.INVISIBLE
        } else {
            findViewById<ImageView>(ResourceIds.iv_battery).visibility = View.VISIBLE
            if (batteryLevel <= 10) {
                findViewById<ImageView>(ResourceIds.iv_battery).setImageResource(ResourceDrawables.ic_main_header_battery_empty_red)
            } else if (batteryLevel <= 25) {
                findViewById<ImageView>(ResourceIds.iv_battery).setImageResource(ResourceDrawables.ic_main_header_battery_25)
            } else if (batteryLevel <= 50) {
                findViewById<ImageView>(ResourceIds.iv_battery).setImageResource(ResourceDrawables.ic_main_header_battery_50)
            } else if (batteryLevel <= 75) {
                findViewById<ImageView>(ResourceIds.iv_battery).setImageResource(ResourceDrawables.ic_main_header_battery_75)
            } else {
                findViewById<ImageView>(ResourceIds.iv_battery).setImageResource(ResourceDrawables.ic_main_header_battery_100)
            }
        }
    }

    /**
     * Writes connected into the record, then sets the links' enabled state and alpha (1 or 0.4)
     * and the Bluetooth icon. It resets the firmware section to its default look and picks the
     * check link or the up-to-date label from upToDate. When connected and not yet known to be up
     * to date, it starts a background firmware check that may switch to the update-available look.
     */
    fun updateConnectionUi(connected: Boolean) {
        tool!!.isPassed = connected
        if (connected) {
            findViewById<TextView>(ResourceIds.tv_check_for_updates).isEnabled = true
            findViewById<TextView>(ResourceIds.tv_do_updates).isEnabled = true
            findViewById<TextView>(ResourceIds.tv_check_for_updates).alpha = 1f
            findViewById<TextView>(ResourceIds.tv_do_updates).alpha = 1f
            findViewById<ImageView>(ResourceIds.iv_bluetooth).setImageResource(ResourceDrawables.ic_main_header_bluetooth_connected)
        } else {
            findViewById<TextView>(ResourceIds.tv_check_for_updates).isEnabled = false
            findViewById<TextView>(ResourceIds.tv_do_updates).isEnabled = false
            findViewById<TextView>(ResourceIds.tv_do_updates).alpha = 0.4f
            findViewById<TextView>(ResourceIds.tv_check_for_updates).alpha = 0.4f
            findViewById<ImageView>(ResourceIds.iv_bluetooth).setImageResource(ResourceDrawables.ic_main_header_bluetooth_disconnected)
        }
        findViewById<TextView>(ResourceIds.tv_firmware).text = tool!!.device.firmwareVersion
        if (!upToDate) {
            findViewById<TextView>(ResourceIds.tv_check_for_updates).visibility = View.VISIBLE
            findViewById<TextView>(ResourceIds.tv_up_to_date).visibility = View.GONE
        } else {
            findViewById<TextView>(ResourceIds.tv_check_for_updates).visibility = View.GONE
            findViewById<TextView>(ResourceIds.tv_up_to_date).visibility = View.VISIBLE
        }
        // The do-updates link is always hidden here and reappears only when the background check
        // finds a bundle.
        findViewById<TextView>(ResourceIds.tv_do_updates).visibility = View.GONE
        findViewById<TextView>(ResourceIds.tv_firmware).text = tool!!.device.firmwareVersion
        // Fixed ARGB ints give the default background tint and text colours; the update-available
        // branch below uses its own values.
        findViewById<ViewGroup>(ResourceIds.firmware_container).backgroundTintList = ColorStateList.valueOf(-0x1)
        findViewById<TextView>(ResourceIds.tv_firmware).setTextColor(-0x1000000)
        findViewById<TextView>(ResourceIds.firmware_label).setTextColor(-0x1000000)
        findViewById<ImageView>(ResourceIds.tv_do_update_image).visibility = View.GONE
        if (connected && !upToDate) {
            // catching runs first and turns any failure into null, so the transform always runs
            // and a failed check leaves the default look.
            UpdateInstallDialogActivity.fetchFirmware(Application.getDeviceManager(), tool!!.timestamp, true)
                    .catching(Exception::class.java, { null }, TaskExecutors.executor)
                    .transform(fun(results: UpdateInstallDialogActivity.FirmwareBundle?): Any? {
                        // A non-null bundle swaps the check link for the do-updates link and shows
                        // the new-version text and image; the transform runs on the context
                        // executor, so views are touched on the UI thread.
                        if (results != null) {
                            findViewById<ImageView>(ResourceIds.tv_do_update_image).visibility = View.VISIBLE
                            findViewById<ViewGroup>(ResourceIds.firmware_container).backgroundTintList = ColorStateList.valueOf(-0x10000)
                            findViewById<TextView>(ResourceIds.tv_firmware).setText(StringIds.new_version_available)
                            findViewById<TextView>(ResourceIds.tv_check_for_updates).visibility = View.GONE
                            findViewById<TextView>(ResourceIds.tv_do_updates).visibility = View.VISIBLE
                            findViewById<TextView>(ResourceIds.tv_firmware).setTextColor(-0x1)
                            findViewById<TextView>(ResourceIds.firmware_label).setTextColor(-0x1)
                        }
                        return null
                    }, BleUtil2.contextExecutor(this))
        }
    }

    /**
     * These hold connect's arguments while the permission prompt is open, and are read back in
     * onRequestPermissionsResult.
     */
    private var pendingShowConnecting = false
    private var pendingPermissionCallback: Runnable? = null
    /**
     * Only request 300 is handled, and every permission must be granted; any denial leaves the
     * pending connect unrun. An empty result array leaves allGranted true, so connect runs and
     * checks the permissions again itself.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        when (requestCode) {
            300 -> {
                var allGranted = true
                for (i in grantResults.indices) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) allGranted = false
                }

                if (allGranted) {
                    connect(pendingShowConnecting, pendingPermissionCallback)
                }
            }
        }
    }

    /**
     * The tab tags label the two custom tabs set up in setupTabs; TAG is the log tag.
     */
    companion object {
        private const val TAB_TAG_HARDWARE = "hardware"
        private const val TAB_TAG_CALIBRATION = "calibration"
        private const val TAG = "ToolInfoActivity"
    }
}
