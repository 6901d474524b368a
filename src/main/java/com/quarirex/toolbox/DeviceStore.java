package com.quarirex.toolbox;

import android.content.Context;

import app.ble.DeviceRecord;
import app.ble.db.ValueWriter;

import com.google.common.util.concurrent.h_2;

import java.util.Map;

/**
 * Storage for toolbox records. start receives the ValueWriter that decodes stored payloads and the
 * DeviceListener that sets up the records. DeviceScanner treats a null from getDevices as no
 * records available.
 */
public interface DeviceStore<T extends ToolboxDevice> {

    h_2<Map<String, DeviceRecord<T>>> start(Context context, ValueWriter storeListener, DeviceScanner.DeviceListener configurator);

    void stop();

    h_2<Void> addDevice(DeviceRecord<T> device);

    h_2<Void> removeDevice(DeviceRecord<T> device);

    h_2<Map<String, DeviceRecord<T>>> getDevices();

    h_2<Void> disconnectDevice(DeviceRecord<T> device);
}
