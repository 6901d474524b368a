/*
 * A BleError subtype whose protected constructor always passes a null message.
 */
package com.quarirex.blelib.BleError;

public class BleDiscoverServicesError extends BleError {
    protected BleDiscoverServicesError() {
        super(null);
    }
}
