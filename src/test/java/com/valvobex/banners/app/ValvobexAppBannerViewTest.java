/*
 * Checks the SDK's app banner on the main menu, served by the SDK server replacement. The timed
 * banner must appear only after its interval, log exactly one impression, and remove itself after
 * its close interval. The second test empties the ad list only while the banner rotates and checks
 * that a tap still opens the ad being shown. impressions() counts matching events in the
 * replacement's log, and bannerIn() looks among the content view's direct children.
 */
package com.valvobex.banners.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.belriria.winningsportspicks.Host;
import com.belriria.winningsportspicks.MainMenu;
import com.valvobex.api.ValvobexAppAd;
import com.valvobex.controller.ValvobexAppAdsController;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.panel.ValvobexAppAdItemTest;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ValvobexAppBannerViewTest {
	@Before
	public void host() throws Exception {
		Host.start();
	}

	@Test
	public void theServicesTimerShowsABannerThatClosesByItself() throws Exception {
		MainMenu menu = Host.launch();
		ViewGroup content = (ViewGroup) menu.findViewById(android.R.id.content);
		int impressions = impressions();
		// the timer's first banner comes one showInterval after the start
		ValvobexAppBannerView banner = null;
		// Steps the main looper one second at a time, up to showInterval + 10 steps, and asserts
		// that no impression is logged before the banner appears.
		for (int s = 0; banner == null && s < ValvobexPreferences.instance.applicationData.bannerData.showInterval + 10; s++) {
			assertEquals(impressions, impressions());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			banner = bannerIn(content);
		}
		assertNotNull(banner);
		String name = ValvobexAppAdItemTest.text(banner, "id/valvobexAppName");
		assertTrue(ValvobexAppAdItemTest.apps().toString().contains("\"name\":\"" + name + "\""));
		Host.settle(1000);
		// The impression is expected within the settle after the banner shows, and only one.
		assertEquals(impressions + 1, impressions());

		// closeInterval counts seconds and may be fractional; one extra second gives the close
		// time to happen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) (ValvobexPreferences.instance.applicationData.bannerData.closeInterval * 1000) + 1000));
		Host.settle(200);
		assertNull(bannerIn(content));
	}

	@Test
	public void aTapAfterARotationThatFoundNoFurtherAdOpensTheAdStillShown() throws Exception {
		MainMenu menu = Host.launch();
		assertTrue(Host.settleUntil(() -> ValvobexAppAdsController.instance.getSize() > 0, 5000));
		ValvobexAppBannerView banner = (ValvobexAppBannerView) ValvobexAppAdsController.instance.getNewBannerView(menu);
		banner.show();
		String url = banner.appAd.url;
		List<ValvobexAppAd> ads = ValvobexAppAdsController.instance.appAds;
		try {
			// a refresh of the ad list brought no apps
			ValvobexAppAdsController.instance.appAds = new ArrayList<>();
			banner.changeBanner();
		} finally {
			// Restored in finally so later code keeps the real list even if changeBanner throws.
			ValvobexAppAdsController.instance.appAds = ads;
		}
		// Drains earlier started activities so the next one read is the tap's.
		while (shadowOf(menu).getNextStartedActivity() != null) {
		}
		banner.performClick();
		assertEquals(url, shadowOf(menu).getNextStartedActivity().getDataString());
	}

	private static int impressions() {
		int n = 0;
		for (String e : Host.servers.sdk.events()) {
			// An event counts only if it starts with "adImpress|" and ends with "|2|" followed by
			// the configured banner position.
			n += e.startsWith("adImpress|") && e.endsWith("|2|" + ValvobexPreferences.instance.applicationData.bannerData.position) ? 1 : 0;
		}
		return n;
	}

	private static ValvobexAppBannerView bannerIn(ViewGroup content) {
		for (int i = 0; i < content.getChildCount(); i++) {
			View v = content.getChildAt(i);
			if (v instanceof ValvobexAppBannerView) {
				return (ValvobexAppBannerView) v;
			}
		}
		return null;
	}
}
