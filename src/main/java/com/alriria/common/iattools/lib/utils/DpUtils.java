package com.alriria.common.iattools.lib.utils;

import android.content.Context;
import android.util.TypedValue;

public class DpUtils {
    /**
     * Converts dp to whole pixels for the display's density, rounded, e.g. 8 dp at 3x gives 24 px.
     */
    public static int dpToPx(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }
}
