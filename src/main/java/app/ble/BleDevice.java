/*
 * Wraps one Bluetooth LE peripheral and runs its connect, service discovery, characteristic read,
 * write and subscribe, and bonding as tasks queued on the BleManager obtained from DeviceManager.
 * Connection state lives in three cached futures: connectFuture is the raw GATT connection,
 * readyFuture completes after the registered shutdown tasks and connect callbacks have run, and
 * discoverFuture completes after service discovery. notifyDisconnected clears all three, so the
 * next connectDevice call starts a new attempt. Discovery, bond checks and the nickname-based
 * operations only join an existing attempt, so connect or connectWithTimeout must be called first.
 * destroy drops the callbacks and disconnects any live or pending connection.
 */
package app.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import app.ble.core.BleManager;
import app.ble.core.BleTask;
import app.ble.core.GattConnection;
import app.ble.core.TaskExecutors;
import app.ble.listener.BondTask;
import app.ble.listener.ConnectTask;
import app.ble.listener.DiscoverServicesTask;
import app.ble.listener.ReadCharacteristicTask;
import app.ble.listener.SubscribeTask;
import app.ble.listener.WriteCharacteristicTask;
import app.ble.model.DeviceConfig;

import com.google.common.base.Function;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.FluentFuture;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.quarirex.blelib.BleError.BleBondFinishedError;
import com.quarirex.blelib.BleError.BleDisabledError;
import com.quarirex.blelib.BleError.BleError;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

public class BleDevice {

    private final String uniqueId;
    /**
     * Kept after device is cleared so connectDevice can look the peripheral up again through
     * getRemoteDevice.
     */
    private String address;
    /**
     * Set to null by notifyDisconnected and destroy; connectDevice restores it from newDevice or
     * from address.
     */
    private BluetoothDevice device;
    /**
     * One timing object shared by every task when config.timeout is positive; enqueue moves its
     * deadline forward after each successful task.
     */
    private final BleTask.Timing deadline = new BleTask.Timing();

    /**
     * If the context has been collected, connectDevice cannot build a connect task and returns a
     * failed future.
     */
    protected final WeakReference<Context> contextRef;
    public final DeviceConfig config;

    /**
     * Non-null while a connection attempt exists; connectDevice returns it or readyFuture instead
     * of starting a second attempt.
     */
    private FluentFuture<GattConnection> connectFuture = null;
    private FluentFuture<GattConnection> readyFuture = null;
    private FluentFuture<GattConnection> discoverFuture = null;

    /**
     * Volatile because it is written from executor threads in the shutdown and disconnect chains
     * and read by isConnected on any thread.
     */
    private volatile boolean connected = false;
    private boolean destroyed = false;
    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private boolean inDfuMode = false;
    private ArrayList<DisconnectCallback> onDisconnectCallbacks = new ArrayList<>();
    private ArrayList<ConnectedCallback> onConnectCallbacks = new ArrayList<>();
    private ArrayList<ShutdownTask> shutdownTasks = new ArrayList<>();
    private ArrayList<ConnectingCallback> onConnectingCallbacks = new ArrayList<>();

    protected BleDevice(WeakReference<Context> contextRef, DeviceConfig config, BluetoothDevice device, String uniqueId) {
        this.contextRef = contextRef;
        this.config = config;
        this.device = device;
        this.address = device.getAddress();
        this.uniqueId = uniqueId;
    }

