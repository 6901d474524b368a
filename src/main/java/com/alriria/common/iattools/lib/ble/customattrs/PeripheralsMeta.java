/*
 * Holds the device list decoded from JSON and finds one device by its exact pti code.
 */
package com.alriria.common.iattools.lib.ble.customattrs;

import java.util.List;

public class PeripheralsMeta {

    private List<DeviceMeta> devices;

    public DeviceMeta findDeviceByPtiCode(String ptiCode) {
        for (DeviceMeta deviceMeta : devices) {
            // A linear scan that returns the first match. No match gives null, while a null list
            // or a device whose ptiCode is null throws NullPointerException.
            if (deviceMeta.getPtiCode().equals(ptiCode)) {
                return deviceMeta;
            }
        }

        return null;
    }

    public List<DeviceMeta> getDevices() {
        return devices;
    }

    public void setDevices(List<DeviceMeta> devices) {
        this.devices = devices;
    }
}
