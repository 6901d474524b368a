package com.quarirex.toolbox;

import android.bluetooth.le.ScanResult;
import android.content.Context;

import app.ble.device.BleDevice;
import app.ble.DeviceRecord;

import com.google.common.util.concurrent.h_2;
import com.quarirex.dfu.SbdDfuService;

import java.util.Map;

/**
 * Hooks for one device type, called by DeviceScanner. If matchesScan returns true, the record is
 * removed from the toolbox. onConnecting gets the context from a weak reference, so the context
 * may be null.
 */
public interface DeviceDefinition<T> {

    public Class<T> getDeviceClass();

    public T createDefaultDevice();

    public boolean matchesScan(final DeviceRecord<T> dev, ScanResult device, final DeviceScanner toolbox);

    public h_2<Void> onForgotten(final DeviceRecord dev);

    public h_2<?> onConnected(final DeviceRecord<T> dev, BleDevice device, DeviceScanner manager);

    public void onConnecting(final Context context, final DeviceRecord<T> dev, BleDevice device, DeviceScanner manager);

    public h_2<Void> updateFirmware(DeviceRecord device, Firmware.FirmwareFile file, SbdDfuService.DfuServiceRefType dfuServiceRefType);

    public void onDisconnected(DeviceRecord<T> dev, DeviceScanner manager);

    h_2<Map<Firmware.FirmwareFile.FIRMWARE_TYPE, Firmware.FirmwareFile.Version>> getAvailableFirmware(DeviceRecord dev);
}
