package app.ble;

import android.bluetooth.BluetoothAdapter;

import app.ble.model.DeviceConfig;

import java.lang.ref.WeakReference;

/**
 * Device factories for records that no toolbox has set up yet.
 */
public final class DeviceFactories {

    /**
     * Builds the device through the DeviceManager instance, from the config found by PTI code, or
     * by UUID when the PTI code is null or "0". Returns null when no config matches. The
     * DeviceManager must be initialized.
     */
    public static final DeviceRecord.DeviceFactory DEFAULT = new DeviceRecord.DeviceFactory() {
        @Override
        public BleDevice createDevice(DeviceRecord<?> record) {
            DeviceManager manager = DeviceManager.getInstance();
            DeviceConfig config;
            if (record.getPtiCode() == null || record.getPtiCode().equals("0")) {
                config = manager.findConfigByUuid(record.getUuidString());
            } else {
                config = manager.findConfigByPti(record.getPtiCode());
            }
            if (config == null) {
                return null;
            }
            return manager.createDevice(new WeakReference<>(manager.getContext()), config,
                    BluetoothAdapter.getDefaultAdapter().getRemoteDevice(record.getAddress()), null);
        }
    };
}
