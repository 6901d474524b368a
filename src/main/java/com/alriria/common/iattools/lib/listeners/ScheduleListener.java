/*
 * Receives a changed start and end date, or a deletion, each together with the
 * DateRangeDialogFragment that reported it.
 */
package com.alriria.common.iattools.lib.listeners;

import com.alriria.common.iattools.lib.fragments.DateRangeDialogFragment;

import java.util.Date;

public interface ScheduleListener {
    void onScheduleChanged(Date start, Date end, DateRangeDialogFragment dateRangeDialogFragment);
    void onScheduleDeleted(DateRangeDialogFragment dateRangeDialogFragment);
}
