package com.valvobex.utils;

import android.util.Log;

/**
 * The SDK's log, written to the platform log under the tag "Valvobex". Messages above the set
 * level are dropped.
 */
public class ValvobexLogger {

	/**
	 * From quietest to most verbose; each level also shows the ones before it.
	 */
	public enum ValvobexLogLevel {
		NONE, ERROR, WARNING, INFO, DEBUG
	}

	private static final String TAG = "Valvobex";

	/**
	 * By default, d() messages are dropped.
	 */
	private static ValvobexLogLevel logLevel = ValvobexLogLevel.INFO;

	public static void setLogLevel(ValvobexLogLevel level) {
		logLevel = level;
	}

	private static boolean shows(ValvobexLogLevel level) {
		// Relies on the enum order: INFO (3) shows ERROR (1), WARNING (2) and INFO, but not DEBUG
		// (4); NONE shows nothing. A new level must keep this order.
		return logLevel.ordinal() >= level.ordinal();
	}

	public static void e(String message) {
		if (shows(ValvobexLogLevel.ERROR)) {
			Log.e(TAG, message);
		}
	}

	public static void e(String message, Throwable t) {
		if (shows(ValvobexLogLevel.ERROR)) {
			Log.e(TAG, message, t);
		}
	}

	public static void w(String message) {
		if (shows(ValvobexLogLevel.WARNING)) {
			Log.w(TAG, message);
		}
	}

	public static void i(String message) {
		if (shows(ValvobexLogLevel.INFO)) {
			Log.i(TAG, message);
		}
	}

	public static void d(String message) {
		if (shows(ValvobexLogLevel.DEBUG)) {
			Log.d(TAG, message);
		}
	}

	public static void d(String message, Throwable t) {
		if (shows(ValvobexLogLevel.DEBUG)) {
			Log.d(TAG, message, t);
		}
	}
}
