/*
 * Builds a request frame from an optional command prefix, the data and a header, optionally
 * appends an HMAC-SHA1 tag, and writes it to the device's request-response characteristic. execute
 * first runs the superclass step, then assembles the frame, then signs it when signed is set.
 * Write failures are forwarded to the inherited future. Once the write succeeds, a deadline is
 * attached to a local result future using a shared single-thread scheduler. On expiry it becomes a
 * BleTimeoutError that carries the frame in hex and the stored stack trace, and that error fails
 * the operation's future.
 */
package com.quarirex.bledevicelib.requestresponse;

import android.util.Log;

import app.ble.BleUtil2;
import app.ble.core.TaskExecutors;

import com.google.common.base.Function;
import com.google.common.io.BaseEncoding;
import com.google.common.util.concurrent.AsyncFunction;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.quarirex.blelib.BleError.BleError;
import com.quarirex.blelib.BleError.BleTimeoutError;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

final class RequestResponseReadOperation extends RequestResponseOperation {
    private final byte[] payload2;
    private final byte[] header;
    private final boolean hasPrefix;
    private final boolean signed;
    private final byte[] hmacKey;
    private final RequestResponseDevice.ProvisioningTokens tokens;
    /**
     * One scheduler thread is shared by every instance and is used only to fire response
     * deadlines.
     */
    private static ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    private final int timeoutMillis;

    // Places the input reversed at the end of a zeroed 16-byte block and XORs the block with metaHmac.
    private static byte[] padAndXor(byte[] in, byte[] metaHmac) {
        byte[] out = new byte[16];
        byte[] padded = new byte[16];
        for (int i=0; i<16; i++) {
            padded[i] = (byte)0x00;
        }
        // For a 2-byte input {a,b}, a lands at index 15 and b at index 14, so the reversed bytes
        // fill the tail and indices 0 to 13 stay zero.
        for (int i=0; i<in.length; i++) {
            padded[(in.length-1-i)+(16-in.length)] = in[i];
        }
        // The input must be at most 16 bytes and metaHmac at least 16 bytes, or an index goes out
        // of bounds.
        for (int i=0; i<16; i++) {
            out[i] = (byte)(padded[i] ^ metaHmac[i]);
        }
        return out;
    }

    @Override
    protected void execute(final RequestResponseDevice device) {
        super.execute(device);
        byte[] toWrite;
        // The inherited command bytes lead the frame only when hasPrefix is set; otherwise the
        // frame starts with the data.
        if (this.hasPrefix) {
            toWrite = this.payload;
        } else {
            toWrite = new byte[0];
        }

        final SettableFuture result = SettableFuture.create();
        // The frame layout is prefix, then data, then header. For example, a 2-byte prefix, 3-byte
        // data and 1-byte header give 6 bytes, with the header at index 5.
        byte[] payloadOp = new byte[toWrite.length + this.payload2.length + this.header.length];
        System.arraycopy(toWrite, 0, payloadOp, 0, toWrite.length);
        System.arraycopy(this.payload2, 0, payloadOp, toWrite.length, this.payload2.length);
        System.arraycopy(this.header, 0, payloadOp, toWrite.length + this.payload2.length, this.header.length);
        // Data longer than one byte sets bit 0x40 of the frame's third byte, so the frame must
        // then have at least three bytes.
        if (this.payload2.length >1) {
            payloadOp[2] |= 64;
        }

        byte[] toSend = payloadOp;
        if (signed) {
            // Without a key the operation fails at once and nothing is written.
            if (this.hmacKey == null) {
                Log.wtf("RequestResponseReadOp", "TRYING TO DO HMAC OPERATION WITHOUT SAFE CONNECT");
                this.future.setException(new BleError("TRYING TO DO HMAC OPERATION WITHOUT SAFE CONNECT"));
                return;
            }
            Log.i("RequestResponseReadOp", "-------------BEGIN HMAC-------------");
            byte[] hmacInput = this.hmacKey;
            // Frames of four bytes or fewer are signed over the key itself. Longer frames are
            // signed over bytes 4 onward, reversed, padded and XORed with the key. For example, a
            // 7-byte frame gives a 3-byte msg at block indices 13 to 15.
            if (payloadOp.length > 4) {
                byte[] msg = new byte[payloadOp.length - 4];
                System.arraycopy(payloadOp, 4, msg, 0, payloadOp.length-4);
                byte[] metaHmac = padAndXor(msg, this.hmacKey);
                hmacInput = metaHmac;
            }

            // The tag is computed from the derived input and the auth token, then appended after
            // the whole unsigned frame.
            byte[] hash = EncryptHelper.getInstance().hmacSha1(hmacInput, this.tokens.authToken);
            byte[] payloadOp2 = new byte[payloadOp.length + hash.length];
            System.arraycopy(payloadOp, 0, payloadOp2, 0, payloadOp.length);
            System.arraycopy(hash, 0, payloadOp2, payloadOp.length, hash.length);

            toSend = payloadOp2;
        }
        com.google.common.util.concurrent.FluentFuture<Void> future = device.writeCharacteristicByUuid("primary", "requestresponse", toSend);
        BleUtil2.propagateFailure(future, this.future);
        // The error is built up front from the unsigned frame, so its hex text never includes the
        // tag.
        final BleTimeoutError timeoutError = new BleTimeoutError("RequestResponseRead timed out for operation " + BaseEncoding.base16().lowerCase().encode(payloadOp) +"!", this.stackTrace);
        future.transform(new Function<Void, Void>() {
            @Override
            public Void apply(Void aVoid) {
                // The deadline only starts once the write has succeeded, so getTimeoutMillis is
                // counted from that moment.
                BleUtil2.propagateFailure(result.withTimeout(getTimeoutMillis(), TimeUnit.MILLISECONDS, scheduler).catchingAsync(TimeoutException.class, new AsyncFunction<TimeoutException, byte[]>() {
                    @Override
                    public ListenableFuture<byte[]> apply(final TimeoutException input) throws Exception {
                        // Throwing here replaces the plain TimeoutException with the prepared
                        // BleTimeoutError, which then fails the operation's future.
                        throw timeoutError;

                    }
                }, TaskExecutors.executor), RequestResponseReadOperation.this.future);

                return null;
            }
        }, TaskExecutors.executor);

    }

    protected int getTimeoutMillis() {
        return timeoutMillis;
    }

    @Override
    public String describe() {
        return "BLE Request Response Read";
    }

    /**
     * Delegates with a default deadline of 3000 milliseconds.
     */
    RequestResponseReadOperation(byte[] cmd, boolean hasHeader, byte[] header, byte[] data, boolean signed, byte[] hmacKey, RequestResponseDevice.ProvisioningTokens tokens) {
        this(cmd, hasHeader, header, data, signed, hmacKey, tokens, 3000);
    }

    RequestResponseReadOperation(byte[] cmd, boolean hasHeader, byte[] header, byte[] data, boolean signed, byte[] hmacKey, RequestResponseDevice.ProvisioningTokens tokens, int timeoutMillis) {
        super(cmd);
        this.hasPrefix = hasHeader;
        this.header = header;
        this.payload2 = data;
        this.signed = signed;
        this.hmacKey = hmacKey;
        this.tokens = tokens;
        this.timeoutMillis = timeoutMillis;
    }
}
