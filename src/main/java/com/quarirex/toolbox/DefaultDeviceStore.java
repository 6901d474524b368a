package com.quarirex.toolbox;

import android.content.Context;

import app.ble.DeviceRecord;
import app.ble.core.TaskExecutors;
import app.ble.db.EventHub;
import app.ble.db.SqliteDeviceStorage;
import app.ble.db.ValueWriter;

import com.google.common.util.concurrent.FluentFuture;
import com.google.common.util.concurrent.Futures;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The store DeviceScanner uses unless it is given another. Records are kept in the ble_device
 * table through SqliteDeviceStorage and, once loaded, in a map keyed by address. A record's
 * pairingState holds its row id, as listDevices sets it.
 */
public class DefaultDeviceStore<T extends ToolboxDevice> implements DeviceStore<T> {

    private final ConcurrentHashMap<String, DeviceRecord<T>> devices = new ConcurrentHashMap<>();

    private SqliteDeviceStorage storage;

    private FluentFuture<Map<String, DeviceRecord<T>>> loaded;

    /**
     * Loads every stored row. Each record's payload is decoded by storeListener, the record is set
     * up by configurator, and the returned future completes with the map of all records.
     */
    @Override
    public synchronized FluentFuture<Map<String, DeviceRecord<T>>> start(Context context, ValueWriter storeListener, DeviceScanner.DeviceListener configurator) {
        storage = new EventHub(context).getStorage();
        loaded = storage.listDevices(storeListener).transform(new DeviceResultMapper(configurator, devices), TaskExecutors.executor);
        return loaded;
    }

    static void addLoadedDevices(DeviceScanner.DeviceListener configurator, ConcurrentHashMap results, List<DeviceRecord> devices) {
        for (DeviceRecord device : devices) {
            configurator.configureDevice(device);
            results.put(device.getAddress(), device);
        }
    }

    /**
     * Ends the storage thread after the operations already posted. The loaded map stays readable.
     */
    @Override
    public synchronized void stop() {
        storage.stop();
    }

    /**
     * Inserts a new row. On success the record gets the row id as pairingState, is marked archived
     * and joins the map.
     */
    @Override
    public FluentFuture<Void> addDevice(DeviceRecord<T> device) {
        return storage.saveDevice(device).transform(id -> {
            device.setPairingState(id.intValue());
            device.setArchived(true);
            devices.put(device.getAddress(), device);
            return null;
        }, TaskExecutors.executor);
    }

    /**
     * DeviceScanner.disconnectDevice comes here once a definition has changed the record, so this
     * saves it like updateDevice.
     */
    @Override
    public FluentFuture<Void> removeDevice(DeviceRecord<T> device) {
        return updateDevice(device);
    }

    /**
     * Writes the record's fields and payload to its row, so changes made while connected are kept.
     */
    @Override
    public FluentFuture<Void> updateDevice(DeviceRecord<T> device) {
        return storage.updateDevice(device);
    }

    /**
     * Forgets the record: deletes its row, drops it from the map and then calls its definition's
     * onForgotten.
     */
    @Override
    public FluentFuture<Void> disconnectDevice(DeviceRecord<T> device) {
        return storage.deleteDevice(String.valueOf(device.getPairingState())).transformAsync(done -> {
            devices.remove(device.getAddress());
            device.setArchived(false);
            if (device.getHandler() == null) {
                return Futures.immediateFuture(null);
            }
            return device.getHandler().onForgotten(device);
        }, TaskExecutors.executor);
    }

    @Override
    public FluentFuture<Map<String, DeviceRecord<T>>> getDevices() {
        return loaded;
    }
}
