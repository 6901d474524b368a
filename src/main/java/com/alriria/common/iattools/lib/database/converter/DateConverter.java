/*
 * Converts a Date to epoch milliseconds, passing null through as null.
 */
package com.alriria.common.iattools.lib.database.converter;

import java.util.Date;

public class DateConverter {
    public static Long toTimestamp(Date value) {
        return value == null ? null : value.getTime();
    }
}
