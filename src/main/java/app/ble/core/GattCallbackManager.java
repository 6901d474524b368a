package app.ble.core;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import app.ble.listener.ConnectTask;
import app.ble.listener.SubscribeTask;

import com.google.common.collect.Sets;
import com.google.common.io.BaseEncoding;
import com.google.common.util.concurrent.FluentFuture;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.SettableFuture;
import com.quarirex.blelib.BleError.BleCancelledException;
import com.quarirex.blelib.BleError.BleOperationError;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/* Manages data requests over GATT

   ONLY allows one pending command of each type at a time.
   ie. you can have a pending characteristic write and a characteristic read,
     but you cannot have more than one instance of each.
   This is because once the response event occurs we have no direct way of tying it to a specific initiator.

 */
public class GattCallbackManager extends BluetoothGattCallback {

    /**
     * Set by clearPending and never reset. After that, requests return an already failed future
     * and subscribe does nothing.
     */
    private boolean closed = false;
    /**
     * Slot for the one pending service discovery, emptied by onServicesDiscovered or clearPending.
     */
    private SettableFuture<Void> servicesFuture;

    /**
     * Pending characteristic write with its target. A write callback counts only if its UUID
     * equals the target's.
     */
    private SettableFuture<Void> writeFuture;
    private BluetoothGattCharacteristic writeTarget;

    /**
     * Pending characteristic read with its target, matched against read callbacks by UUID.
     */
    private SettableFuture<BluetoothGattCharacteristic> readFuture;
    private BluetoothGattCharacteristic readTarget;

    /**
     * Settled once by the first connection state change, then set to null so later changes leave
     * it alone.
     */
    private SettableFuture<GattConnection> connectionFuture;
    /**
     * Once ignoreEvents sets this, connection state changes are dropped entirely, including
     * disconnects that would otherwise close the gatt and fail pending slots.
     */
    private boolean eventsIgnored = false;

    /**
     * Listeners keyed by characteristic UUID string; each notification goes to every listener in
     * that UUID's set.
     */
    private ConcurrentHashMap<String, Set<SubscribeTask.NotificationListener>> subscriptions;

    /**
     * Reflects the last connection state seen by onConnectionStateChange.
     */
    public boolean connected = false;

    /**
     * Pending descriptor read with its target, matched by UUID in onDescriptorRead.
     */
    private SettableFuture<BluetoothGattDescriptor> descriptorReadFuture;
    private BluetoothGattDescriptor descriptorReadTarget;

    private SettableFuture<Void> descriptorWriteFuture;
    private BluetoothGattDescriptor descriptorWriteTarget;

    /**
     * Called on the first disconnect, then dropped.
     */
    private ConnectTask.TimeoutCallback listener;


    public GattCallbackManager(
            SettableFuture<GattConnection> connectionFuture,
            ConnectTask.TimeoutCallback listener

    ) {
        readFuture = null;
        readTarget = null;

        writeFuture = null;
        writeTarget = null;

        descriptorReadFuture = null;
        descriptorReadTarget = null;


        descriptorWriteFuture = null;
        descriptorWriteTarget = null;

        subscriptions = new ConcurrentHashMap<>();
        this.connectionFuture = connectionFuture;
        this.listener = listener;
    }


    /**
     * Repeated subscriptions to one UUID share a single set, and adding an equal listener twice
     * keeps one entry.
     */
    public synchronized void subscribe(BluetoothGattCharacteristic characteristic, SubscribeTask.NotificationListener listener) {
        if (closed) return;
        String key = characteristic.getUuid().toString();
        if (!subscriptions.containsKey(key)) {
            subscriptions.put(key, Sets.newConcurrentHashSet());
        }
        subscriptions.get(key).add(listener);
    }

