/*
 * Takes the torque range held in a Meta, treats its bounds as Nm, converts them to the given unit
 * and shows them as a hint on a form input box.
 */
package com.alriria.common.iattools.lib.utils;

import android.content.res.Resources;

import app.resources2.StringIds;

import com.alriria.common.iattools.lib.ble.customattrs.Meta;
import com.alriria.common.iattools.lib.ble.customattrs.ValueRange;
import com.alriria.common.iattools.lib.utils.customviews.FormInputBox;

public class RangeHintUtils {
    public static ValueRange toValueRange(Meta meta, String unit) {
        ValueRange valueRange = new ValueRange();
        // Each bound is converted from Nm and then rounded to one decimal. For "lbf.ft", a max of
        // 100 Nm becomes 73.7562 and then 73.8. An unknown unit keeps the Nm values.
        valueRange.setMax(UnitConverter.roundToOneDecimal(UnitConverter.convertFromNm(meta.getTorqueRange().getMax(), unit)));
        valueRange.setMin(UnitConverter.roundToOneDecimal(UnitConverter.convertFromNm(meta.getTorqueRange().getMin(), unit)));
        return valueRange;
    }

    public static void showRangeHint(Meta meta, String unit, FormInputBox form, Resources resources) {
        ValueRange range = toValueRange(meta, unit);
        // The range is computed on the calling thread, while setHint is posted to run on the
        // view's thread. The hint string receives min and then max as its format arguments.
        form.post(() -> form.setHint(resources.getString(StringIds.range_hint, range.getMin(), range.getMax())));
    }
}
