/*
 * Runs GATT service discovery on an existing connection and completes with that same connection.
 * startOperation takes the callback's discovery future and maps its Void result to the connection.
 * It then starts discoverServices on the gatt and, if the start succeeded, pipes the mapped result
 * into the task's future through BleUtil2.propagateResult. A timeout disconnects and fails with
 * BleTimeoutError.
 */
package app.ble.listener;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import app.ble.core.BleTask;
import app.ble.core.GattConnection;
import app.ble.core.TaskExecutors;
import app.ble.BleUtil2;

import com.google.common.base.Function;
import com.google.common.util.concurrent.FluentFuture;
import com.quarirex.blelib.BleError.BleTimeoutError;

public class DiscoverServicesTask extends BleTask<GattConnection> {
    private GattConnection connection;
    private final int timeoutMillis;

    public DiscoverServicesTask(GattConnection connection) {
        this.connection = connection;
        // Default used by the one-argument constructor.
        this.timeoutMillis = 6000;
    }

    @Override
    public String getName() {
        return "BLE Discover Services";
    }

    public DiscoverServicesTask(GattConnection connection, int timeoutMillis) {
        this.connection = connection;
        this.timeoutMillis = timeoutMillis;
    }

    @Override

    public String getDescription() {
        if (connection == null || connection.getGatt() == null || connection.getGatt().getDevice() == null) { return null; }

        BluetoothDevice device = connection.getGatt().getDevice();

        return "BLE discover services for " + device.getName() + " - " + device.getAddress();
    }

    @Override
    protected int getTimeout() {
        return timeoutMillis;
    }

    @Override
    public boolean startOperation() {
        if (connection == null) { return false; }

        // The callback's future is set up before discoverServices is issued on the gatt.
        FluentFuture<GattConnection> discoveredSettable = connection.getCallback().discoverServices().transform(
                new Function<Void, GattConnection>() {
                    @Override
                    public GattConnection apply(Void input) {
                        return connection;
                    }
                }, TaskExecutors.executor);

        boolean result = connection.getGatt().discoverServices();
        // When the start fails, the task's future is left untouched and false is returned to the
        // caller.
        if (result) {
            BleUtil2.propagateResult(discoveredSettable, getFuture());
        }

        return result;
    }

    @Override
    public void cancel() {
        super.cancel();
        // A null connection makes onTimeout and getDescription no-ops.
        connection = null;
    }

    @Override
    protected void onTimeout() {
        if (connection != null) {
            Log.e("BleDiscoverServicesTask", "Failed to read - timed out!");
            connection.getGatt().disconnect();
            getFuture().setException(new BleTimeoutError("Discover services timed out!!!"));
        }
    }
}
