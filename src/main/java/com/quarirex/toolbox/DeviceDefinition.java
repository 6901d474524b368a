package com.quarirex.toolbox;

import android.bluetooth.le.ScanResult;
import android.content.Context;

import app.ble.BleDevice;
import app.ble.DeviceRecord;

import com.google.common.util.concurrent.FluentFuture;
import com.google.common.util.concurrent.Futures;
import com.quarirex.dfu.SbdDfuService;

import java.util.Map;

/**
 * Hooks for one device type, called by DeviceScanner. If matchesScan returns true, the record is
 * saved to the toolbox store. onConnecting gets the context from a weak reference, so the context
 * may be null.
 */
public interface DeviceDefinition<T> {

    public Class<T> getDeviceClass();

    public T createDefaultDevice();

    public boolean matchesScan(final DeviceRecord<T> dev, ScanResult device, final DeviceScanner toolbox);

    public FluentFuture<Void> onForgotten(final DeviceRecord dev);

    public FluentFuture<?> onConnected(final DeviceRecord<T> dev, BleDevice device, DeviceScanner manager);

    public void onConnecting(final Context context, final DeviceRecord<T> dev, BleDevice device, DeviceScanner manager);

    public FluentFuture<Void> updateFirmware(DeviceRecord device, Firmware.FirmwareFile file, SbdDfuService.DfuServiceRefType dfuServiceRefType);

    public void onDisconnected(DeviceRecord<T> dev, DeviceScanner manager);

    FluentFuture<Map<Firmware.FirmwareFile.FIRMWARE_TYPE, Firmware.FirmwareFile.Version>> getAvailableFirmware(DeviceRecord dev);

    /**
     * Puts the connected device into its bootloader before a Nordic DFU transfer. The default
     * does nothing, for devices that the DFU library switches itself (buttonless DFU).
     */
    default FluentFuture<Void> enterBootloader(DeviceRecord dev) {
        return (FluentFuture) Futures.immediateFuture(null);
    }
}
