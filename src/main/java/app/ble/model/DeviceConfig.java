package app.ble.model;

import java.util.HashMap;

/**
 * One device type from the device definitions asset. uuidString is the primary service UUID as
 * written there. The three maps are public and filled by BleUtil2.parseDevices: services is the
 * by-name map that the by-name read, write and subscribe calls look up.
 */
public class DeviceConfig {
    public final String ptiCode;
    public final String uuidString;
    public final String advertisedName;
    public final String userLabel;
    public final String modelName;
    public final String imageName;
    public final String categories;
    public final String features;
    public final String customClassName;
    /**
     * Milliseconds to wait after one task of this device before the next may run; 0 means none.
     */
    public final int timeout;

    public HashMap<String, ServiceDefinition> services;
    public HashMap<String, ServiceDefinition> servicesByUuid;
    public HashMap<String, ServiceDefinition> servicesByName;

    public DeviceConfig(String ptiCode, String uuidString, String advertisedName, String userLabel, String modelName,
                        String imageName, String categories, String features, String customClassName, int timeout) {
        this.ptiCode = ptiCode;
        this.uuidString = uuidString;
        this.advertisedName = advertisedName;
        this.userLabel = userLabel;
        this.modelName = modelName;
        this.imageName = imageName;
        this.categories = categories;
        this.features = features;
        this.customClassName = customClassName;
        this.timeout = timeout;
    }
}
