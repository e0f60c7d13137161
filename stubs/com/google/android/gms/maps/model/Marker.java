// Stand-in for the Google Maps v2 Marker: a marker the map keeps (made by GoogleMap.addMarker)
// until it is removed.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
	private final List<Marker> markers;
	private final LatLng position;

	public Marker(List<Marker> markers, MarkerOptions options) {
		this.markers = markers;
		this.position = options.getPosition();
		markers.add(this);
	}

	public LatLng getPosition() {
		return position;
	}

	public void remove() {
		markers.remove(this);
	}
}
