/*
 * Checks that liking a game on the NFLFootball screen reports a Kiip moment only after the
 * server's app data turns Kiip on. Setup starts Host and settles; teardown sets kiipEnabled back
 * to false so later tests start with it off. moments() reads the private moments list of the Kiip
 * singleton by reflection, and find collects every ValvobexLikeButton in the view tree in
 * pre-order.
 */
package com.valvobex.plugins.kiip;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;

import com.belriria.winningsportspicks.Host;
import com.belriria.winningsportspicks.NFLFootball;
import com.valvobex.ValvobexLikeButton;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.kiip.sdk.Kiip;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ValvobexKiipPluginTest {
	@Before
	public void host() throws Exception {
		Host.start();
		Host.settle(1000);
	}

	@After
	public void kiipOff() throws Exception {
		Host.appData("kiipEnabled", false);
	}

	@Test
	public void aLikeOnAPicksRowSavesAKiipMomentWhenTheAppDataEnablesIt() throws Exception {
		NFLFootball screen = Robolectric.buildActivity(NFLFootball.class).setup().get();
		Host.settle(3000);
		List<ValvobexLikeButton> likes = new ArrayList<>();
		find(screen.getWindow().getDecorView(), likes);
		// the last game's buttons, which no one has liked yet
		Collections.reverse(likes);
		// Counted before any click; while Kiip is off, the first like must leave this count
		// unchanged.
		int saved = moments().size();
		likes.get(0).performClick();
		Host.settle(1000);
		assertEquals(saved, moments().size());

		// kiipData names the moments to report; "like" is turned on before Kiip itself is enabled.
		Host.servers.sdk.setAppData("kiipData", new JSONObject().put("like", true));
		Host.appData("kiipEnabled", true);
		// A second, not yet clicked button is used for the like that should be reported.
		likes.get(1).performClick();
		Host.settle(1000);
		assertEquals(saved + 1, moments().size());
		assertEquals("like", moments().get(saved));
	}

	/** The moments the rewards service (its stand-in) was given. */
	@SuppressWarnings("unchecked")
	static List<String> moments() throws Exception {
		// The list is a private field of the Kiip singleton, read by reflection; the test relies
		// on its order, with the newest moment at index saved.
		Field f = Kiip.class.getDeclaredField("moments");
		f.setAccessible(true);
		return (List<String>) f.get(Kiip.getInstance());
	}

	static void find(View v, List<ValvobexLikeButton> found) {
		if (v instanceof ValvobexLikeButton) {
			found.add((ValvobexLikeButton) v);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			find(((ViewGroup) v).getChildAt(i), found);
		}
	}
}
