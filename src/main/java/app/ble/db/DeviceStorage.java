/*
 * Marker type for device persistence; SqliteDeviceStorage implements it.
 */
package app.ble.db;

public interface DeviceStorage
{
}
