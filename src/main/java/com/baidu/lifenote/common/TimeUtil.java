/*
 * Date helpers that test whether timestamps fall on the same calendar day and map a time to its
 * half-hour slot of the day.
 */
package com.baidu.lifenote.common;

import android.text.format.DateUtils;
import android.text.format.Time;

import java.util.Calendar;
import java.util.Locale;

public class TimeUtil {
	public static boolean isToday(long timestamp) {
		return DateUtils.isToday(timestamp);
	}

	public static boolean isSameDay(long timestamp1, long timestamp2) {
		Calendar cal1 = Calendar.getInstance(Locale.getDefault());
		cal1.setTimeInMillis(timestamp1);

		Calendar cal2 = Calendar.getInstance(Locale.getDefault());
		cal2.setTimeInMillis(timestamp2);

		// Era, year and day of year are compared in the default time zone, so two instants can be
		// on the same day in one zone and not in another.
		return (cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA)) && (cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR))
				&& (cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR));
	}

	public static int getHalfHourSlot(long timestamp) {
		Time time = new Time();
		time.set(timestamp);
		// Gives a slot from 0 to 47; 13:45 becomes 13*2 + 45/30 = 27.
		return time.hour * 2 + time.minute / 30;
	}

	public static int getCurrentHalfHourSlot() {
		return getHalfHourSlot(System.currentTimeMillis());
	}
}
