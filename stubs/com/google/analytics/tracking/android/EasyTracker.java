// Stand-in for Google Analytics v2's EasyTracker: an analytics service that counts activity
// starts and stops and sends nothing.
package com.google.analytics.tracking.android;

import android.app.Activity;

public class EasyTracker {
	private static final EasyTracker instance = new EasyTracker();

	private int activityStarts;
	private int activityStops;

	private EasyTracker() {
	}

	public static EasyTracker getInstance() {
		return instance;
	}

	public void activityStart(Activity activity) {
		activityStarts++;
	}

	public void activityStop(Activity activity) {
		activityStops++;
	}
}
