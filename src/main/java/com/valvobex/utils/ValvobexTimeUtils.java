package com.valvobex.utils;

import android.text.format.DateUtils;

import com.valvobex.general.ValvobexPreferences;

import java.text.DateFormat;
import java.util.Date;

/**
 * Converts the server's times to this device's clock, using the difference
 * ValvobexPreferences.timeDiff (local minus server) measured at start-up.
 */
public class ValvobexTimeUtils {

	/**
	 * The server time as milliseconds of the local clock.
	 */
	public static long getClientTime(Date serverTime) {
		// timeDiff is local minus server, so it is added; e.g. a diff of +5000 ms moves 10:00:00
		// server time to 10:00:05 local.
		return serverTime.getTime() + ValvobexPreferences.instance.timeDiff;
	}

	/**
	 * The day of the server time on the local clock, such as "Mar 5, 2013".
	 */
	public static String getClientDate(Date serverTime) {
		return DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(getClientTime(serverTime)));
	}

	/**
	 * How long ago the server time was, such as "5 minutes ago".
	 */
	public static String getServerTimeIntervalString(Date serverTime) {
		long now = System.currentTimeMillis();
		// Clamped to now, so a time slightly ahead of this clock is never shown as in the future.
		long time = Math.min(getClientTime(serverTime), now);
		// Minute resolution, so anything under a minute shows as the current minute.
		return DateUtils.getRelativeTimeSpanString(time, now, DateUtils.MINUTE_IN_MILLIS).toString();
	}
}
