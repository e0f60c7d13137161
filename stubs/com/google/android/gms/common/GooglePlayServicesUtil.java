// Stand-in for Google Play services' GooglePlayServicesUtil: the stand-in services (the map
// renderer in com.google.android.gms.maps) are always there.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
	private GooglePlayServicesUtil() {
	}

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
