package com.valvobex.general;

import android.content.Context;

import com.valvobex.utils.ValvobexLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The app's settings for the SDK, read from assets/valvobex.properties (valvobex.app.id and the
 * keys of the social networks and plugins).
 */
public class ValvobexProperties {

	public static ValvobexProperties instance = new ValvobexProperties();

	public Properties properties = new Properties();

	private ValvobexProperties() {
	}

	/**
	 * Loads the file again on every call; a missing file leaves the properties empty.
	 */
	public void read(Context context) {
		// Loading into a fresh object means old and new keys are never mixed.
		Properties loaded = new Properties();
		try {
			InputStream in = context.getAssets().open("valvobex.properties");
			try {
				loaded.load(in);
			} finally {
				// Closed even when load throws.
				in.close();
			}
		} catch (IOException e) {
			ValvobexLogger.e("Cannot read assets/valvobex.properties", e);
		}
		// Also reached after an IOException, so a missing or unreadable file replaces earlier
		// settings with whatever was loaded, possibly nothing.
		properties = loaded;
	}
}
