/*
 * A BleError subtype that passes its reason through; BleWriteNotPermitted extends it.
 */
package com.quarirex.blelib.BleError;

public class BleOperationError extends BleError {

    public BleOperationError(String reason) {
        super(reason);
    }
}
