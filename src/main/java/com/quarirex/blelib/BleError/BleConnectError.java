/*
 * A BleError subtype that carries nothing beyond its message text.
 */
package com.quarirex.blelib.BleError;

public class BleConnectError extends BleError {
    public BleConnectError(String msg) {
        super(msg);
    }
}
