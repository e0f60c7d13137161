// Stand-in for the Google Maps v2 UiSettings: whether the map's gestures move its camera.
package com.google.android.gms.maps;

public final class UiSettings {
	boolean gesturesEnabled = true;

	UiSettings() {
	}

	public void setAllGesturesEnabled(boolean enabled) {
		gesturesEnabled = enabled;
	}
}
