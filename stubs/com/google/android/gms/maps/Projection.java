// Stand-in for the Google Maps v2 Projection: turns points on the map into view pixels and back
// with the Web Mercator projection the maps library uses (256dp world at zoom 0), for the camera
// and the view size at the time it was asked for.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
	private final CameraPosition camera;
	private final int width;
	private final int height;
	private final double worldSize;

	Projection(CameraPosition camera, int width, int height, float density) {
		this.camera = camera;
		this.width = width;
		this.height = height;
		this.worldSize = 256.0 * density * Math.pow(2.0, camera.zoom);
	}

	private double worldX(LatLng point) {
		return (point.longitude / 360.0 + 0.5) * worldSize;
	}

	private double worldY(LatLng point) {
		double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(point.latitude))));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * worldSize;
	}

	public Point toScreenLocation(LatLng point) {
		return new Point((int) Math.round(worldX(point) - worldX(camera.target) + width / 2.0),
				(int) Math.round(worldY(point) - worldY(camera.target) + height / 2.0));
	}

	LatLng fromScreenLocation(Point point) {
		double x = worldX(camera.target) + point.x - width / 2.0;
		double y = worldY(camera.target) + point.y - height / 2.0;
		return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / worldSize)))),
				(x / worldSize - 0.5) * 360.0);
	}

	/**
	 * This holds only latLngBounds, while the maps library's VisibleRegion also gives the four
	 * corner points.
	 */
	public VisibleRegion getVisibleRegion() {
		return new VisibleRegion(new LatLngBounds(fromScreenLocation(new Point(0, height)),
				fromScreenLocation(new Point(width, 0))));
	}
}
