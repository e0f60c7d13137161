/*
 * Checks under Robolectric that, with the ad vendor set to 1, the menu's app row shows ad-network
 * apps and counts one impression for each app shown. It also checks that tapping an app opens the
 * discovery screen with the ad's click link, and that this screen hands the link to a view intent
 * and then finishes. Each test starts the shared host first. Afterwards the vendor goes back to 0
 * and the ad list is reloaded, so the next test sees the app's own list.
 */
package com.valvobex.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.belriria.winningsportspicks.Host;
import com.belriria.winningsportspicks.MainMenu;
import com.valvobex.features.apps.ValvobexAppDiscoveryActivity;
import com.valvobex.panel.ValvobexAppAdItem;
import com.valvobex.panel.ValvobexAppAdItemTest;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ValvobexAppAdsControllerTest {
	/**
	 * Starts the host and lets pending work run for a second before any test launches the menu.
	 */
	@Before
	public void host() throws Exception {
		Host.start();
		Host.settle(1000);
	}

	@After
	public void ownAppList() throws Exception {
		Host.appData("androidAppVendor", 0);
		// Clearing lastUpdateTime makes doGetAppAds fetch at once instead of keeping the held
		// list, so vendor 0 is in force before the next test.
		ValvobexAppAdsController.instance.lastUpdateTime = null;
		ValvobexAppAdsController.instance.doGetAppAds(RuntimeEnvironment.getApplication());
		Host.settle(1000);
	}

	@Test
	public void adsFromTheAdNetworkOpenTheDiscoveryScreenWhichHandsOverTheirLink() throws Exception {
		Host.appData("androidAppVendor", 1);
		// the ads held may be less than a minute old: the new list is loaded at once
		ValvobexAppAdsController.instance.lastUpdateTime = null;
		MainMenu menu = Host.launch();
		JSONObject app = ValvobexAppAdItemTest.apps().getJSONObject(1);
		// The impression count is read before the row opens, so the check below is relative:
		// showing the row must add exactly one for this app, whatever earlier tests counted.
		int tracked = Host.servers.ads.count("startapp.impression." + app.getInt("id"));
		List<ValvobexAppAdItem> items = ValvobexAppAdItemTest.openAppsRow(menu);
		// The test expects the row's second item to show the second app of the test's app list.
		assertEquals(app.getString("name"), ValvobexAppAdItemTest.text(items.get(1), "id/valvobexAppName"));
		assertEquals(tracked + 1, Host.servers.ads.count("startapp.impression." + app.getInt("id")));

		items.get(1).performClick();
		Intent discovery = shadowOf(menu).getNextStartedActivity();
		assertEquals(ValvobexAppDiscoveryActivity.class.getName(), discovery.getComponent().getClassName());
		String link = discovery.getStringExtra("clickUrl");
		assertEquals("http://www.startappexchange.com/1.1/click?adId=" + app.getInt("id"), link);
		Host.settle(1000);
		// The click is also reported to the SDK server as an adClick event that names vendor 1 and
		// the app's name.
		assertTrue(Host.servers.sdk.events().contains("adClick|VENDOR1_" + app.getString("name") + "|1"));

		// Building the discovery screen from the same intent makes it start a view intent for the
		// click link at once. A pause and resume then finish it, so coming back from the page does
		// not leave it on screen.
		ActivityController<ValvobexAppDiscoveryActivity> screen = Robolectric.buildActivity(ValvobexAppDiscoveryActivity.class, discovery).setup();
		Intent page = shadowOf(screen.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals(link, page.getDataString());
		screen.pause().resume();
		assertTrue(screen.get().isFinishing());
	}
}
