// Stand-in for the Google Maps v2 VisibleRegion: the area the map view shows.
package com.google.android.gms.maps.model;

public final class VisibleRegion {
	public final LatLngBounds latLngBounds;

	public VisibleRegion(LatLngBounds latLngBounds) {
		this.latLngBounds = latLngBounds;
	}
}
