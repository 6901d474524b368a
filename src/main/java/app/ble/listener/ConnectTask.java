/*
 * Opens a GATT connection to one device and completes a GattConnection future. startOperation
 * stops adapter discovery, hands the task's future and timeoutCallback to a new
 * GattCallbackManager, and calls connectGatt with that manager as the callback. gattCallback and
 * gatt are shared under the task's monitor. A successful future clears them, while cancel and
 * onTimeout use them to ignore further events, disconnect and close, but only while the manager's
 * connected flag is still false.
 */
package app.ble.listener;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.util.Log;

import app.ble.core.BleTask;
import app.ble.core.GattCallbackManager;
import app.ble.core.GattConnection;
import app.ble.core.TaskExecutors;

import com.google.common.util.concurrent.FluentFuture;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.SettableFuture;
import com.quarirex.blelib.BleError.BleConnectError;

public class ConnectTask extends BleTask<GattConnection> {
    private BluetoothDevice device;
    private Context context;
    private final TimeoutCallback timeoutCallback;
    private GattCallbackManager gattCallback;
    private BluetoothGatt gatt;
    /**
     * Set to 10000 by the three-argument constructor.
     */
    private final int timeoutMillis;

    public ConnectTask(BluetoothDevice device, Context context, TimeoutCallback timeoutCallback) {
        this.device = device;
        this.context = context;
        this.timeoutCallback = timeoutCallback;
        this.timeoutMillis = 10000;
    }

    public ConnectTask(BluetoothDevice device, Context context, TimeoutCallback timeoutCallback, int timeoutMillis) {
        this.device = device;
        this.context = context;
        this.timeoutCallback = timeoutCallback;
        this.timeoutMillis = timeoutMillis;
    }

    @Override
    public String getName() {
        return "BLE Connect";
    }

    @Override
    public synchronized String getDescription() {
        if (device != null) {
            return "BLE connect to " + device.getName() + " - " + device.getAddress();
        }
        return null;
    }

    @Override
    protected int getTimeout() {
        return timeoutMillis;
    }

    @Override
    public synchronized boolean startOperation() {
        if (device == null || context == null) {
            return false;
        }
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager.getAdapter();
        adapter.cancelDiscovery();
        FluentFuture<GattConnection> connectionSettable =
                FluentFuture.from(getFuture());
        gattCallback = new GattCallbackManager(getFuture(), timeoutCallback);
        // autoConnect is false, so this is a direct connection attempt rather than a background
        // one that waits for the device to appear.
        gatt = device.connectGatt(context, false, gattCallback);

        // A success clears the gatt references. A failure keeps them: a timeout fails the future
        // before onTimeout, which still needs them to tear the attempt down.
        connectionSettable.addCallback(new FutureCallback<GattConnection>() {
            @Override
            public void onFailure(Throwable t) {
            }

            @Override
            public void onSuccess(GattConnection result) {
                synchronized (ConnectTask.this) {
                    gattCallback = null;
                    gatt = null;
                }
            }
        }, TaskExecutors.executor);
        // true only says the attempt was issued; the outcome arrives through the future.
        return true;
    }

    @Override
    public void cancel() {
        synchronized (this) {
            // Teardown is skipped once the manager reports connected, leaving an established
            // connection open.
            if (gattCallback != null && !gattCallback.connected) {
                gattCallback.ignoreEvents();
                if (gatt != null) {
                    gatt.disconnect();
                    gatt.close();
                }
            }
        }
        // Runs between the two locked blocks; the fields are cleared after it, so a later
        // onTimeout or getDescription finds null and does nothing.
        super.cancel();
        synchronized (this) {
            device = null;
            context = null;
            gattCallback = null;
            gatt = null;
        }
    }

    @Override
    protected void onTimeout() {
        synchronized (this) {
            // gattCallback is null after a cancel and after a success, so a late timeout does
            // nothing in either case.
            if (gattCallback != null && !gattCallback.connected) {
                Log.e("BLEConnectTask", "Watchdog is timing out connect task");
                gattCallback.ignoreEvents();

                if (gatt != null) {
                    gatt.disconnect();
                    gatt.close();
                }

                // The caller's hook runs before the future is failed, and only on this timeout
                // path, not on cancel.
                if (timeoutCallback != null) {
                    timeoutCallback.onTimeout();
                }

                getFuture().setException(new BleConnectError("Connect timed out!"));
            }
        }
    }

    /**
     * Hook invoked from onTimeout when a connection attempt is abandoned.
     */
    public static abstract class TimeoutCallback {
        public abstract void onTimeout();
    }
}
