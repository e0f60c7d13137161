/*
 * Shows nearby users on a map and, on demand, as a list, reloading them from the server whenever
 * the camera target moves far enough. Each user found is kept in allUsers and drawn as a marker
 * whose icon is a bitmap snapshot of one shared inflated layout; two maps link markers and users
 * both ways so markers can be replaced and clicks resolved. Once the map has been centered on the
 * device's last known location, an overlay may invite the signed-in user to follow the users
 * found, gated by the isInOverlay, overlayDismissed and mapEverCentered flags. onCreate must
 * assign mapFragment and markerLayout before centerMap runs, since marker drawing and camera calls
 * depend on both.
 */
package com.valvobex.features.radar;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.VisibleRegion;
import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexLocation;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexUser;
import com.valvobex.controller.ValvobexController;
import com.valvobex.controller.ValvobexControllerObserver;
import com.valvobex.events.ValvobexEventLogger;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.features.ValvobexTitleBar;
import com.valvobex.features.profile.ValvobexProfileActivity;
import com.valvobex.features.profile.ValvobexUserAdapter;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.general.ValvobexUserIdentifier;
import com.valvobex.service.ValvobexAgent;
import com.valvobex.utils.ValvobexActionUtils;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexImageRepositoryListener;
import com.valvobex.utils.ValvobexLocationUtils;
import com.valvobex.utils.ValvobexLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Registered as a controller observer in onCreate; gotUserData hops to the UI thread with
 * runOnUiThread before touching markers, because map markers are changed there.
 */
