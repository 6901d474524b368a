package com.quarirex.bledevicelib.requestresponse;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class EncryptHelper {

    private static EncryptHelper instance;

    /**
     * Creates the instance on the first call and returns the same instance afterwards.
     */
    public static synchronized EncryptHelper getInstance() {
        if (instance == null) {
            instance = new EncryptHelper();
        }
        return instance;
    }


    /**
     * Returns null if the key is rejected or HmacSHA1 is unavailable, so callers must check for
     * null.
     */
    public byte[] hmacSha1(byte[] value, byte[] key) {
        try {
            // Get an hmac_sha1 key from the raw key bytes
            SecretKeySpec signingKey = new SecretKeySpec(key, "HmacSHA1");

            // Get an hmac_sha1 Mac instance and initialize with the signing key
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(signingKey);

            // Compute the hmac on input data bytes
            return mac.doFinal(value);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


}
