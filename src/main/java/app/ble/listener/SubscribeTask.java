/*
 * Subscribes to notifications or indications for one characteristic. startOperation enables local
 * notification delivery on the gatt and registers the listener with the connection callback. It
 * then writes every descriptor of the characteristic one after another by chaining a
 * DescriptorWriter per descriptor through transformAsync. Each writer fetches the callback's write
 * future, sets the enable value and starts the write, while DescriptorErrorHandler turns a
 * BleError from that write into a counted, recorded error so the chain moves on. A last step fails
 * the task only when every descriptor write failed, and its outcome is forwarded into the task's
 * future.
 */
package app.ble.listener;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.AsyncTask;
import android.util.Log;

import app.ble.core.BleTask;
import app.ble.core.GattConnection;
import app.ble.core.TaskExecutors;
import app.ble.BleUtil2;

import com.google.common.base.Function;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.FluentFuture;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.quarirex.blelib.BleError.BleCancelledException;
import com.quarirex.blelib.BleError.BleError;
import com.quarirex.blelib.BleError.BleOperationError;
import com.quarirex.blelib.BleError.BleTimeoutError;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SubscribeTask extends BleTask<Void> {
    /**
     * Package-private because DescriptorWriter reads both through its subscribeTask reference.
     */
    GattConnection connection;
    BluetoothGattCharacteristic characteristic;
    private NotificationListener listener;

    public SubscribeTask(GattConnection connection, BluetoothGattCharacteristic characteristic,
                         NotificationListener listener) {
        this.connection = connection;
        this.characteristic = characteristic;
        this.listener = listener;
    }

    @Override
    public String getName() {
        return "BLE Sub";
    }

    @Override

    public String getDescription() {
        if (connection == null || connection.getGatt() == null || connection.getGatt().getDevice() == null ||
                characteristic == null) {
            return null;
        }

        BluetoothDevice device = connection.getGatt().getDevice();

        return "BLE sub for " + device.getName() + " - " + device.getAddress() + " - uuid " +
                characteristic.getUuid();
    }

    @Override
    protected int getTimeout() {
        return 6000;
    }

    @Override
    public boolean startOperation() {
        if (connection == null || characteristic == null || listener == null) {
            return false;
        }

        // When the local enable call fails, the future is failed here and false is returned before
        // the listener is registered.
        if (!connection.getGatt().setCharacteristicNotification(characteristic, true)) {
            getFuture().setException(new BleOperationError(String.format("Failed to ask for subscription to " +
                    "service %s", characteristic.getUuid().toString())));
            return false;
        }

        connection.getCallback().subscribe(characteristic, listener);
        // An already-completed seed lets the loop attach each descriptor step to the previous one
        // in the same way.
        FluentFuture<Void> lastSettable = FluentFuture.from(Futures.<Void>immediateFuture(null));

        List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();

        // Counter shared by every DescriptorWriter and DescriptorErrorHandler; it starts at the
        // descriptor count and drops by one per failed write.
        final int[] remainingDescriptorCount = new int[]{descriptors.size()};
        final ArrayList<BleError> writeErrors = new ArrayList<>();

        for (BluetoothGattDescriptor descriptor : descriptors) {
            // Fresh per descriptor, so each writer counts only its own attempts.
            final int[] attemptCount = new int[]{0};
            // Steps run on AsyncTask.THREAD_POOL_EXECUTOR, so the sleep in DescriptorWriter blocks
            // a pool thread rather than TaskExecutors.executor.
            lastSettable = lastSettable.transformAsync(
                    new DescriptorWriter(this, attemptCount, descriptor, remainingDescriptorCount, writeErrors),
                    AsyncTask.THREAD_POOL_EXECUTOR
            );
        }

        // Example: with two descriptors and one failed write, the counter ends at 1 and the task
        // succeeds; with both failed it ends at 0 and the aggregate is returned. With no
        // descriptors the counter starts at 0 but writeErrors is empty, so the task succeeds.
        BleUtil2.propagateResult(lastSettable.transformAsync(new AsyncFunction<Void, Void>() {
            @Override
            public ListenableFuture<Void> apply(Void input) {
                // fails when no descriptor write succeeded
                if (remainingDescriptorCount[0] < 1 && !writeErrors.isEmpty()) {
                    BleError failure = new BleError("Failed to subscribe to characteristic");
                    // Each error is attached as suppressed until a BleCancelledException is met;
                    // that error then replaces the aggregate and the loop stops, so later errors
                    // are not attached.
                    for (BleError error : writeErrors) {
                        failure.addSuppressed(error);
                        if (error instanceof BleCancelledException) {
                            // cancel trumps all others
                            failure = error;
                            break;
                        }
                    }
                    return Futures.immediateFailedFuture(failure);
                }
                return Futures.immediateFuture(null);
            }
        }, TaskExecutors.executor), getFuture());

        // true means the chain is set up; the result arrives through the future.
        return true;
    }

    @Override
    public void cancel() {
        super.cancel();
        connection = null;
        characteristic = null;
        listener = null;
    }

    @Override
    protected void onTimeout() {
        // Skipped after cancel, which clears connection.
        if (connection != null) {
            Log.e("BleSubTask", "Failed to sub - timed out!");
            connection.getGatt().disconnect();
            getFuture().setException(new BleTimeoutError("Write timed out!!!"));
        }
    }

    static class DescriptorWriteCallback implements Function<Void, Void> {
        final DescriptorWriter parent;

        DescriptorWriteCallback(DescriptorWriter parent) {
            this.parent = parent;
        }

        @Override
        public Void apply(Void input) {
            Log.d("BleSubTask", "Notification description set for " + parent.descriptor.getUuid().toString());
            return null;
        }
    }

    /**
     * One chain step performing a single descriptor write. attemptCount belongs to its own
     * descriptor, while remainingDescriptorCount and writeErrors are shared by all steps.
     */
    static class DescriptorWriter implements AsyncFunction<Void, Void> {
        final SubscribeTask subscribeTask;
        final int[] attemptCount;
        final BluetoothGattDescriptor descriptor;
        final int[] remainingDescriptorCount;
        final ArrayList<BleError> writeErrors;

        DescriptorWriter(SubscribeTask subscribeTask, int[] attemptCount, BluetoothGattDescriptor descriptor, int[] remainingDescriptorCount, ArrayList<BleError> writeErrors) {
            this.subscribeTask = subscribeTask;
            this.attemptCount = attemptCount;
            this.descriptor = descriptor;
            this.remainingDescriptorCount = remainingDescriptorCount;
            this.writeErrors = writeErrors;
        }

        @Override
        public ListenableFuture<Void> apply(Void input) throws BleError, InterruptedException {

            // Only for a repeat attempt, waits until timing.deadline (epoch milliseconds).
            // For example, a time 300 ms ahead sleeps 300 ms.
            if (subscribeTask.timing != null && subscribeTask.timing.deadline > 0 && attemptCount[0] > 0) {
                long sleepTime = subscribeTask.timing.deadline - (new Date()).getTime();
                if (sleepTime > 0) {
                    Thread.sleep(sleepTime);
                }
            }
            attemptCount[0]++;

            // Fetched before setValue and writeDescriptor, so the callback's future exists when
            // the write is issued.
            FluentFuture<Void> descriptorSettable = subscribeTask.connection.getCallback().writeDescriptor(descriptor);

            // Characteristics with PROPERTY_INDICATE get ENABLE_INDICATION_VALUE, and all others
            // get ENABLE_NOTIFICATION_VALUE.
            if ((subscribeTask.characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            } else {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            }

            // A false start throws instead of reaching DescriptorErrorHandler. The chained future
            // fails, the remaining descriptor steps and the final check are skipped, and the task
            // fails with this error.
            if (!subscribeTask.connection.getGatt().writeDescriptor(descriptor)) {
                throw new BleError("Couldn't write descriptor");
            } else {
                // The transformed future is not kept; this only logs when the write succeeds and
                // does not affect the chain.
                descriptorSettable.transform(new DescriptorWriteCallback(this),
                        TaskExecutors.executor);

                // Only BleError failures are caught; the handler records them and yields null, so
                // the next descriptor is still written, while other exception types fail the
                // chain.
                return descriptorSettable.catching(
                        BleError.class,
                        new DescriptorErrorHandler(this),
                        TaskExecutors.executor);
            }

        }
    }

    static class DescriptorErrorHandler implements Function<BleError, Void> {
        final DescriptorWriter parent;

        DescriptorErrorHandler(DescriptorWriter parent) {
            this.parent = parent;
        }

        @Override
        public Void apply(BleError input) {
            // The final check compares this counter, and writeErrors feeds the aggregate failure's
            // suppressed list.
            parent.remainingDescriptorCount[0]--;
            parent.writeErrors.add(input);
            return null;
        }
    }

    /**
     * Receives notified values; handed to the connection callback's subscribe together with the
     * characteristic.
     */
    public interface NotificationListener {
        void onNotify(byte[] value);
    }
}
