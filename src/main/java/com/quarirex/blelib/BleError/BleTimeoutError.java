/*
 * A BleError subtype with two constructors: one takes a reason alone, the other a reason plus a
 * cause.
 */
package com.quarirex.blelib.BleError;

public class BleTimeoutError extends BleError {

    public BleTimeoutError(String reason) {
        super(reason);
    }

    public BleTimeoutError(String reason, Exception cause) {
        super(reason, cause);
    }
}
