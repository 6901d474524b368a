package com.alriria.common.iattools.lib.ble.customattrs;

import c.a.a.a.r;

/**
 * Entry looked up by ptiCode in PeripheralsMeta.findDeviceByPtiCode, which needs ptiCode to be
 * non-null.
 */
public class DeviceMeta {

    private Meta meta;

    @r("pti_code")
    private String ptiCode;

    public Meta getMeta() {
        return meta;
    }

    public String getPtiCode() {
        return ptiCode;
    }

    public void setMeta(Meta meta) {
        this.meta = meta;
    }

    public void setPtiCode(String ptiCode) {
        this.ptiCode = ptiCode;
    }
}