    /**
     * Runs on disconnect. It marks the object closed first, so any request made from here on, even
     * from a listener run by these failures, gets a failed future.
     */
    private synchronized void clearPending() {
        closed = true;
        // Each slot is copied and cleared before setException is called, so code run from it finds the slot
        // already empty.
        SettableFuture<BluetoothGattCharacteristic> rf = readFuture;
        readFuture = null;
        readTarget = null;
        // Only a still-pending future is failed; one already completed keeps its result.
        if (rf != null && !rf.isDone() && !rf.isCancelled()) {
            rf.setException(new BleCancelledException("Stopped"));
        }

        SettableFuture<Void> wf = writeFuture;
        writeFuture = null;
        writeTarget = null;
        if (wf != null && !wf.isDone() && !wf.isCancelled()) {
            wf.setException(new BleCancelledException("Stopped"));
        }

        SettableFuture<Void> wdf = descriptorWriteFuture;
        descriptorWriteFuture = null;
        descriptorWriteTarget = null;
        if (wdf != null && !wdf.isDone() && !wdf.isCancelled()) {
            wdf.setException(new BleCancelledException("Stopped"));
        }
        SettableFuture<BluetoothGattDescriptor> rdf = descriptorReadFuture;
        descriptorReadFuture = null;
        descriptorReadTarget = null;
        if (rdf != null && !rdf.isDone() && !rdf.isCancelled()) {
            rdf.setException(new BleCancelledException("Stopped"));
        }

        SettableFuture<Void> sf = servicesFuture;
        servicesFuture = null;
        listener = null;
        if (sf != null && !sf.isDone() && !sf.isCancelled()) {
            sf.setException(new BleCancelledException("Stopped"));
        }

        // When called from onConnectionStateChange, this is already null, because that method
        // takes and settles the future first.
        connectionFuture = null;

        subscriptions = null;

    }

