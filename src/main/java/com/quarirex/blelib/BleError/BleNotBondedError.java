/*
 * A checked exception that extends Exception directly, so a catch for BleError does not catch it.
 */
package com.quarirex.blelib.BleError;

public class BleNotBondedError extends Exception {
    public BleNotBondedError(String msg) {
        super(msg);
    }
}
