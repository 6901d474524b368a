/*
 * Guava Function that takes a List of DeviceRecord, passes it with its listener and results map to
 * DefaultDeviceStore.addLoadedDevices, and returns that same results map.
 */
package com.quarirex.toolbox;

import app.ble.DeviceRecord;

import com.google.common.base.Function;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public final class DeviceResultMapper implements Function {
    public final DeviceScanner.DeviceListener listener;
    public final ConcurrentHashMap results;

    public DeviceResultMapper(DeviceScanner.DeviceListener listener, ConcurrentHashMap results) {
        this.listener = listener;
        this.results = results;
    }

    @Override
    public final Object apply(Object value) {
        List<DeviceRecord> devices = (List<DeviceRecord>) value;

        DeviceScanner.DeviceListener listener = this.listener;

        ConcurrentHashMap results = this.results;

        // addLoadedDevices updates the map in place; apply returns the constructor's map, not a
        // copy.
        DefaultDeviceStore.addLoadedDevices(listener, results, devices);
        return results;
    }
}
