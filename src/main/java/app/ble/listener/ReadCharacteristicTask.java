/*
 * Reads one characteristic and completes with it. startOperation obtains the callback's read
 * future before issuing readCharacteristic on the gatt. Only when that start returns true does it
 * forward the read result into the task's future. On timeout the gatt is disconnected and the
 * future fails with BleTimeoutError.
 */
package app.ble.listener;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import app.ble.core.BleTask;
import app.ble.core.GattConnection;
import app.ble.BleUtil2;

import com.google.common.util.concurrent.FluentFuture;
import com.quarirex.blelib.BleError.BleTimeoutError;

public class ReadCharacteristicTask extends BleTask<BluetoothGattCharacteristic> {
    private GattConnection connection;
    private BluetoothGattCharacteristic characteristic;

    public ReadCharacteristicTask(GattConnection connection, BluetoothGattCharacteristic characteristic) {
        this.connection = connection;
        this.characteristic = characteristic;
    }

    @Override
    public String getName() {
        return "BLE Read";
    }

    @Override

    public String getDescription() {
        if (connection == null || connection.getGatt() == null || connection.getGatt().getDevice() == null ||
                characteristic == null) {
            return null;
        }

        BluetoothDevice device = connection.getGatt().getDevice();

        return "BLE read for " + device.getName() + " - " + device.getAddress() + " - uuid " +
                characteristic.getUuid();
    }

    @Override
    protected int getTimeout() {
        return 6000;
    }

    @Override
    public boolean startOperation() {
        if (connection == null || characteristic == null) {
            return false;
        }

        FluentFuture<BluetoothGattCharacteristic> readSettable = connection.getCallback().readCharacteristic(
                characteristic);
        boolean started = connection.getGatt().readCharacteristic(characteristic);
        // When the read does not start, the task's future is left untouched and false is returned.
        if (started) {
            BleUtil2.propagateResult(readSettable, getFuture());
        }

        return started;
    }

    @Override
    public void cancel() {
        // Clearing connection makes a later onTimeout a no-op and getDescription return null.
        connection = null;
        characteristic = null;
    }

    @Override
    protected void onTimeout() {

        if (connection != null) {
            Log.e("BLEReadTask", "Failed to read - timed out!");
            connection.getGatt().disconnect();
            getFuture().setException(new BleTimeoutError("Read timed out!!!"));
        }
    }
}
