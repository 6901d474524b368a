/*
 * A BleError subtype built from a message string and nothing else.
 */
package com.quarirex.blelib.BleError;

public class BleDisabledError extends BleError {
    public BleDisabledError(String msg) {
        super(msg);
    }
}