public class ValvobexRadarActivity extends ValvobexFeatureActivity implements
		ValvobexControllerObserver {

	protected ValvobexAgent valvobexAgent;
	/**
	 * Device location found by centerMap during onCreate; onResume writes it back onto the
	 * signed-in user so their marker reappears at this spot.
	 */
	private ValvobexLocation valvobexLocation;
	/**
	 * Camera target of the last nearby-users request; null until the first camera change, so that
	 * first change always triggers a fetch. It is also the point the zoom clamp animates back to.
	 */
	protected LatLng mapCenter;
	/**
	 * Set only by centerMap after a location fix is found; until then displayRadarOverlay returns
	 * at once.
	 */
	private boolean mapEverCentered;
	protected ValvobexUserAdapter adapter;
	protected ListView listView;
	/**
	 * Threshold compared with ValvobexLocationUtils.calculateDistance, so its unit is whatever
	 * that method returns.
	 */
	final Double DISTANCE_CHANGE = 0.5;
	protected boolean userIsPanning;

	SupportMapFragment mapFragment;
	protected boolean isList;
	ValvobexTitleBar titleBar;
	/**
	 * Raw Set of ValvobexUser holding every user ever added; nothing removes from it, and
	 * duplicates are folded by ValvobexUser equality. It feeds both the overlay and the list view.
	 */
	Set allUsers;
	/**
	 * isInOverlay is true only while the overlay is visible; overlayDismissed, once true, blocks
	 * the overlay for the rest of this activity instance.
	 */
	private boolean isInOverlay;
	private boolean overlayDismissed;

	/**
	 * Collections are created here rather than in onCreate, so addUser and the marker maps are
	 * usable from the first callback on.
	 */
	public ValvobexRadarActivity() {
		isList = false;
		allUsers = new HashSet();
		valvobexAgent = new ValvobexAgent();
		isInOverlay = false;
		overlayDismissed = false;
		markerUserMap = new HashMap();
		userMarkerMap = new HashMap();
	}

	final void addUser(ValvobexUser user) {
		if (user == null || user.userId == null)
			return;
		allUsers.add(user);
		// The marker maps are keyed by the user object itself, so whether a known user gets a
		// fresh marker or an update depends on ValvobexUser equality. Users whose id starts with
		// "test" keep their first marker and are never moved.
		if (!userMarkerMap.containsKey(user))
			addUserMarker(user);
		else if (!user.userId.startsWith("test")) {
			// A known user whose new data has no location keeps the marker at their old position.
			if (user.location != null)
				updateUserMarker(user);
		}
	}

	/**
	 * A user without a location gets no marker. If the map is not yet available the marker is
	 * simply not stored, so a later addUser for the same user retries this path.
	 */
	private void addUserMarker(ValvobexUser user) {
		if (user == null || user.location == null)
			return;
		// Besides drawing the icon, this starts an image fetch whose completion redraws the marker
		// through updateUserMarker.
		Bitmap userBitmap = loadBitmapForUser(user);
		LatLng point = new LatLng(user.location.latitude, user.location.longitude);

		MarkerOptions options = new MarkerOptions().position(point).icon(
				BitmapDescriptorFactory.fromBitmap(userBitmap));
		GoogleMap map = mapFragment.getMap();
		if (map != null) {
			Marker marker = map.addMarker(options);
			userMarkerMap.put(user, marker);
			markerUserMap.put(marker, user);
		}
	}

	/**
	 * Reads the last known GPS fix and falls back to the network provider; returns null if there
	 * is no LocationManager or neither has a fix. The camera animates over 1000 ms to zoom 12,
	 * which the camera listener pulls back to 10 when limitRadarZoom is set.
	 */
	final ValvobexLocation centerMap(boolean isMapCenterClick) {
		LocationManager locationManager = (LocationManager) this
				.getSystemService(ValvobexRadarActivity.LOCATION_SERVICE);
		if (locationManager != null) {
			Location location = locationManager
					.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (location == null)
				location = locationManager
						.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (location == null)
				return null;
			LatLng latLng = new LatLng(location.getLatitude(),
					location.getLongitude());

			mapFragment.getMap().animateCamera(
					CameraUpdateFactory.newLatLngZoom(latLng, 12f), 1000, null);

			mapEverCentered = true;
			// Centering is one of the overlay's preconditions, so display is tried again as soon
			// as it holds; the other checks in displayRadarOverlay still apply.
			ValvobexRadarActivity.this.displayRadarOverlay();

			ValvobexLocation currentLocation = new ValvobexLocation();
			currentLocation.latitude = location.getLatitude();
			currentLocation.longitude = location.getLongitude();

			return currentLocation;
		}
		return null;
	}

	/**
	 * Undoes each view change made by displayRadarOverlay and sets overlayDismissed so later calls
	 * never show the overlay again in this instance.
	 */
	final void dismissOverlay() {
		overlayDismissed = true;
		isInOverlay = false;
		findViewById(
				ValvobexResources.getResourceId("id/valvobexTitleRightButton"))
				.setEnabled(true);
		findViewById(
				ValvobexResources
						.getResourceId("id/valvobexRadarOverlayLayout"))
				.setVisibility(View.GONE);

		findViewById(
				ValvobexResources.getResourceId("id/valvobexRadarMapCenter"))
				.setVisibility(View.VISIBLE);
		mapFragment.getMap().getUiSettings().setAllGesturesEnabled(true);
	}

	/**
	 * Called after centering, after each batch of nearby users, and after a layout pass following
	 * a configuration change. It shows nothing for a missing or anonymous user, after the
	 * persisted opt-out, before centering, after a dismissal, or with no users. Each call rebuilds
	 * the texts, the bitmap and the follow listener.
	 */
	final void displayRadarOverlay() {
		if (ValvobexPreferences.instance.user == null
				|| ValvobexPreferences.instance.user.isAnonymous()
				|| ValvobexPreferences.instance.dontShowRadarOverlay) {
			return;
		}

		if (!mapEverCentered)
			return;

		if (overlayDismissed)
			return;

		if (allUsers.size() == 0)
			return;

		// A null response leaves the screen unchanged, and isInOverlay stays false.
		final ValvobexRadarOverlay.BackgroundResponse response = ValvobexRadarOverlay
				.createBackground(this, mapFragment, this.allUsers);
		if (response != null) {
			isInOverlay = true;
			mapFragment.getMap().getUiSettings().setAllGesturesEnabled(false);
			findViewById(
					ValvobexResources
							.getResourceId("id/valvobexTitleRightButton"))
					.setEnabled(false);
			findViewById(
					ValvobexResources
							.getResourceId("id/valvobexRadarOverlayLayout"))
					.setVisibility(View.VISIBLE);

			findViewById(
					ValvobexResources
							.getResourceId("id/valvobexRadarMapCenter"))
					.setVisibility(View.GONE);
			ImageView overlay = (ImageView) findViewById(ValvobexResources
					.getResourceId("id/valvobexRadarOverlay"));

			String title;
			String followString;
			// With one user the follow text names them through getDisplayName; otherwise both
			// strings are formatted with the count, so 3 users yields the plural messages filled
			// with 3.
			if (response.users.size() == 1) {
				title = getString(ValvobexResources
						.getResourceId("string/valvobex_text_radar_one_to_follow_message"));
				followString = String
						.format(getString(ValvobexResources
								.getResourceId("string/valvobex_text_radar_follow_one_message")),
								ValvobexDisplayUtils.getDisplayName(response.users
										.get(0)));
			} else {
				title = String
						.format(getString(ValvobexResources
								.getResourceId("string/valvobex_text_radar_many_to_follow_message")),
								response.users.size());
				followString = String
						.format(getString(ValvobexResources
								.getResourceId("string/valvobex_text_radar_follow_many_message")),
								response.users.size());
			}

			Button follow = (Button) findViewById(ValvobexResources
					.getResourceId("id/valvobexFollow"));
			follow.setText(followString);
			// The listener captures this response, so Follow acts on the users from the latest
			// overlay build and then closes the overlay.
			follow.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ValvobexActionUtils.followUsers(response.users);
					dismissOverlay();
				}
			});

			TextView titleView = (TextView) findViewById(ValvobexResources
					.getResourceId("id/valvobexRadarOverlayTitle"));
			titleView.setText(title);

			overlay.setImageBitmap(response.bitmap);

		}

	}

	/**
	 * Writes the location onto the shared preferences user object before adding it, so the object
	 * held in allUsers carries the same location.
	 */
	private void displaySelf(ValvobexLocation valvobexLocation) {
		if (ValvobexPreferences.instance.user != null) {
			ValvobexPreferences.instance.user.location = valvobexLocation;
			addUser(ValvobexPreferences.instance.user);
		}

	}

	/**
	 * Uses the smaller side of the visible bounds in degrees, divides by ten and scales by one
	 * million. For a region 0.5° tall and 0.8° wide that gives 0.05 × 1,000,000 = 50000, which is
	 * passed as the size argument of the nearby-users request.
	 */
	private long getMapApproxSize() {
		VisibleRegion visibleRegion = mapFragment.getMap().getProjection()
				.getVisibleRegion();
		double degreeLatSize = Math.abs(visibleRegion.latLngBounds.northeast.latitude
				- visibleRegion.latLngBounds.southwest.latitude);
		double degreeLngSize = Math.abs(visibleRegion.latLngBounds.northeast.longitude
				- visibleRegion.latLngBounds.southwest.longitude);

		double minDimension = Math.min(degreeLatSize, degreeLngSize);

		// A zero span, as with a map that has not been laid out yet, falls back to 20000 instead
		// of requesting with size 0.
		if (minDimension == 0)
			return 20000;

		return (long) (minDimension / 10. * 1000000);
	}

	/**
	 * Returns null for a user without an id, or when markerLayout is not inflated yet. Exactly one
	 * of three sub-views is made visible: known user, anonymous self, or anonymous other. The
	 * single shared layout is then measured, laid out and drawn onto a new ARGB_8888 bitmap, so
	 * each call overwrites the state the previous call left.
	 */
	private Bitmap loadBitmapForUser(final ValvobexUser user) {
		if (user == null || user.userId == null)
			return null;
		if (markerLayout == null) {
			ValvobexLogger.d("UserOverlayItem returning null");
			return null;
		}

		if (!user.isAnonymous()) {
			markerLayout.findViewById(
					ValvobexResources
							.getResourceId("id/valvobexRadarItemKnownUser"))
					.setVisibility(View.VISIBLE);
			markerLayout.findViewById(
					ValvobexResources
							.getResourceId("id/valvobexRadarItemSelfAnonymous"))
					.setVisibility(View.GONE);
			markerLayout.findViewById(
					ValvobexResources.getResourceId("id/valvobexRadarItemAnonymous"))
					.setVisibility(View.GONE);
			// The image may arrive after the snapshot below is taken; the callback then rebuilds
			// this user's marker on the UI thread so the new picture is captured.
			ValvobexDisplayUtils.getUserImage(user,
					(ImageView) markerLayout.findViewById(ValvobexResources
							.getResourceId("id/valvobexRadarItemUserImage")),
					new ValvobexImageRepositoryListener() {

						@Override
						public void onImageFetched() {
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									updateUserMarker(user);
								}
							});

						}
					});

		} else {
			if (user.isMe()) {
				markerLayout.findViewById(
						ValvobexResources
								.getResourceId("id/valvobexRadarItemKnownUser"))
						.setVisibility(View.GONE);
				markerLayout
						.findViewById(
								ValvobexResources
										.getResourceId("id/valvobexRadarItemSelfAnonymous"))
						.setVisibility(View.VISIBLE);
				markerLayout.findViewById(
						ValvobexResources.getResourceId("id/valvobexRadarItemAnonymous"))
						.setVisibility(View.GONE);
			} else {
				markerLayout.findViewById(
						ValvobexResources
								.getResourceId("id/valvobexRadarItemKnownUser"))
						.setVisibility(View.GONE);
				markerLayout
						.findViewById(
								ValvobexResources
										.getResourceId("id/valvobexRadarItemSelfAnonymous"))
						.setVisibility(View.GONE);
				markerLayout.findViewById(
						ValvobexResources.getResourceId("id/valvobexRadarItemAnonymous"))
						.setVisibility(View.VISIBLE);
			}

		}

		markerLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		markerLayout.measure(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		// The bitmap takes the measured size, and layout must run before draw so the children have
		// positions inside it.
		Bitmap bitmap = Bitmap.createBitmap(markerLayout.getMeasuredWidth(),
				markerLayout.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		markerLayout.layout(0, 0, markerLayout.getMeasuredWidth(),
				markerLayout.getMeasuredHeight());
		markerLayout.draw(canvas);

		return bitmap;
	}

	@Override
	public void closeButtonClicked() {
	}

	/**
	 * Note the longitude-then-latitude argument order. The progress bar is shown when the request
	 * is sent and hidden once the response has been applied on the UI thread. The results are
	 * added one by one through addUser, and the overlay is tried again with the larger user set.
	 */
	protected void getNearbyUsers(double longitude, double latitude) {
		ValvobexProtocolWrapper protocolWrapper = new ValvobexProtocolWrapper(
				new ValvobexEventListener() {
					@Override
					public void gotUsers(final List users) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								for (ValvobexUser user : (List<ValvobexUser>) users) {
									addUser(user);
								}
								ValvobexDisplayUtils.setProgressBar(
										ValvobexRadarActivity.this, false);

								displayRadarOverlay();
							}
						});

					}
				});
		protocolWrapper
				.getNearbyUsers(longitude, latitude, getMapApproxSize());
		ValvobexDisplayUtils.setProgressBar(ValvobexRadarActivity.this, true);

	}

	@Override
	public void gotApplicationData() {
	}

	/**
	 * Redraws the signed-in user's marker so a change in their data, such as anonymity or picture,
	 * shows up on the map.
	 */
	@Override
	public void gotUserData(boolean wasLogin) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (ValvobexPreferences.instance.user != null) {
					updateUserMarker(ValvobexPreferences.instance.user);
				}

			}
		});

	}

	/**
	 * While the overlay is up, Back only closes it; otherwise the normal activity handling runs.
	 */
	@Override
	public void onBackPressed() {
		if (isInOverlay) {
			dismissOverlay();
		} else {
			super.onBackPressed();

		}

	}

	/**
	 * The overlay bitmap is built from the current map, so it is rebuilt after the next layout
	 * pass, once the map view has its new size. The listener removes itself so it runs only once
	 * per change.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (isInOverlay) {
			mapFragment
					.getView()
					.getViewTreeObserver()
					.addOnGlobalLayoutListener(
							new ViewTreeObserver.OnGlobalLayoutListener() {

								@Override
								public void onGlobalLayout() {
									displayRadarOverlay();

									mapFragment
											.getView()
											.getViewTreeObserver()
											.removeGlobalOnLayoutListener(this);

								}
							});
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ValvobexResources
				.getResourceId("layout/valvobex_radar"));
		ValvobexController.registerObserver(this);
		ValvobexEventLogger.instance.addFeatureViewedEvent("radar");

		titleBar = initTitleBar("radar", "Radar");
		mapFragment = (SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(ValvobexResources.getResourceId("id/valvobexRadarMapFragment"));
		((ImageView) titleBar.findViewById(ValvobexResources
				.getResourceId("id/valvobexTitleIcon")))
				.setImageResource(ValvobexResources
						.getResourceId("drawable/valvobex_list_icon"));
		final View radarButton = findViewById(ValvobexResources
				.getResourceId("id/valvobexTitleRightButton"));
		radarButton.setVisibility(View.VISIBLE);
		radarButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each tap flips between the map and list layouts and swaps the title icon to show
				// the other mode.
				isList = !isList;
				if (isList) {
					findViewById(
							ValvobexResources
									.getResourceId("id/valvobexRadarMapLayout"))
							.setVisibility(View.GONE);
					findViewById(
							ValvobexResources
									.getResourceId("id/valvobexRadarListLayout"))
							.setVisibility(View.VISIBLE);
					((ImageView) titleBar.findViewById(ValvobexResources
							.getResourceId("id/valvobexTitleIcon")))
							.setImageResource(ValvobexResources
									.getResourceId("drawable/valvobex_radar_icon"));
					// The list leaves out the device's own user and every anonymous user; the
					// remove call also drops any entry equal to the stored signed-in user.
					List<ValvobexUser> users = new ArrayList();
					for (ValvobexUser user : (Set<ValvobexUser>) allUsers) {
						if (user.isMe())
							continue;
						if (user.isAnonymous())
							continue;
						users.add(user);
					}

					users.remove(ValvobexPreferences.instance.user);
					adapter.setUsers(users);
					adapter.notifyDataSetChanged();

				} else {
					findViewById(
							ValvobexResources
									.getResourceId("id/valvobexRadarMapLayout"))
							.setVisibility(View.VISIBLE);
					findViewById(
							ValvobexResources
									.getResourceId("id/valvobexRadarListLayout"))
							.setVisibility(View.GONE);
					((ImageView) titleBar.findViewById(ValvobexResources
							.getResourceId("id/valvobexTitleIcon")))
							.setImageResource(ValvobexResources
									.getResourceId("drawable/valvobex_list_icon"));
				}

			}
		});

		markerLayout = (ViewGroup) getLayoutInflater().inflate(
				ValvobexResources.getResourceId("layout/valvobex_radar_item"),
				null);
		// Rows show city and distance but not follower counts; the user list is supplied only when
		// list mode is entered.
		adapter = new ValvobexUserAdapter(null, this);
		adapter.setDisplayCity(true);
		adapter.setDisplayDistance(true);
		adapter.setDisplayFollowers(false);
		listView = (ListView) findViewById(ValvobexResources
				.getResourceId("id/valvobexList"));
		listView.setAdapter(adapter);

		// Fires on every camera move, including programmatic ones from centerMap and the zoom
		// clamp below.
		mapFragment.getMap().setOnCameraChangeListener(
				new GoogleMap.OnCameraChangeListener() {

					@Override
					public void onCameraChange(CameraPosition position) {
						LatLng point = mapFragment.getMap()
								.getCameraPosition().target;
						// reload nearby users only once the center moved far enough
						if (mapCenter == null
								|| ValvobexLocationUtils.calculateDistance(
										mapCenter, point) > DISTANCE_CHANGE) {
							mapCenter = point;
							getNearbyUsers(mapCenter.longitude,
									mapCenter.latitude);
						}
						float zoom = mapFragment.getMap().getCameraPosition()
								.zoom;
						// For example, centerMap's zoom 12 exceeds the limit and is animated back
						// to 10 around mapCenter in 100 ms when limitRadarZoom is set.
						if (ValvobexPreferences.instance.applicationData.limitRadarZoom
								&& zoom > 10f) {
							mapFragment.getMap().animateCamera(
									CameraUpdateFactory.newLatLngZoom(
											mapCenter, 10f), 100, null);
						}
					}
				});
		mapFragment.getMap().setOnMarkerClickListener(
				new GoogleMap.OnMarkerClickListener() {

					@Override
					public boolean onMarkerClick(Marker marker) {
						final ValvobexUser user = (ValvobexUser) markerUserMap
								.get(marker);
						if (user.isAnonymous() && !user.isMe()) {
							return false;
						}
						if (user.isAnonymous() && user.isMe()) {
							ValvobexDisplayUtils
									.displaySignInDialog(
											ValvobexRadarActivity.this,
											getString(ValvobexResources
													.getResourceId("string/valvobex_text_sign_in_action_radar")));
							return true;
						}

						Intent intent = new Intent(
								ValvobexRadarActivity.this,
								ValvobexProfileActivity.class);
						intent.putExtra("user", new ValvobexUserIdentifier(user));
						startActivityForResult(intent, VALVOBEX_GENERAL_REQUEST_CODE);
						return true;
					}
				});
		// Runs after markerLayout and the listeners are set up, so the self marker can be drawn
		// and the first camera move triggers a fetch.
		valvobexLocation = centerMap(false);

		if (valvobexLocation != null)
			displaySelf(valvobexLocation);

		findViewById(
				ValvobexResources.getResourceId("id/valvobexRadarMapCenter"))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						centerMap(true);

					}
				});
		// This control dismisses the overlay only for this activity instance.
		findViewById(
				ValvobexResources.getResourceId("id/valvobexRadarOverlay2"))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dismissOverlay();

					}
				});
		// This control also stores the opt-out in preferences, so displayRadarOverlay stops
		// showing it on later visits as well.
		findViewById(
				ValvobexResources.getResourceId("id/valvobexRadarOverlay1"))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						ValvobexPreferences.instance.dontShowRadarOverlay = true;
						ValvobexPreferences.instance.write();
						dismissOverlay();

					}
				});

	}

	/**
	 * Only a signed-in, non-anonymous user with a known location is re-added. Through addUser, an
	 * existing marker is moved unless the user's id starts with "test".
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if (ValvobexPreferences.instance.user != null
				&& !ValvobexPreferences.instance.user.isAnonymous()
				&& valvobexLocation != null) {

			ValvobexPreferences.instance.user.location = valvobexLocation;

			addUser(ValvobexPreferences.instance.user);

		}
	}

	/**
	 * Removes the marker from the map and from both lookup maps together; it does nothing if the
	 * user has no marker.
	 */
	private void removeUserMarker(ValvobexUser user) {
		Marker marker = (Marker) userMarkerMap.get(user);
		if (marker != null) {
			marker.remove();
			userMarkerMap.remove(user);
			markerUserMap.remove(marker);
		}

	}

	/**
	 * One view, inflated without a parent in onCreate and reused to render every marker icon.
	 */
	private ViewGroup markerLayout;
	/**
	 * Marker-to-user lookup for click handling; userMarkerMap is its reverse, and both are always
	 * updated together.
	 */
	HashMap markerUserMap;
	private HashMap userMarkerMap;

	/**
	 * Replaces the marker instead of moving it so the icon is redrawn as well. If the user has
	 * lost their location, the old marker is removed and no new one is added.
	 */
	final void updateUserMarker(ValvobexUser user) {
		removeUserMarker(user);
		addUserMarker(user);

	}

	@Override
	public void userCreated() {
	}

	@Override
	public void userScoreCoinsUpdated() {
	}

}
