package com.valvobex.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.maps.model.LatLng;
import com.valvobex.api.ValvobexLocation;

/**
 * The device's location, from the location providers' last fixes.
 */
public class ValvobexLocationUtils {

	/**
	 * Whether the app holds a location permission (fine or coarse).
	 */
	public static boolean hasLocationPermissions(Context context) {
		// Either permission is enough; with only coarse, the fixes are less precise.
		return context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * The newest last-known fix of the enabled providers, or null when there is none or the app
	 * may not read the location.
	 */
	public static ValvobexLocation getCurrentLocation(Context context) {
		if (!hasLocationPermissions(context)) {
			return null;
		}
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		// true lists only enabled providers, so a disabled provider's stale fix is ignored.
		for (String provider : locationManager.getProviders(true)) {
			Location location = locationManager.getLastKnownLocation(provider);
			// Picks the newest fix, not the most accurate one; on equal times, the first provider
			// wins.
			if (location != null && (best == null || location.getTime() > best.getTime())) {
				best = location;
			}
		}
		// No provider has a fix yet, as after a reboot.
		if (best == null) {
			return null;
		}
		ValvobexLocation result = new ValvobexLocation();
		result.longitude = best.getLongitude();
		result.latitude = best.getLatitude();
		return result;
	}

	/**
	 * The distance between two points in kilometres.
	 */
	public static double calculateDistance(LatLng from, LatLng to) {
		float[] results = new float[1];
		Location.distanceBetween(from.latitude, from.longitude, to.latitude, to.longitude, results);
		// distanceBetween puts metres in results[0]; e.g. 1500 m gives 1.5.
		return results[0] / 1000.0;
	}
}