    /**
     * A null value forces logValue off, so a value is hex-encoded only when present. Example:
     * bytes 0x0A and 0xFF log as Value 0x0aff.
     */
    private void logCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, String description, boolean logValue) {
        logValue = characteristic.getValue() == null ? false : logValue;
        Log.v(
                "GattCallbackManager",
                String.format(
                        "Ble EVENT: Device %s%s\n\t%s\n\tCharacteristic %s%s",
                        gatt.getDevice().getName(),
                        gatt.getDevice().getAddress(),
                        description,
                        characteristic.getUuid().toString(),
                        logValue ? "\n\tValue 0x" + BaseEncoding.base16().lowerCase().encode(characteristic.getValue()) : ""

                )
        );
    }

    /**
     * Same format as logCharacteristic, applied to a descriptor.
     */
    private void logDescriptor(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, String description, boolean logValue){
        logValue = descriptor.getValue() == null ? false : logValue;
        Log.v(
                "GattCallbackManager",
                String.format(
                        "Ble EVENT: Device %s%s\n\t%s\n\tCharacteristic %s%s",
                        gatt.getDevice().getName(),
                        gatt.getDevice().getAddress(),
                        description,
                        descriptor.getUuid().toString(),
                        logValue ? "\n\tValue 0x" + BaseEncoding.base16().lowerCase().encode(descriptor.getValue()) : ""

                )
        );
    }
    /**
     * A discovery still pending is logged and then replaced. The returned future completes from
     * onServicesDiscovered. A closed object gets an already failed future, cast because
     * immediateFailedFuture returns a plain ListenableFuture.
     */
    public synchronized FluentFuture<Void> discoverServices() {
        if (servicesFuture != null) {
            Log.wtf("GattCallbackManager", "LAST READ WAS NOT FINISHED!?!");
        }
        if (closed) return (FluentFuture) Futures.immediateFailedFuture(new BleOperationError("This device is closed"));
        servicesFuture = SettableFuture.create();
        return servicesFuture;
    }

    /**
     * Only fills the slot and issues no read; the request to the device is made separately, and
     * the future completes from onCharacteristicRead.
     */
    public synchronized FluentFuture<BluetoothGattCharacteristic> readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (readFuture != null) {
            Log.wtf("GattCallbackManager", "LAST READ WAS NOT FINISHED!");
        }
        if (closed) return (FluentFuture) Futures.immediateFailedFuture(new BleOperationError("This device is closed"));
        readFuture = SettableFuture.create();
        readTarget = characteristic;
        return readFuture;
    }

    /**
     * Fills the write slot like readCharacteristic; the future completes from
     * onCharacteristicWrite with no value.
     */
    public synchronized FluentFuture<Void> writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (writeFuture != null) {
            Log.e("GattCallbackManager", "LAST WRITE WAS NOT FINISHED!");
        }
        if (closed) return (FluentFuture) Futures.immediateFailedFuture(new BleOperationError("This device is closed"));
        writeFuture = SettableFuture.create();
        writeTarget = characteristic;
        return writeFuture;
    }

    /**
     * Fills the descriptor write slot; the future completes from onDescriptorWrite.
     */
    public synchronized FluentFuture<Void> writeDescriptor(BluetoothGattDescriptor descriptor) {
        if (descriptorWriteFuture != null) {
            Log.wtf("GattCallbackManager", "LAST READ WAS NOT FINISHED!");
        }
        if (closed) return (FluentFuture) Futures.immediateFailedFuture(new BleOperationError("This device is closed"));
        descriptorWriteFuture = SettableFuture.create();
        descriptorWriteTarget = descriptor;
        return descriptorWriteFuture;
    }

    /**
     * From now on, onConnectionStateChange returns at once; nothing here undoes it.
     */
    public void ignoreEvents(){
        eventsIgnored = true;
    }

    // *** EVENTS ***

    @Override
    public synchronized void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Runs under the object lock, so notifications are serialized with subscribe and the
        // request methods, and listeners run on the callback thread while the lock is held.
        super.onCharacteristicChanged(gatt, characteristic);
        String key = characteristic.getUuid().toString();

        // Notifications for UUIDs without listeners are only logged.
        if (!subscriptions.containsKey(key)){
            Log.e("GattCallbackManager", "UNREQUESTED CHARACTERISTIC - " + characteristic.getUuid()+" READ!!!");
        } else {
            logCharacteristic(gatt, characteristic, "Subscription value", true);
            for (SubscribeTask.NotificationListener s : subscriptions.get(key)) {
                s.onNotify(characteristic.getValue());
            }
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);

        // A result counts only if a read is pending and the UUIDs match. Anything else is logged
        // and dropped, and a pending read stays in its slot.
        if (readTarget == null || characteristic.getUuid().compareTo(readTarget.getUuid()) != 0) {
            Log.w("GattCallbackManager", "Ignored characteristic read - this ("+characteristic.getUuid().toString()+") was not that last characteristic we requested a read for! ("+(readTarget!=null?readTarget.getUuid().toString():"")+")");
            return;
        }
        logCharacteristic(gatt, characteristic, "Characteristic read", true);
        // The slot is cleared before set or setException runs, so a listener can issue the next read at once.
        SettableFuture<BluetoothGattCharacteristic> rf = readFuture;
        readFuture = null;
        readTarget = null;

        // Non-success statuses go through BleErrors, so status 3 arrives as a write-not-permitted
        // error and any other as a generic one.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            rf.set(characteristic);
        } else {
            rf.setException(BleErrors.fromStatus(status));
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);

        if (writeTarget == null || characteristic.getUuid().compareTo(writeTarget.getUuid()) != 0) {
            Log.w("GattCallbackManager","Ignored characteristic write - this ("+characteristic.getUuid().toString()+") was not that last characteristic we requested a write for! ("+ (writeTarget!=null?writeTarget.getUuid().toString():"")+")");
            return;
        }
        logCharacteristic(gatt, characteristic, "Characteristic write", false);

        // Copied and cleared before completion so the next write can be registered from a
        // listener.
        SettableFuture<Void> wf = writeFuture;
        writeFuture = null;
        writeTarget = null;

        if (status == BluetoothGatt.GATT_SUCCESS) {
            wf.set(null);
        } else {
            wf.setException(BleErrors.fromStatus(status));
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        if (eventsIgnored) return;
        // Taken and nulled at once, so only the first state change after construction can settle
        // the connection future.
        SettableFuture<GattConnection> cf = connectionFuture;
        connectionFuture = null;

        // Every state other than connected, including connecting and disconnecting, is handled as
        // a disconnect.
        if (newState != BluetoothProfile.STATE_CONNECTED) {
            // always disconnect at this point
            connected = false;
            if (gatt != null) {
                gatt.close();
            }
            if (cf != null && !cf.isDone() && !cf.isCancelled()) {
                // The callback status, not newState, chooses the error.
                cf.setException(BleErrors.fromStatus(status));
            }
            ConnectTask.TimeoutCallback callback = listener;
            listener = null;
            // Cleared before the call, so it fires at most once even if another disconnect
            // follows.
            if (callback != null) callback.onTimeout();
            // Comes last, so pending reads, writes and discovery fail only after the connection
            // future and listener have been handled.
            clearPending();

        } else {
            // A connected event with a null gatt leaves connected false and the connection future
            // unsettled.
            if (gatt != null) {
                connected = true;
                if (cf != null && !cf.isDone() && !cf.isCancelled()) {
                    // Hands out this same manager, so later requests made through the connection
                    // use these slots.
                    cf.set(new GattConnection(this, gatt));
                }
            }
        }
    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorRead(gatt, descriptor, status);
        // Matched by kind and UUID, like characteristic reads.
        if (descriptorReadTarget == null || descriptor.getUuid().compareTo(descriptorReadTarget.getUuid()) != 0) {
            Log.w("GattCallbackManager","Ignored descriptor read - this ("+descriptor.getUuid().toString()+") was not that last descriptor we requested a read for! ("+ (descriptorReadTarget!=null?descriptorReadTarget.getUuid().toString():"")+")");
            return;
        }
        logDescriptor(gatt, descriptor, "Descriptor read", true);
        SettableFuture<BluetoothGattDescriptor> rf = descriptorReadFuture;
        descriptorReadFuture = null;
        descriptorReadTarget = null;

        if (status == BluetoothGatt.GATT_SUCCESS) {
            rf.set(descriptor);
        } else {
            rf.setException(BleErrors.fromStatus(status));
        }
    }


    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status){
        super.onDescriptorWrite(gatt, descriptor, status);
        if (descriptorWriteTarget == null || descriptor.getUuid().compareTo(descriptorWriteTarget.getUuid()) != 0) {
            Log.w("GattCallbackManager","Ignored descriptor write - this ("+descriptor.getUuid().toString()+") was not that last descriptor we requested a write for! ("+ (descriptorWriteTarget!=null?descriptorWriteTarget.getUuid().toString():"")+")");
            return;
        }
        // Unlike characteristic writes, the written descriptor value is logged.
        logDescriptor(gatt, descriptor, "Descriptor write", true);

        SettableFuture<Void> wf = descriptorWriteFuture;
        descriptorWriteFuture = null;
        descriptorWriteTarget = null;

        if (status == BluetoothGatt.GATT_SUCCESS) {
            wf.set(null);
        } else {
            wf.setException(BleErrors.fromStatus(status));
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);

        // Discovery has no target to match, so any discovery result settles the pending future.
        SettableFuture<Void> sf = servicesFuture;
        if (sf == null) {
            Log.e("GattCallbackManager", "SERVICES WERE READ BEFORE REQUESTING THEM?!");
        } else {
            // for now one variable for the "services discovered" response.
            servicesFuture = null;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                sf.set(null);
            } else {
                sf.setException(BleErrors.fromStatus(status));
            }
        }

    }

 }
