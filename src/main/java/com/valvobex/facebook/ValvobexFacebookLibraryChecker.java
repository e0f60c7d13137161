package com.valvobex.facebook;

import com.valvobex.Valvobex;

/**
 * Detects the Facebook SDK on the classpath once and caches the answer.
 */
public class ValvobexFacebookLibraryChecker {

	private static boolean isChecked = false;
	private static boolean isValidValue = false;
	
	public static boolean isValid() {
		if (isChecked) {
			return isValidValue;
		} else {
			// Set first, so a missing class is cached too and never looked up again.
			isChecked = true;
	    	//Check if Facebook is in the dex
	    	try {
				// Only located, not initialized.
				Class.forName("com.facebook.Session", false, Valvobex.class.getClassLoader());
				isValidValue = true;
				return isValidValue;
			} catch (ClassNotFoundException e) {
			}
			return isValidValue;
		}
	}
}
