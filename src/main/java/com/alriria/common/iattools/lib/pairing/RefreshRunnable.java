/*
 * Background task, queued by TorqueDeviceHandler when the torque service is missing, that calls
 * refresh on the connection's BluetoothGatt through reflection.
 */
package com.alriria.common.iattools.lib.pairing;

import android.util.Log;

import app.ble.core.GattConnection;

import java.lang.reflect.Method;

class RefreshRunnable implements Runnable {

    final GattConnection connection;


    RefreshRunnable(TorqueDeviceHandler torqueDeviceHandler, GattConnection connection) {
        this.connection = connection;
    }

    @Override
    public void run() {
        // Any failure, whether the method is missing or the invoke throws, is caught and dropped,
        // so the task just ends.
        try {
            // Hidden BluetoothGatt#refresh clears the cached services
            Method  refresh = connection.getGatt().getClass().getMethod("refresh");
            if (refresh != null) {
                refresh.invoke(connection.getGatt());
                Log.v("PAIRING", "refresh llamado");
            }
        } catch (Exception ex) {
        }
    }
}
