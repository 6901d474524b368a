/*
 * A BleError subtype that only passes its message to the superclass.
 */
package com.quarirex.blelib.BleError;

public class BleBondFinishedError extends BleError {
    public BleBondFinishedError(String msg) {
        super(msg);
    }
}
