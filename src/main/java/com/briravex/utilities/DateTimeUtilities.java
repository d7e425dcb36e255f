package com.briravex.utilities;

import android.content.Context;
import android.icu.text.SimpleDateFormat;
import android.text.format.DateFormat;

import java.util.Date;
import java.util.Locale;

/**
 * Date-time texts in the device's locale and 12/24-hour setting.
 */
public class DateTimeUtilities {
	/**
	 * withSeconds adds the seconds, as log lines want. omitDateIfToday leaves the date out when
	 * time falls today, and withYear always shows the year, which is otherwise shown only for
	 * another year.
	 */
	private static String getDateTimeString(Context context, long time, boolean withSeconds, boolean omitDateIfToday, boolean withYear) {
		String skeleton = (DateFormat.is24HourFormat(context) ? "Hm" : "hma") + (withSeconds ? "s" : "");
		String day = DateFormat.format("yyyyMMdd", time).toString(), today = DateFormat.format("yyyyMMdd", System.currentTimeMillis()).toString();
		if (! (omitDateIfToday && day.equals(today))) skeleton = ((withYear || ! day.startsWith(today.substring(0, 4))) ? "yMMMd" : "MMMd") + skeleton;
		return new SimpleDateFormat(DateFormat.getBestDateTimePattern(Locale.getDefault(), skeleton), Locale.getDefault()).format(new Date(time));
	}

	public static String getDateTimeString(Context context, long time, boolean withSeconds, boolean omitDateIfToday) {
		return getDateTimeString(context, time, withSeconds, omitDateIfToday, false);
	}

	/**
	 * Puts the date-time text into the string resource format as its only argument.
	 */
	public static String getDateTimeString(Context context, int format, long time, boolean withSeconds, boolean omitDateIfToday, boolean withYear) {
		return context.getString(format, getDateTimeString(context, time, withSeconds, omitDateIfToday, withYear));
	}
}