    // Runs the registered tasks one after another, then notifies the connect callbacks and marks the device connected.
    private FluentFuture<?> shutdown() {
        if (this.destroyed) {
            return (FluentFuture) Futures.immediateFailedFuture(new BleError("Already shut down"));
        }
        // An already-completed future to chain from, so each shutdown task starts only after the
        // previous one's future succeeds.
        FluentFuture<?> future = (FluentFuture) Futures.immediateFuture(null);
        // The list is copied when the chain is built, so tasks added while it runs are not
        // included in this round.
        for (ShutdownTask task : new ArrayList<ShutdownTask>(this.shutdownTasks)) {
            // A failing task skips the remaining tasks and the connect callbacks, and its error
            // reaches readyFuture.
            future = future.transformAsync((_null) -> {
                return task.runShutdown();
            }, AsyncTask.THREAD_POOL_EXECUTOR);
        }
        return future.transform(_null -> {
            for (ConnectedCallback cb : new ArrayList<>(this.onConnectCallbacks)) {
                cb.onConnected();
            }
            this.connected = true;
            return null;
        }, AsyncTask.THREAD_POOL_EXECUTOR).catchingAsync(BleBondFinishedError.class, (e) -> {
            this.connected = true;
            throw e;
        }, AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void notifyConnecting() {
        this.connected = false;
        // destroy nulls the callback list, so this return also keeps the loop away from it.
        if (destroyed) return;

        for (ConnectingCallback cb : onConnectingCallbacks)
            cb.onConnecting();
    }

    private <T> FluentFuture<T> enqueue(BleTask<T> task) {
        BleManager scanner = DeviceManager.getInstance().getScanner();
        // A null scanner makes this task fail instead of being queued.
        if (scanner == null) {
            return (FluentFuture) Futures.immediateFailedFuture(new BleError("Running task after device was destroyed"));
        }

        // The shared timing is attached only for a positive config.timeout, otherwise the task
        // runs without it.
        if (this.config.timeout > 0) {
            task.setTiming(this.deadline);
        }

        scanner.enqueue(task);
        return task.listen().transform(new Function<T, T>() {
            @Override
            public T apply(T result) {
                // After each success the deadline becomes now plus config.timeout; with a timeout
                // of 5000 and a task finishing at time t, the next deadline is t + 5000.
                if (config.timeout > 0) {
                    BleDevice.this.deadline.deadline = (new Date()).getTime() + config.timeout;
                }
                return result;
            }
        }, TaskExecutors.executor);
    }

    private FluentFuture<GattConnection> newConnectTask(BleManager scanner, Context context) {

        // A connect timeout calls notifyDisconnected, which clears the cached futures so a later
        // connect starts a new attempt.
        BleTask<GattConnection> task = new ConnectTask(this.device, context, new ConnectTask.TimeoutCallback() {
            @Override
            public void onTimeout() {
                notifyDisconnected();
            }
        });

        scanner.enqueue(task);
        return task.listen();
    }

    private FluentFuture<GattConnection> newConnectTaskWithTimeout(BleManager scanner, Context context, int customTimeout) {

        BleTask<GattConnection> task;
        // Values below 1 use the constructor without a timeout argument; connectDevice only calls
        // this method with values above 0.
        if (customTimeout < 1) {
            task = new ConnectTask(this.device, context, new ConnectTask.TimeoutCallback() {
                @Override
                public void onTimeout() {
                    notifyDisconnected();
                }
            });
        }
        else {
            task = new ConnectTask(this.device, context, new ConnectTask.TimeoutCallback() {
                @Override
                public void onTimeout() {
                    notifyDisconnected();
                }
            }, customTimeout);
        }

        scanner.enqueue(task);
        return task.listen();
    }

    private FluentFuture<GattConnection> connectInternal(boolean throwIfNotConnected, boolean internal) {
        // Passes -1 and null, so a new attempt uses the default timeout and keeps the current
        // device.
        return connectDevice(throwIfNotConnected, -1, internal, null);
    }

    public FluentFuture<byte[]> readCharacteristic(GattConnection connection, BluetoothGattCharacteristic characteristic) {
        // The read task completes with the characteristic, and its value bytes become the result.
        return enqueue(new ReadCharacteristicTask(connection, characteristic)).transform(new Function<BluetoothGattCharacteristic, byte[]>() {
            @Override
            public byte[] apply(BluetoothGattCharacteristic input) {
                return input.getValue();
            }
        }, TaskExecutors.executor);
    }

    public FluentFuture<byte[]> readCharacteristicByUuid(final String characteristicNickName, final String valueNickName) {

        // Waits for discovery so the GATT services exist before the nickname lookup; it fails with
        // "Was not connected" when no connection attempt exists.
        FluentFuture<GattConnection> tmp = this.getDiscoverServicesFuture();
        if (tmp != null) {
            return tmp.transformAsync(new AsyncFunction<GattConnection, byte[]>() {
                @Override
                public ListenableFuture<byte[]> apply(GattConnection conn) {
                    // config.services maps characteristicNickName to an entry whose uuid names the
                    // service and whose characteristics map valueNickName to the characteristic's
                    // uuid.
                    BluetoothGattService service = conn.getGatt().getService(UUID.fromString(BleDevice.this.config.services.get(characteristicNickName).uuid));
                    BluetoothGattCharacteristic pin = service.getCharacteristic(UUID.fromString(BleDevice.this.config.services.get(characteristicNickName).characteristics.get(valueNickName).uuid));
                    return readCharacteristic(conn, pin);
                }
            }, TaskExecutors.executor);
        } else {
            return (FluentFuture) Futures.immediateFailedFuture(new BleError("Reading characteristic after device was destroyed"));
        }
    }

    public void removeOnConnectCallback(ConnectedCallback cb) {
        this.onConnectCallbacks.remove(cb);
    }

    public void removeOnDisconnectCallback(DisconnectCallback cb) {
        this.onDisconnectCallbacks.remove(cb);
    }

    public FluentFuture<Subscription> subscribeCharacteristic(GattConnection connection, BluetoothGattCharacteristic characteristic, SubscribeTask.NotificationListener listener) {
        // Once the subscribe task finishes the caller gets an empty Subscription marker;
        // notifications go to the listener passed in.
        return enqueue(new SubscribeTask(connection, characteristic, listener)).transform(new Function<Void, Subscription>() {
            @Override
            public Subscription apply(Void input) {
                return new Subscription() {};
            }
        }, TaskExecutors.executor);
    }

    public FluentFuture<Subscription> subscribeCharacteristicByUuid(final String characteristicNickName, final String valueNickName, final SubscribeTask.NotificationListener listener) {

        // Same discovery wait and nickname lookup as readCharacteristicByUuid, followed by a
        // subscribe instead of a read.
        FluentFuture<GattConnection> tmp = this.getDiscoverServicesFuture();
        if (tmp != null) {

            return tmp.transformAsync(new AsyncFunction<GattConnection, Subscription>() {
                @Override
                public ListenableFuture<Subscription> apply(GattConnection conn) {
                    BluetoothGattService service = conn.getGatt().getService(UUID.fromString(BleDevice.this.config.services.get(characteristicNickName).uuid));
                    BluetoothGattCharacteristic pin = service.getCharacteristic(UUID.fromString(BleDevice.this.config.services.get(characteristicNickName).characteristics.get(valueNickName).uuid));

                    return subscribeCharacteristic(conn, pin, listener);
                }
            }, TaskExecutors.executor);

        } else {
            return (FluentFuture) Futures.immediateFailedFuture(new BleError("Subscribing to characteristic after device was destroyed"));
        }
    }

    public FluentFuture<Void> writeCharacteristic(GattConnection connection, BluetoothGattCharacteristic characteristic, byte[] value) {
        // The write goes through enqueue, so a success also extends the shared deadline.
        return enqueue(new WriteCharacteristicTask(connection, characteristic, value));
    }

    public FluentFuture<Void> writeCharacteristicByUuid(final String characteristicNickName, final String valueNickName, final byte[] value) {

        // Same discovery wait and nickname lookup as readCharacteristicByUuid, followed by a write
        // of value.
        FluentFuture<GattConnection> tmp = this.getDiscoverServicesFuture();

        if (tmp != null) {
            return tmp.transformAsync(new AsyncFunction<GattConnection, Void>() {
                @Override
                public ListenableFuture<Void> apply(GattConnection conn) {
                    BluetoothGattService service = conn.getGatt().getService(UUID.fromString(BleDevice.this.config.services.get(characteristicNickName).uuid));
                    BluetoothGattCharacteristic pin = service.getCharacteristic(UUID.fromString(BleDevice.this.config.services.get(characteristicNickName).characteristics.get(valueNickName).uuid));
                    return writeCharacteristic(conn, pin, value);
                }
            }, TaskExecutors.executor);
        } else {
            return (FluentFuture) Futures.immediateFailedFuture(new BleError("Reading characteristic after device was destroyed"));
        }
    }

    void notifyDisconnected() {
        // State is cleared before the destroyed check, so connectDevice starts fresh even for a
        // destroyed device, while callbacks are skipped.
        this.connected = false;

        this.discoverFuture = null;
        this.connectFuture = null;
        this.readyFuture = null;
        this.device = null;

        if (destroyed) {
            return;
        }

        // Iterates over a copy so a callback can remove itself without breaking the loop.
        for (DisconnectCallback cb : new ArrayList<>(onDisconnectCallbacks)) {
            cb.notifyDisconnected();
        }
    }

    public void addOnConnectCallback(ConnectedCallback cb) {
        this.onConnectCallbacks.add(cb);
    }

    public void addOnConnectingCallback(ConnectingCallback cb) {
        this.onConnectingCallbacks.add(cb);
    }

    public void addOnDisconnectCallback(DisconnectCallback cb) {
        this.onDisconnectCallbacks.add(cb);
    }

    public void addShutdownTask(ShutdownTask task) {
        this.shutdownTasks.add(task);
    }

    public String getAddress() {
        return this.address;
    }

    public FluentFuture<GattConnection> getDiscoverServicesFuture() {
        if (discoverFuture != null) {
            return this.discoverFuture;
        }

        // Only joins an existing connection attempt. The resulting future is reused until
        // notifyDisconnected clears it, and is not kept when no attempt existed.
        FluentFuture<GattConnection> tmp = connectInternal(true, true);
        if (tmp != null) {
            FluentFuture<GattConnection> discover = tmp.transformAsync(new AsyncFunction<GattConnection, GattConnection>() {
                @Override
                public ListenableFuture<GattConnection> apply(GattConnection input) {
                    return enqueue(new DiscoverServicesTask(input));
                }
            }, TaskExecutors.executor);
            if (tmp == this.connectFuture) {
                this.discoverFuture = discover;
            }
            return discover;
        }

        return (FluentFuture) Futures.immediateFailedFuture(new BleError("Discovering services after device was destroyed"));
    }

    /**
     * The live list is returned, so changes by the caller affect later notifications; after
     * destroy this is null.
     */
    public ArrayList<ConnectedCallback> getOnConnectCallbacks() {
        return this.onConnectCallbacks;
    }

    public ArrayList<ConnectingCallback> getOnConnectingCallbacks() {
        return this.onConnectingCallbacks;
    }

    public ArrayList<DisconnectCallback> getOnDisconnectCallbacks() {
        return this.onDisconnectCallbacks;
    }

    public String getUniqueID() {
        return this.uniqueId;
    }

    public FluentFuture<Void> setAutoConnect(boolean autoConnect) {
        // Starts a connection if none exists, and uses the raw connection so bonding does not wait
        // for the shutdown tasks.
        return connectInternal(false, true).transformAsync(new AsyncFunction<GattConnection, Void>() {
            @Override
            public ListenableFuture<Void> apply(GattConnection conn) {
                // Any bond failure triggers disconnect2, and the disconnect result replaces the
                // error, so the returned future succeeds once the disconnect chain finishes.
                return enqueue(new BondTask(conn.getGatt().getDevice(), contextRef.get(), autoConnect)).catchingAsync(Exception.class, new AsyncFunction<Exception, Void>() {
                    @Override
                    public ListenableFuture<Void> apply(Exception input) {
                        return disconnect2();
                    }
                }, AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }, AsyncTask.THREAD_POOL_EXECUTOR);
    }

    protected void destroy() {
        // Set first so the notifyDisconnected reached through disconnect2 skips the disconnect
        // callbacks.
        this.destroyed = true;

        if (this.onConnectCallbacks != null) {
            this.onConnectCallbacks.clear();
        }
        this.onConnectCallbacks = null;

        if (this.shutdownTasks != null) {
            this.shutdownTasks.clear();
        }
        this.shutdownTasks = null;

        if (this.onConnectingCallbacks != null) {
            this.onConnectingCallbacks.clear();
        }
        this.onConnectingCallbacks = null;

        this.device = null;
        // Disconnects only when connected or an attempt exists; disconnect2 joins connectFuture,
        // so the device cleared above is not needed.
        if (this.connected || this.connectFuture != null) {
            this.disconnect2();
        }
    }

    public FluentFuture<Void> disconnect2() {
        // The new Exception is logged only to record the call stack of whoever requested the
        // disconnect.
        Log.e("BLEDevice", "Device "+this.address+" disconnecting!", new Exception());
        // Waits for the existing raw connection, so a pending attempt is disconnected only once it
        // completes.
        return connectInternal(true, true).transform(new Function<GattConnection, Void>() {
            @Override
            public Void apply(GattConnection input) {
                input.getGatt().disconnect();
                Log.i("BLEDevice", "Device "+input.getGatt().getDevice().getAddress()+" disconnected.");
                notifyDisconnected();
                return null;
            }
        }, AsyncTask.THREAD_POOL_EXECUTOR).catching(Exception.class, new Function<Exception, Void>() {
            @Override
            public Void apply(Exception input) {
                Log.e("BLEDevice", "Trying to disconnect - device was not connected?!", input);
                notifyDisconnected();
                return null;
            }
        }, AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public FluentFuture<GattConnection> connect(boolean throwIfNotConnected) {
        // Non-internal, so the caller gets readyFuture, which completes after the shutdown tasks
        // and connect callbacks.
        return connectDevice(throwIfNotConnected, -1, false, null);
    }

    public FluentFuture<GattConnection> connectWithTimeout(boolean throwIfNotConnected, int customTimeout) {
        return connectDevice(throwIfNotConnected, customTimeout, false, null);
    }

    // Internal callers get the raw connection future; others get the one that completes after the registered tasks ran.
    public synchronized FluentFuture<GattConnection> connectDevice(boolean throwIfNotConnected, int customTimeout, boolean internal, BluetoothDevice newDevice) {
        // An existing attempt is reused as is; customTimeout and newDevice are ignored in that
        // case.
        if (this.connectFuture != null) {
            return internal ? this.connectFuture : this.readyFuture;
        }
        // Checked before destroyed, so a destroyed device asked with throwIfNotConnected reports
        // "Was not connected".
        if (throwIfNotConnected) {
            return (FluentFuture) Futures.immediateFailedFuture(new BleError("Was not connected"));
        }

        if (this.destroyed) {
            return (FluentFuture) Futures.immediateFailedFuture(new BleError("Device was destroyed"));
        }

        // Connecting callbacks fire before the adapter check; a disabled adapter then fires the
        // disconnect callbacks right after.
        this.notifyConnecting();

        BleManager scanner = DeviceManager.getInstance().getScanner();
        Context context = this.contextRef.get();

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            Log.e("BLEDevice", "Cancelling connect - bluetooth adapter disabled!");
            notifyDisconnected();
            return (FluentFuture) Futures.immediateFailedFuture(new BleDisabledError("Bluetooth turned off!!"));
        }

        if (newDevice != null) {
            this.device = newDevice;
        }

        // After a disconnect, device is null and is looked up again by the saved address.
        if (this.device == null && context != null) {
            this.device = bluetoothAdapter.getRemoteDevice(address);
        }

        // If any of the three is missing the failure is not cached, so a later call can try again.
        if (scanner != null && context != null && this.device != null) {

            if(customTimeout > 0) {
                this.connectFuture = this.newConnectTaskWithTimeout(scanner, context, customTimeout);
            } else {
                this.connectFuture = this.newConnectTask(scanner, context);
            }

            // readyFuture runs the shutdown tasks and then passes the same connection through; if
            // they fail, the failed readyFuture stays cached until notifyDisconnected.
            this.readyFuture = this.connectFuture.transformAsync(new AsyncFunction<GattConnection, GattConnection>() {
                @Override
                public ListenableFuture<GattConnection> apply(GattConnection connection) {
                    return BleDevice.this.shutdown().transform(_null -> connection, TaskExecutors.executor);
                }
            }, AsyncTask.THREAD_POOL_EXECUTOR);

            return internal ? this.connectFuture : this.readyFuture;
        }

        return (FluentFuture) Futures.immediateFailedFuture(new BleError("Connecting to device after device was destroyed"));
    }

    public FluentFuture<GattConnection> discoverServices(final int customTimeout) {
        // A cached discovery is returned even when customTimeout differs from the one it was
        // started with.
        if (this.discoverFuture != null) {
            return this.discoverFuture;
        }

        // Joins only an existing attempt; the result is cached only when it is the current
        // connectFuture, as in getDiscoverServicesFuture.
        FluentFuture<GattConnection> tmp = connectInternal(true, true);
        if (tmp != null) {
            FluentFuture<GattConnection> discover = tmp.transformAsync(new AsyncFunction<GattConnection, GattConnection>() {
                @Override
                public ListenableFuture<GattConnection> apply(GattConnection input) {
                    return enqueue(new DiscoverServicesTask(input, customTimeout));
                }
            }, TaskExecutors.executor);
            if (tmp == this.connectFuture) {
                this.discoverFuture = discover;
            }
            return discover;
        }

        return (FluentFuture) Futures.immediateFailedFuture(new BleError("Discovering services after device was destroyed"));
    }

    public FluentFuture<Boolean> checkBonded() {
        // Requires an existing connection attempt, otherwise it fails with "Was not connected";
        // the bond state is read from the connected GATT device.
        return connectInternal(true, true).transform(new Function<GattConnection, Boolean>() {
            @Override
            public Boolean apply(GattConnection input) {
                BluetoothDevice device = input.getGatt().getDevice();
                return device.getBondState() == BluetoothDevice.BOND_BONDED;
            }
        }, AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public boolean isConnected() {
        return this.connected;
    }

    public void setInDfuMode(boolean inDfuMode) {
        this.inDfuMode = inDfuMode;
    }

    public boolean getInDfuMode() {
        return this.inDfuMode;
    }

    public interface ConnectedCallback {
        void onConnected();
    }

    public interface ConnectingCallback {
        void onConnecting();
    }

    public interface DisconnectCallback {
        void notifyDisconnected();
    }

    /**
     * Each returned future must complete before the next task starts; a failure stops the chain
     * and fails readyFuture.
     */
    public interface ShutdownTask {
        FluentFuture<?> runShutdown();
    }

    /**
     * Empty marker returned by the subscribe methods once the subscription task completes.
     */
    public interface Subscription {}
}
