/*
 * Runs request/response operations one at a time over the "requestresponse" characteristic of the
 * "primary" service. Callers enqueue an operation, processNextOperation starts it once the cached
 * notification subscription is ready, and the operation's completion callback clears busy and
 * starts the next one. The notification listener routes each incoming packet to currentOperation:
 * a header packet must repeat the first two bytes of that operation's payload and carry 0x80 in
 * byte 2, and it may announce a longer response that later notifications fill in. A disconnect
 * drops the cached subscription, so the next operation subscribes again.
 */
package com.quarirex.bledevicelib.requestresponse;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import app.ble.listener.SubscribeTask;
import app.ble.BleDevice;
import app.ble.model.DeviceConfig;

import com.google.common.io.BaseEncoding;
import com.quarirex.blelib.BleError.BleError;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentLinkedQueue;

public class RequestResponseDevice extends BleDevice implements BleDevice.DisconnectCallback {
    /**
     * Keys handed to each operation that sendOperation creates; volatile so a value set on one
     * thread is visible on others.
     */
    public static class ProvisioningTokens {
        public volatile byte[] authKey;
        public volatile byte[] authToken;
    }

    /**
     * Operations waiting to run, in enqueue order; only processNextOperation removes entries.
     */
    private ConcurrentLinkedQueue<RequestResponseOperation> pendingOperations = new ConcurrentLinkedQueue<>();

    /**
     * The completion callback is attached before the operation is queued, so even an operation
     * that fails immediately releases busy and lets the next one run.
     */
    private synchronized void enqueueOperation(RequestResponseOperation operation) {
        // Before any operation has run, an operation with an empty payload and an already
        // completed future fills currentOperation.
        if (currentOperation == null) {
            currentOperation = new RequestResponseOperation(new byte[]{}) {
                @Override
                protected void execute(RequestResponseDevice device) {}

                @Override
                public String describe() {return "Dummy operation";}

                {
                    future.set(null);
                }
            };
        }
        operation.future.addCallback(new com.google.common.util.concurrent.FutureCallback<byte[]>() {
            @Override
            public void onFailure(Throwable t) {
                onFinished();
            }

            @Override
            public void onSuccess(byte[] result) {
                onFinished();
            }

            private void onFinished() {
                // Send the next operation
                synchronized (RequestResponseDevice.this) {
                    // busy must drop before processNextOperation is called, or the next queued
                    // operation would never start.
                    busy = false;
                }
                processNextOperation();
            }
        }, AsyncTask.THREAD_POOL_EXECUTOR);
        pendingOperations.add(operation);
        processNextOperation();
    }

    /**
     * Subscribes on first use and returns the same future afterwards; notifyDisconnected nulls it
     * so that the next call subscribes again.
     */
    private synchronized com.google.common.util.concurrent.FluentFuture<?> getChannelFuture() {
        if (channelFuture == null) {
            channelFuture = subscribeToResponses();
        }
        return channelFuture;
    }

    /**
     * Starts at most one operation, because busy stays true from here until the running
     * operation's future completes. execute is called only after the subscription succeeds; if the
     * subscription failed, the operation fails with that error, and since the failed future stays
     * cached until a disconnect, each queued operation then fails the same way in turn.
     */
    private synchronized void processNextOperation() {
        if (pendingOperations.size() > 0 && !busy) {
            final RequestResponseOperation next = pendingOperations.remove();

            busy = true;
            currentOperation = next;
            getChannelFuture()
                .addCallback(
                    new com.google.common.util.concurrent.FutureCallback<Object>() {
                        @Override
                        public void onFailure(Throwable t) {
                            next.future.setException(t);
                        }

                        @Override
                        public void onSuccess(Object v) {
                            next.execute(RequestResponseDevice.this);
                        }
                    },
                    AsyncTask.THREAD_POOL_EXECUTOR
                );
        }
    }

    private com.google.common.util.concurrent.FluentFuture<?> subscribeToResponses() {
        return subscribeCharacteristicByUuid("primary", "requestresponse", new SubscribeTask.NotificationListener() {
            @Override
            public void onNotify(byte[] data) {
                byte[] responseKey = currentOperation.payload;

                // Continuation packets are appended to the buffer sized from the header. The
                // future completes with the whole buffer once it is exactly full, and a packet
                // that would overflow it fails the operation.
                if (currentOperation.receiving) {
                    if (data.length > currentOperation.responseBuffer.length - currentOperation.bytesReceived) {
                        String dataStr = BaseEncoding.base16().lowerCase().encode(data);
                        currentOperation.future.setException(new BleError("Response was too big! - " + getAddress() + " - " + dataStr, currentOperation.stackTrace));
                        return;
                    }
                    System.arraycopy(data, 0, currentOperation.responseBuffer, currentOperation.bytesReceived, data.length);
                    currentOperation.bytesReceived += data.length;

                    if (currentOperation.bytesReceived == currentOperation.responseBuffer.length) {
                        currentOperation.receiving = false;
                        currentOperation.future.set(currentOperation.responseBuffer);
                    }
                } else {
                    // A header packet whose first two bytes differ from the operation's payload is
                    // logged and dropped without touching the operation.
                    if (responseKey[0] != data[0] || responseKey[1] != data[1]) {
                        String dataStr = BaseEncoding.base16().lowerCase().encode(data);
                        Log.e("RequestResponseDevice", "Got unexpected message from request response channel! - " + getAddress() + " - " + dataStr);
                        return;
                    }
                    if (data[2] != (byte) 0x80) {
                        String dataStr = BaseEncoding.base16().lowerCase().encode(data);
                        currentOperation.future.setException(new BleError("Invalid response for op - " + getAddress() + " - " + dataStr, currentOperation.stackTrace));
                        return;
                    }
                    // Packets arriving for an operation that has already finished, for example
                    // after a timeout, are logged and ignored.
                    if (currentOperation.future.isDone() || currentOperation.future.isCancelled()) {
                        String dataStr = BaseEncoding.base16().lowerCase().encode(data);
                        Log.e("RequestResponseDevice", "Got unexpected (possibly due to timeout) message from request response channel! - " + getAddress() + " - " + dataStr);
                        return;
                    }

                    // Byte 3 is the length after the 4-byte header, compared as a signed byte.
                    // When it exceeds what this packet carries, the response spans several
                    // notifications: a 20-byte packet with byte 3 = 40 gives a 44-byte buffer,
                    // with 20 bytes filled now and 24 still to come. Otherwise this packet alone
                    // is the result.
                    if (data.length > 4 && data[3] > data.length - 4 && data[3] > 0) {
                        currentOperation.receiving = true;
                        currentOperation.responseBuffer = new byte[data[3] + 4];

                        if (data.length > currentOperation.responseBuffer.length) {
                            String dataStr = BaseEncoding.base16().lowerCase().encode(data);
                            currentOperation.future.setException(new BleError("Response was too big! - " + getAddress() + " - " + dataStr, currentOperation.stackTrace));
                            return;
                        }
                        System.arraycopy(data, 0, currentOperation.responseBuffer, 0, data.length);
                        currentOperation.bytesReceived = data.length;
                    } else {
                        currentOperation.future.set(data);
                    }

                }
            }
        });
    }


