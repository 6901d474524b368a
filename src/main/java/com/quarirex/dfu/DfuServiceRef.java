/*
 * Wraps an SbdDfuService in the marker type passed to device handlers' updateFirmware.
 */
package com.quarirex.dfu;

public final class DfuServiceRef implements SbdDfuService.DfuServiceRefType {
    public final SbdDfuService service;

    public DfuServiceRef(SbdDfuService service) {
        this.service = service;
    }
}
