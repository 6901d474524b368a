/*
 * A base checked exception for these errors, built from a reason and an optional cause.
 */
package com.quarirex.blelib.BleError;

public class BleError extends Exception {
    public BleError(String reason) {
        super(reason);
    }

    public BleError(String reason, Exception cause) {
        super(reason, cause);
    }
}
