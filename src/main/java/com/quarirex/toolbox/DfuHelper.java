/*
 * Offers one static entry point, firmwareUpdate, which ignores the definition, record, file and
 * DFU service it is given and returns a future already failed with UnsupportedOperationException.
 */
package com.quarirex.toolbox;

import app.ble.DeviceRecord;

import com.google.common.util.concurrent.FluentFuture;
import com.google.common.util.concurrent.Futures;
import com.quarirex.dfu.SbdDfuService;

/**
 * Helper class for the firmware upgrades
 */
public final class DfuHelper {
    public static FluentFuture firmwareUpdate(DeviceDefinition deviceDefinition, DeviceRecord deviceRecord, Firmware.FirmwareFile firmwareFile, SbdDfuService.DfuServiceRefType dfuService) {
        return (FluentFuture) Futures.immediateFailedFuture(new UnsupportedOperationException("Not implemented"));
    }
}
