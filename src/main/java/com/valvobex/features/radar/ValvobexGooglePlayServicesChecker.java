package com.valvobex.features.radar;

import com.valvobex.Valvobex;

/**
 * Detects Google Play services (common and maps) on the classpath once and caches the answer.
 */
public class ValvobexGooglePlayServicesChecker {

	private static boolean isChecked = false;
	private static boolean isValidValue = false;
	
	public static boolean isValid() {
		if (isChecked) {
			return isValidValue;
		} else {
			// Set before the lookups, so the classpath is searched only once and later calls
			// return the cached isValidValue.
			isChecked = true;
	    	//Check if Google Play services is in the dex
	    	try {
				// Passing false only checks that the class exists and does not run its static
				// initialisers; both classes must be present for true.
				Class.forName("com.google.android.gms.common.GooglePlayServicesUtil", false, Valvobex.class.getClassLoader());
				Class.forName("com.google.android.gms.maps.GoogleMap", false, Valvobex.class.getClassLoader());
				isValidValue = true;
				return isValidValue;
			} catch (ClassNotFoundException e) {
			}
			return isValidValue;
		}
	}
}
