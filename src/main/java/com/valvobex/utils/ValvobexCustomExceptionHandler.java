package com.valvobex.utils;

import android.app.Activity;

/**
 * On any uncaught exception the activity is finished; the exception is logged at debug level only.
 */
public class ValvobexCustomExceptionHandler implements Thread.UncaughtExceptionHandler {

	private Activity activity;

	public ValvobexCustomExceptionHandler(Activity pActivity) {
		activity = pActivity;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable exception) {
		ValvobexLogger.d("Uncaught Exception, trying to bail", exception);
		activity.finish();
	}

}
