/*
 * Maps a device id to a size category through the device's PTI code, then maps that category to a
 * header icon and a size label. getWrenchSizeCategory looks the device up in the scanner, starting
 * the device manager first if no scanner exists yet. Codes in neither the small nor the medium
 * list count as large.
 */
package com.alriria.common.iattools.lib.utils;

import app.resources2.ResourceDrawables;
import app.resources2.StringIds;

import com.alriria.common.iattools.lib.Application;
import com.alriria.common.iattools.lib.pairing.ToolSettings;
import com.quarirex.toolbox.DeviceScanner;

import java.util.Arrays;
import java.util.List;

public class WrenchSizes {
    // PTI codes per wrench size
    private static List<String> smallSerials = Arrays.asList("0", "D11601", "D21601", "D31601");
    private static List<String> mediumSerials = Arrays.asList("1", "D11602", "D21602", "D31602");
    private static List<String> largeSerials = Arrays.asList("2", "D11603", "D21603", "D31603");

    public static final String SMALL = "small";
    public static final String MEDIUM = "medium";
    public static final String LARGE = "large";

    public static int getWrenchIconRes(long deviceId) {
        String wrenchSize = getWrenchSizeCategory(deviceId);
        switch (wrenchSize) {
            case WrenchSizes.SMALL:
                return ResourceDrawables.img_main_header_tool;
            case WrenchSizes.MEDIUM:
                return ResourceDrawables.img_main_header_tool_medium;
            case WrenchSizes.LARGE:
                return ResourceDrawables.img_main_header_tool_large;
            // The category is always one of the three constants, so this fallback to the small
            // icon is not reached.
            default:
                return ResourceDrawables.img_main_header_tool;
        }
    }

    public static int getWrenchSizeRes(long deviceId) {
        String wrenchSizeCategory = getWrenchSizeCategory(deviceId);
        switch (wrenchSizeCategory) {
            case WrenchSizes.SMALL:
                return StringIds.small_wrench_size;
            case WrenchSizes.MEDIUM:
                return StringIds.medium_wrench_size;
            case WrenchSizes.LARGE:
                return StringIds.large_wrench_size;
            // Not reached, for the same reason as in getWrenchIconRes.
            default:
                return StringIds.small_wrench_size;
        }
    }

    public static String getWrenchSizeCategory(long deviceId) {
        DeviceScanner<ToolSettings> scanner = Application.getDeviceManager().getToolbox();
        if(scanner == null) {
            // Starts the device manager and then fetches the scanner again, since it was null
            // before.
            Application.getDeviceManager().startUp();
            scanner = Application.getDeviceManager().getToolbox();
        }

        // The device must be known to the scanner, because the lookup result is dereferenced
        // without a check.
        String ptiCode = scanner.findDeviceById(deviceId).getPtiCode();
        String wrenchSize;
        if (smallSerials.contains(ptiCode)) {
            wrenchSize = SMALL;
        } else if (mediumSerials.contains(ptiCode)) {
            wrenchSize = MEDIUM;
        } else {
            wrenchSize = LARGE;
        }
        return wrenchSize;
    }
}
