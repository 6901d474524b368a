/*
 * Writes one characteristic value and completes when the connection callback reports the write.
 * startOperation obtains the callback's write future, loads the value into the characteristic and
 * starts writeCharacteristic. It forwards the result into the task's future only when the start
 * returns true. On timeout the gatt is disconnected and the future fails with BleTimeoutError.
 */
package app.ble.listener;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

import app.ble.core.BleTask;
import app.ble.core.GattConnection;
import app.ble.BleUtil2;

import com.google.common.io.BaseEncoding;
import com.google.common.util.concurrent.FluentFuture;
import com.quarirex.blelib.BleError.BleTimeoutError;

public class WriteCharacteristicTask extends BleTask<Void> {

    /**
     * These int fields are used only when value is null. An intValue of 0 or above selects the
     * three-argument setValue with offset and length, and a negative intValue selects the
     * four-argument one with firstWord and secondWord.
     */
    int length = 0;
    int offset;
    int firstWord;
    int secondWord;
    private int intValue = 0;
    private byte[] value;
    private GattConnection connection;
    private BluetoothGattCharacteristic characteristic;

    public WriteCharacteristicTask(GattConnection connection,
                                   BluetoothGattCharacteristic characteristic, byte[] value) {
        this.connection = connection;
        this.characteristic = characteristic;
        this.value = value;
    }

    @Override
    public String getName() {
        return "BLE Write";
    }

    @Override
    public String getDescription() {
        if (connection == null || connection.getGatt() == null || connection.getGatt().getDevice() == null ||
                characteristic == null) {
            return null;
        }

        BluetoothDevice device = connection.getGatt().getDevice();

        String prettyValue;
        if (value != null) {
            // Bytes print as lower-case hex; for example {0x0A, 0xFF} becomes "0aff".
            prettyValue = BaseEncoding.base16().lowerCase().encode(value);
        } else {
            if (intValue >= 0) {
                // Example: intValue 7, offset 1 and length 2 print as "7:1:2".
                prettyValue = String.format("%d:%d:%d", intValue, offset, length);
            } else {
                prettyValue = String.format("%d:%d:%d:%d", firstWord, secondWord, offset, length);
            }
        }

        return "BLE write for " + device.getName() + " - " + device.getAddress() + " - uuid " +
                characteristic.getUuid() + "- value " + prettyValue;
    }

    @Override
    protected int getTimeout() {
        return 8000;
    }

    @Override
    public boolean startOperation() {
        if (connection == null || characteristic == null) {
            return false;
        }

        // Requested before the value is set and the write is issued.
        FluentFuture<Void> writeSettable = connection.getCallback().writeCharacteristic(characteristic);

        // Same precedence as getDescription, so the logged value matches what is written.
        if (value != null) {
            characteristic.setValue(value);
        } else if (intValue >= 0) {
            characteristic.setValue(intValue, offset, length);
        } else {
            characteristic.setValue(firstWord, secondWord, offset, length);
        }

        boolean started = connection.getGatt().writeCharacteristic(characteristic);
        // When the write does not start, the task's future is left untouched and false is
        // returned.
        if (started) {
            BleUtil2.propagateResult(writeSettable, getFuture());
        }

        return started;
    }

    @Override
    public void cancel() {
        super.cancel();
        // Clearing connection makes a later onTimeout a no-op and getDescription return null.
        connection = null;
        characteristic = null;
    }

    @Override
    protected void onTimeout() {
        if (connection != null) {
            Log.e("BLEWriteTask", "Failed to write - timed out!");
            connection.getGatt().disconnect();
            getFuture().setException(new BleTimeoutError("Write timed out!!!"));
        }
    }
}
