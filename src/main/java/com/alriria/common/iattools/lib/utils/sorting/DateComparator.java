/*
 * Orders tightening records by the device time, earliest first, by wrapping each time in a Date
 * and using its natural ordering.
 */
package com.alriria.common.iattools.lib.utils.sorting;

import com.alriria.common.iattools.lib.model.TighteningRecord;

import java.util.Comparator;
import java.util.Date;

public class DateComparator implements Comparator<TighteningRecord> {
    @Override
    public int compare(TighteningRecord o1, TighteningRecord o2) {
        Date date1 = new Date(o1.getDevice().getTime());
        Date date2 = new Date(o2.getDevice().getTime());

        return date1.compareTo(date2);
    }
}
