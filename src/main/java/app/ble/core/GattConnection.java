/*
 * Pairs a connected BluetoothGatt with the callback manager holding its pending requests;
 * GattCallbackManager builds it on connect.
 */
package app.ble.core;

import android.bluetooth.BluetoothGatt;

public class GattConnection {
    private final GattCallbackManager callback;
    private BluetoothGatt gatt;

    GattConnection(GattCallbackManager callback, BluetoothGatt gatt) {
        this.callback = callback;
        this.gatt = gatt;
    }

    public GattCallbackManager getCallback(){
        return callback;
    }

    public BluetoothGatt getGatt() {
        return gatt;
    }
}
