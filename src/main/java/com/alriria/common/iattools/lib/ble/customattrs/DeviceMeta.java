/*
 * Jackson-bound record pairing a device's pti code, read from the JSON key pti_code, with a nested
 * Meta object read from the key meta.
 */
package com.alriria.common.iattools.lib.ble.customattrs;

import com.fasterxml.jackson.annotation.JsonProperty;

public class DeviceMeta {

    private Meta meta;

    @JsonProperty("pti_code")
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
