/*
 * Once the BLE link comes up, asks the session whether the device is bonded and, if it is, stores
 * the record as the activity's pairing device, starts the activity's connection on this session,
 * and unregisters itself.
 */
package com.alriria.common.iattools.lib.activities;

import android.os.AsyncTask;

import app.ble.BleDevice;
import app.ble.DeviceRecord;

import com.google.common.base.Function;
import com.google.common.util.concurrent.FluentFuture;

class BondCallback implements BleDevice.ConnectedCallback {

    final BaseAddProductActivity activity;
    final BleDevice jobSession;
    final DeviceRecord device;

    BondCallback(BaseAddProductActivity a, BleDevice ds, DeviceRecord device) {
        activity = a;
        jobSession = ds;
        this.device = device;
    }

    @Override
    public void onConnected() {
        FluentFuture bonded = jobSession.checkBonded();

        // The lambda runs on AsyncTask's thread pool, not the main thread. A false result does
        // nothing, and the callback stays registered.
        bonded.transform(
                (Function<Boolean, Object>) result -> {
                    if (result) {
                        activity.pairingSession = device;

                        activity.connect(jobSession);

                        jobSession.removeOnConnectCallback(this);
                    }

                    return null;
                },
                AsyncTask.THREAD_POOL_EXECUTOR
        );
    }
}
