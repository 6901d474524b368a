/*
 * Storage contract DeviceScanner relies on: start receives its ValueWriter and configurator and
 * returns the record map keyed by address, stop ends the store, and the other calls back
 * addDevice, disconnectDevice, forgetDevice, saveRecord and getDevices.
 */
package com.quarirex.toolbox;

import android.content.Context;

import app.ble.DeviceRecord;
import app.ble.db.ValueWriter;

import com.google.common.util.concurrent.FluentFuture;

import java.util.Map;

public interface DeviceStore<T extends ToolboxDevice> {

    FluentFuture<Map<String, DeviceRecord<T>>> start(Context context, ValueWriter storeListener, DeviceScanner.DeviceListener configurator);

    void stop();

    FluentFuture<Void> addDevice(DeviceRecord<T> device);

    FluentFuture<Void> removeDevice(DeviceRecord<T> device);

    FluentFuture<Map<String, DeviceRecord<T>>> getDevices();

    FluentFuture<Void> disconnectDevice(DeviceRecord<T> device);

    FluentFuture<Void> updateDevice(DeviceRecord<T> device);
}