    public boolean isReady() {
        return ready;
    }

    /**
     * sendOperation reads the current reference into each new operation, so a later reassignment
     * does not affect operations already created.
     */
    volatile byte[] sessionKey;

    volatile boolean ready;

    /**
     * Queues the operation and returns its future without waiting; the operation starts only after
     * every earlier queued operation has completed.
     */
    public com.google.common.util.concurrent.FluentFuture<byte[]> sendOperation(byte[] operationId, boolean bytesNeeded, byte[] payload, byte[] transferBytes, boolean timeoutNeeded) {
        RequestResponseOperation operation = new RequestResponseReadOperation(operationId, bytesNeeded, payload, transferBytes, timeoutNeeded, sessionKey, tokens);
        enqueueOperation(operation);
        return operation.future;
    }

    public com.google.common.util.concurrent.FluentFuture<byte[]> sendOperationWithTimeout(byte[] operationId, boolean bytesNeeded, byte[] payload, byte[] transferBytes, boolean timeoutNeeded, int timeout) {
        RequestResponseOperation operation = new RequestResponseReadOperation(operationId, bytesNeeded, payload, transferBytes, timeoutNeeded, sessionKey, tokens, timeout);
        enqueueOperation(operation);
        return operation.future;
    }


    public com.google.common.util.concurrent.FluentFuture<byte[]> sendCommand(byte[] operationId, byte[] payload, boolean expectResponse) {
        return sendCommandWithTimeout(operationId, payload, expectResponse, -1);
    }

    /**
     * The transfer length is the payload length, plus 20 when a response is expected; for example,
     * 10 bytes without a response give {0x0A}. A timeout of -1 means no timeout is passed.
     */
    public com.google.common.util.concurrent.FluentFuture<byte[]> sendCommandWithTimeout(byte[] operationId, byte[] payload, boolean expectResponse, int timeout) {

        int length = payload.length;
        if (expectResponse) {
            length += 20;
        }

        // Lengths above 255 are sent as two bytes, low byte first
        byte[] transferBytes;
        if (length > 255) {
            // The two-byte form counts one more than length: 240 bytes with a response give 260,
            // which is sent as 261 = 0x0105, i.e. {0x05, 0x01}.
            int opcodeLength = length + 1;
            transferBytes = new byte[]{(byte) (opcodeLength & 0xFF), (byte) ((opcodeLength & 0xFF00) >> 8)};
        } else {
            transferBytes = new byte[]{(byte) (length & 0xFF)};
        }

        if (timeout == -1) {
            return sendOperation(operationId, true, payload, transferBytes, expectResponse);
        } else {
            return sendOperationWithTimeout(operationId, true, payload, transferBytes, expectResponse, timeout);
        }
    }

    // Cache the subscription future, so we don't continuously re-subscribe
    private volatile com.google.common.util.concurrent.FluentFuture<?> channelFuture;

    /**
     * The operation the listener routes notifications to; set when an operation starts and left in
     * place after it completes.
     */
    private RequestResponseOperation currentOperation;

    /**
     * True while an operation is running; set in processNextOperation and cleared by the
     * completion callback attached in enqueueOperation.
     */
    private volatile boolean busy;

    /**
     * Clearing channelFuture forces a fresh subscription for the next operation, and clearing
     * currentOperation makes the next enqueue install an already completed operation first.
     */
    @Override
    public void notifyDisconnected() {
        channelFuture = null;
        currentOperation = null;
    }

    public ProvisioningTokens getTokens() {
        return tokens;
    }

    public ProvisioningTokens tokens;

    protected RequestResponseDevice() {
        super(null, null, null, null);
    }

    /**
     * The constructor DeviceManager.createDevice looks up for a config naming this class.
     */
    public RequestResponseDevice(WeakReference<Context> contextRef, DeviceConfig config, BluetoothDevice device, String uniqueId) {
        super(contextRef, config, device, uniqueId);
    }
}
