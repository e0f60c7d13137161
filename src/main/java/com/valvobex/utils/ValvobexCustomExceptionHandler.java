package com.valvobex.utils;

import android.app.Activity;

/**
 * On any uncaught exception the activity is finished, and the exception is handed on to the
 * handler that was the default when this one was made.
 */
public class ValvobexCustomExceptionHandler implements Thread.UncaughtExceptionHandler {

	private Activity activity;
	private Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

	public ValvobexCustomExceptionHandler(Activity pActivity) {
		activity = pActivity;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable exception) {
		ValvobexLogger.d("Uncaught Exception, trying to bail", exception);
		activity.finish();
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, exception);
		}
	}

}
