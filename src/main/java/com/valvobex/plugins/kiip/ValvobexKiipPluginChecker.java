package com.valvobex.plugins.kiip;

import com.valvobex.Valvobex;

/**
 * Reports whether the Kiip SDK class can be loaded, caching the answer in two static flags after
 * the first lookup.
 */
public class ValvobexKiipPluginChecker {

	private static boolean isChecked = false;
	private static boolean isValidValue = false;
	
	public static boolean isValid() {
		if (isChecked) {
			return isValidValue;
		} else {
			isChecked = true;
	    	//Check if Kiip is in the dex
	    	try {
				// Passing false loads the class without running its static initializers.
				Class.forName("me.kiip.sdk.Kiip", false, Valvobex.class.getClassLoader());
				isValidValue = true;
				return isValidValue;
			} catch (ClassNotFoundException e) {
			}
			return isValidValue;
		}
	}
}
