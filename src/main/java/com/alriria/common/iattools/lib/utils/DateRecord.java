package com.alriria.common.iattools.lib.utils;

import java.util.Date;

/**
 * Describes a record with an index, a start date, an end date and a count.
 */
public interface DateRecord {

    int getIndex();

    Date getStartDate();

    int getCount();

    Date getEndDate();
}
