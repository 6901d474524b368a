/*
 * A BleOperationError subtype, so catches for either BleOperationError or BleError also handle it.
 */
package com.quarirex.blelib.BleError;

public class BleWriteNotPermitted extends BleOperationError {

    public BleWriteNotPermitted(String featurestring) {
        super(featurestring);
    }
}
