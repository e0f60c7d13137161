/*
 * Checks that the radar lists nearby users with their distance and leaves out distant ones. Two
 * users are created on the server with locations about 1 km and 500 km north of a fixed point. The
 * device's GPS location is set to that point through Robolectric's LocationManager shadow. A new
 * install then opens the radar, waits until the near user is known, and reads the list rows into a
 * name-to-distance map.
 */
package com.valvobex.features.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;
import android.widget.TextView;

import com.belriria.winningsportspicks.Host;
import com.belriria.winningsportspicks.MainMenu;
import com.valvobex.OtherClient;
import com.valvobex.Valvobex;
import com.valvobex.api.ValvobexUser;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ValvobexRadarActivityTest {
	@Before
	public void host() throws Exception {
		Host.start();
		RuntimeEnvironment.getApplication().getSharedPreferences("MyPreferencesFile", 0).edit().putBoolean("termsAgreedTo", true).commit();
	}

	static boolean knows(ValvobexRadarActivity radar, String userId) {
		// Linear scan of the radar's allUsers, comparing each entry's userId. Returns false on an
		// empty list.
		for (Object user : radar.allUsers) {
			if (userId.equals(((ValvobexUser) user).userId)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void aUserWhoSentALocation1KmAwayShowsInTheListWithItsDistanceAnd500KmAwayDoesNot() throws Exception {
		// A tenth of a degree of latitude is about 11.1 km, so +0.009 is about 1.0 km, or 0.62 mi,
		// shown as "0.6 mi". +4.5 degrees is about 500 km.
		double lat = -33.87, lon = 151.21;
		long n = System.nanoTime();
		String near = OtherClient.signUp(1, "nora" + n + "@example.com", "Nora", "Near");
		OtherClient.call("update", "userId", near, "latitude", "" + (lat + 0.009), "longitude", "" + lon);
		String far = OtherClient.signUp(1, "fay" + n + "@example.com", "Fay", "Far");
		OtherClient.call("update", "userId", far, "latitude", "" + (lat + 4.5), "longitude", "" + lon);

		// The device's location, from the platform's location service (the host's part).
		LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(lat);
		here.setLongitude(lon);
		here.setTime(System.currentTimeMillis());
		// The provider is enabled before the location is simulated, so the simulated fix is
		// reported for an active provider.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(locationManager).simulateLocation(here);

		// The install is reset only after the location is in place, so the new user's radar sees
		// it from the start.
		Host.newInstall();
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		assertTrue(Host.settleUntil(() -> ValvobexPreferences.instance.user != null && ValvobexPreferences.instance.user.userId != null, 8000));
		Valvobex.openRadar(menu);
		ValvobexRadarActivity radar = Robolectric.buildActivity(ValvobexRadarActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		// The list is read only after the near user has arrived, because users load
		// asynchronously.
		assertTrue(Host.settleUntil(() -> knows(radar, near), 8000));

		radar.findViewById(ValvobexResources.getResourceId("id/valvobexTitleRightButton")).performClick();
		ListView list = (ListView) radar.findViewById(ValvobexResources.getResourceId("id/valvobexList"));
		Map<String, String> shown = new HashMap<>();
		// Maps each row's name label to its distance label, so names can be looked up regardless
		// of row order.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			android.view.View row = list.getAdapter().getView(i, null, list);
			shown.put(((TextView) row.findViewById(ValvobexResources.getResourceId("id/valvobexListItemText1"))).getText().toString(),
					((TextView) row.findViewById(ValvobexResources.getResourceId("id/valvobexListItemText3"))).getText().toString());
		}
		assertEquals("0.6 mi", shown.get("Nora N."));
		assertFalse(shown.containsKey("Fay F."));
	}
}
