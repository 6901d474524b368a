/*
 * Removes a paired wrench. It disconnects the wrench, deletes its current-job and calibration
 * rows, and forgets it in the shared toolbox. It then clears the saved selection and notifies the
 * callback.
 */
package com.alriria.common.iattools.lib;

import android.content.Context;

import app.ble.DeviceRecord;

import com.alriria.common.iattools.lib.database.SmartConnectDB;
import com.alriria.common.iattools.lib.pairing.ToolSettings;
import com.alriria.common.iattools.lib.utils.PrefsUtils;
import com.quarirex.toolbox.BleToolboxManager;

public class WrenchDeleter {

    private WrenchDeleteCallback callback;

    public WrenchDeleter(WrenchDeleteCallback callback) {
        this.callback = callback;
    }

    /** Common code to delete a wrench from SmartConnect. */
    public void deleteWrench(String deviceId, SmartConnectDB database, Context context) {
        BleToolboxManager<ToolSettings> manager = Application.getDeviceManager();
        // deviceId is the key of the toolbox's device map.
        DeviceRecord<ToolSettings> deviceRecord = manager.getToolbox().getDevices().get(deviceId);
        deviceRecord.toDevice().disconnect2();
        // The pairing state is read before forgetDevice because the database rows are deleted by
        // it.
        int pairingStateId = deviceRecord.getPairingState();

        database.getCurrentDeviceJobDao().deleteByDeviceId(pairingStateId);
        database.getCalibrationNotificationDao().deleteByDeviceId(pairingStateId);

        manager.getToolbox().forgetDevice(deviceRecord);
        PrefsUtils.editPrefs(context, editor -> {
            // With the key gone, NavigationPresenter reads -1, and its next load selects the first
            // remaining wrench.
            editor.remove("SELECTED_WRENCH_ID");
            return null;
        });

        callback.onWrenchDeleted();
    }
}
