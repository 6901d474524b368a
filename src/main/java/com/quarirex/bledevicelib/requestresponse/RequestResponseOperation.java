/*
 * Base for one queued request/response exchange. Its future is completed by
 * RequestResponseDevice's notification listener or by a failure. The fields responseBuffer,
 * bytesReceived and receiving hold the state of a response that spans several notifications, and
 * the device mutates them directly. execute here only logs the start and registers callbacks that
 * log the outcome with the elapsed time.
 */
package com.quarirex.bledevicelib.requestresponse;

import android.util.Log;

import app.ble.core.TaskExecutors;

import com.google.common.io.BaseEncoding;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.SettableFuture;

import java.util.Date;

abstract class RequestResponseOperation {
    final SettableFuture<byte[]> future = SettableFuture.create();

    final byte[] payload;
    /**
     * Captured at construction, so BleError failures carry the call stack that created the
     * operation.
     */
    Exception stackTrace;
    byte[] responseBuffer;
    int bytesReceived;
    boolean receiving;

    protected void execute(RequestResponseDevice device) {
        final long startTime = new Date().getTime();
        // firstNonNull guards against a describePayload override that returns null.
        final String payloadDescription = com.google.common.base.MoreObjects.firstNonNull(describePayload(), "");

        Log.i("ReqResponseOperation", String.format("%s started.\n\t%s - address %s, name %s", describe(), payloadDescription, device.getAddress(), device.config.advertisedName));
        this.future.addCallback(new FutureCallback<byte[]>() {
            @Override
            public void onFailure(Throwable t) {
                // Elapsed time is measured from execute, not from queueing.
                String timeText = (System.currentTimeMillis() - startTime) + "ms";
                Log.w("ReqResponseOperation", String.format("%s finished unsuccessfully after %s.\n\t%s\n\t%s - address %s, name %s", describe(), timeText, t, payloadDescription, device.getAddress(), device.config.advertisedName));
            }

            @Override
            public void onSuccess(byte[] value) {
                String timeText = (System.currentTimeMillis() - startTime) + "ms";
                Log.i("ReqResponseOperation", String.format("%s finished successfully after %s.\n\t%s - address %s, name %s", describe(), timeText, payloadDescription, device.getAddress(), device.config.advertisedName));
            }
        }, TaskExecutors.executor);

    }

    public String describePayload() {
        return String.format("Request %s", BaseEncoding.base16().lowerCase().encode(this.payload));
    }

    public abstract String describe();

    RequestResponseOperation(byte[] payload) {
        stackTrace = new Exception();
        responseBuffer = null;
        bytesReceived = 0;
        receiving = false;
        this.payload = payload;
    }
}
