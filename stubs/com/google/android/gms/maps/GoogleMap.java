// Stand-in for the Google Maps v2 GoogleMap: a map renderer that draws nothing. It keeps its
// markers and camera, moves the camera when asked (animations end after their duration, on the
// main thread) and, from touches on its fragment's view, pans the camera (when gestures are
// enabled) or reports a tap on a marker, calling its listeners as a map would.
package com.google.android.gms.maps;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
	private final SupportMapFragment fragment;
	private final List<Marker> markers = new ArrayList<Marker>();
	private final UiSettings uiSettings = new UiSettings();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f);
	private OnCameraChangeListener cameraChangeListener;
	private OnMarkerClickListener markerClickListener;
	private Runnable animation;
	private CancelableCallback animationCallback;
	private float downX, downY;

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	GoogleMap(SupportMapFragment fragment) {
		this.fragment = fragment;
	}

	public Marker addMarker(MarkerOptions options) {
		return new Marker(markers, options);
	}

	/** Moves the camera when durationMs has passed; a later move cancels this one. */
	public void animateCamera(final CameraUpdate update, int durationMs, final CancelableCallback callback) {
		stopAnimation();
		animationCallback = callback;
		animation = new Runnable() {
			public void run() {
				animation = null;
				animationCallback = null;
				moveTo(update.position);
				if (callback != null) {
					callback.onFinish();
				}
			}
		};
		handler.postDelayed(animation, durationMs);
	}

	private void stopAnimation() {
		if (animation != null) {
			handler.removeCallbacks(animation);
			animation = null;
			if (animationCallback != null) {
				CancelableCallback callback = animationCallback;
				animationCallback = null;
				callback.onCancel();
			}
		}
	}

	private void moveTo(CameraPosition position) {
		camera = new CameraPosition(position.target, Math.max(2f, Math.min(21f, position.zoom)));
		if (cameraChangeListener != null) {
			cameraChangeListener.onCameraChange(camera);
		}
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public Projection getProjection() {
		View view = fragment.getView();
		if (view == null) {
			return new Projection(camera, 0, 0, 1f);
		}
		return new Projection(camera, view.getWidth(), view.getHeight(),
				view.getResources().getDisplayMetrics().density);
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	/** Touches on the map's view: a drag pans the camera, a tap may hit a marker. */
	boolean onTouch(View view, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			downY = event.getY();
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			float dx = event.getX() - downX;
			float dy = event.getY() - downY;
			int slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
			// The camera moves once, by the whole drag, when the finger lifts, while a real map
			// follows the finger and also zooms on pinch or double tap.
			if (Math.abs(dx) > slop || Math.abs(dy) > slop) {
				if (uiSettings.gesturesEnabled) {
					stopAnimation();
					Point center = new Point(Math.round(view.getWidth() / 2f - dx), Math.round(view.getHeight() / 2f - dy));
					moveTo(new CameraPosition(getProjection().fromScreenLocation(center), camera.zoom));
				}
			} else {
				tap(view, event.getX(), event.getY());
			}
		}
		return true;
	}

	/**
	 * A marker is hit within 48dp across and 48dp above its point; the one added last is on
	 * top. Unless the listener handles the click, the camera centres on the marker.
	 */
	private void tap(View view, float x, float y) {
		float size = 48 * view.getResources().getDisplayMetrics().density;
		Projection projection = getProjection();
		for (int i = markers.size() - 1; i >= 0; i--) {
			Marker marker = markers.get(i);
			Point point = projection.toScreenLocation(marker.getPosition());
			if (Math.abs(x - point.x) <= size / 2 && y <= point.y && y >= point.y - size) {
				if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
					// This only centres the camera, while a real map's default also opens the
					// marker's info window.
					animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), camera.zoom), 250, null);
				}
				return;
			}
		}
	}
}
