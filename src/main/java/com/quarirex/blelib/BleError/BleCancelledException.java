/*
 * A BleError subtype whose constructor forwards the given reason unchanged.
 */
package com.quarirex.blelib.BleError;

public class BleCancelledException extends BleError {

    public BleCancelledException (String reason) {
        super(reason);
    }
}
