package com.quarirex.toolbox;

import app.ble.DeviceRecord;

import com.google.common.util.concurrent.h_2;
import com.google.common.util.concurrent.k;
import com.quarirex.dfu.SbdDfuService;

/**
 * Helper class for the firmware upgrades
 */
public final class DfuHelper {
    public static h_2 firmwareUpdate(DeviceDefinition deviceDefinition, DeviceRecord deviceRecord, Firmware.FirmwareFile firmwareFile, SbdDfuService.DfuServiceRefType dfuService) {
        return (h_2) k.f(new UnsupportedOperationException("Not implemented"));
    }
}
