/*
 * Formats dates with the default locale's short date or date-time pattern, but with the full year.
 * Both formats are created lazily once and cached, so a locale change later in the process is not
 * picked up.
 */
package com.alriria.common.iattools.lib.utils;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.util.Calendar;
import java.util.Date;

public class DateFormats {
	private static final Object lock = new Object();
	private static DateFormat dateFormat = null;
	private static DateFormat dateTimeFormat = null;
	
	/**
	 * Synchronized because the cached DateFormat objects are shared and DateFormat is not
	 * thread-safe. The FieldPosition records where the year was written so it can be replaced: a
	 * short US date "1/2/24" becomes "1/2/2024". On any exception the plain format is returned.
	 */
	private static synchronized String formatWithYear(Date date, DateFormat format) {
		try {
			StringBuffer sb = new StringBuffer();
			Calendar c = Calendar.getInstance();
			c.setTime(date);
			FieldPosition fieldPosition = new FieldPosition(Calendar.YEAR);
			format.format(c.getTime(), sb, fieldPosition);
			sb.replace(fieldPosition.getBeginIndex(), fieldPosition.getEndIndex(), String.valueOf(c.get(Calendar.YEAR)));
			return sb.toString();
		} catch (Exception e) {
			return format.format(date);
		}
	}

	public static String formatDateTime(Date date) {
		return formatWithYear(date, getDateTimeFormat());
	}

	public static String formatDate(Date date) {
		return formatWithYear(date, getDateFormat());
	}
	
	private static DateFormat getDateFormat() {
		synchronized (lock) {
			if (dateFormat == null) {
				dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
			}
			return dateFormat;
		}
	}

	private static DateFormat getDateTimeFormat() {
		synchronized (lock) {
			if (dateTimeFormat == null) {
				dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
			}
			return dateTimeFormat;
		}
	}
}
