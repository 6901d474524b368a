/*
 * Writes a value under a key into a device record; it may fail with a Jackson processing
 * exception.
 */
package app.ble.db;

import app.ble.DeviceRecord;

import com.fasterxml.jackson.core.JsonProcessingException;

public interface ValueWriter {
    public void write(DeviceRecord record, String key)  throws JsonProcessingException;
}
