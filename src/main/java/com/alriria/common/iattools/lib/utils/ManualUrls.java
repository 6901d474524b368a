/*
 * Picks the product manual URL string resource that matches the size category of the wrench with
 * the given device id.
 */
package com.alriria.common.iattools.lib.utils;

import android.content.Context;

import app.resources2.StringIds;

public class ManualUrls {

    public static String getManualUrl(Context context, long deviceId) {
        String manualUrl;
        String size = WrenchSizes.getWrenchSizeCategory(deviceId);
        switch (size) {
            case WrenchSizes.SMALL:
                manualUrl = context.getString(StringIds.url_manual_prod_s);
                break;
            case WrenchSizes.MEDIUM:
                manualUrl = context.getString(StringIds.url_manual_prod_m);
                break;
            case WrenchSizes.LARGE:
                manualUrl = context.getString(StringIds.url_manual_prod_l);
                break;
            default:
                // getWrenchSizeCategory returns only the three constants, so this null branch is
                // not reached.
                manualUrl = null;
                break;
        }
        return manualUrl;
    }
}
