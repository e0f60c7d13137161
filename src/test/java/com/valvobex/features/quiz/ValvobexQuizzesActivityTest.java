/*
 * Checks quiz unlocking against the server's coin count: unlocking the second quiz takes 40 coins,
 * and the third cannot be unlocked with what is left. serverCoins reads the current user's coins
 * straight from the server with a getUserData query. button reads a row's action label, which
 * changes from unlock to play after a successful unlock.
 */
package com.valvobex.features.quiz;

import static com.valvobex.features.quiz.ValvobexQuizActivityTest.follow;
import static com.valvobex.features.quiz.ValvobexQuizActivityTest.id;
import static com.valvobex.features.quiz.ValvobexQuizActivityTest.openQuizzes;
import static com.valvobex.features.quiz.ValvobexQuizActivityTest.pick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import com.belriria.winningsportspicks.Host;
import com.belriria.winningsportspicks.MainMenu;
import com.valvobex.general.ValvobexPreferences;

import java.io.InputStream;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** In stubs/data/quizzes.json "Hockey Pro" (second) costs 40 coins, "Hall of Fame" (third) 500; a user starts with 50. */
@RunWith(RobolectricTestRunner.class)
public class ValvobexQuizzesActivityTest {
	MainMenu menu;

	@Before
	public void start() throws Exception {
		menu = Host.launch();
		shadowOf(menu).clearNextStartedActivities();
	}

	/** This device's user's coins as the server keeps them. */
	static int serverCoins() throws Exception {
		URL url = new URL(Host.servers.serverAddress() + "getUserData&appId=" + ValvobexPreferences.appId + "&userId="
				+ ValvobexPreferences.instance.userInfo.userId);
		// Proxy.NO_PROXY connects to the server directly, so no system proxy setting can redirect
		// the request.
		try (InputStream in = url.openConnection(Proxy.NO_PROXY).getInputStream()) {
			// Reads the whole response and returns user.coins from the JSON. A missing key raises
			// a JSONException.
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("user").getInt("coins");
		}
	}

	static String button(ValvobexQuizzesActivity quizzes, int position) {
		ListView list = (ListView) quizzes.findViewById(id("id/valvobexList"));
		// Builds a fresh row view for the position and reads its button label, so the result
		// reflects the adapter's current data.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id("id/valvobexQuizButton"))).getText().toString();
	}

	@Test
	public void unlockingAQuizCostsItsCoinsAndIsRefusedWithoutEnough() throws Exception {
		ValvobexQuizzesActivity quizzes = openQuizzes(menu);
		int coins = serverCoins();
		// A user starting with 50 coins passes this check: 50 is at least 40 but below 500.
		assertTrue("a user starts with enough coins", coins >= 40 && coins < 500);
		assertEquals(quizzes.getString(id("string/valvobex_text_unlock")), button(quizzes, 1));

		pick(quizzes, 1);
		// Picking a locked quiz shows an unlock dialog, and the test confirms there.
		ShadowDialog.getLatestDialog().findViewById(id("id/valvobexQuizUnlock")).performClick();
		Host.settle(1000);
		// The server's count drops by exactly the quiz price, for example from 50 to 10.
		assertEquals(coins - 40, serverCoins());
		assertEquals(quizzes.getString(id("string/valvobex_text_play")), button(quizzes, 1));
		pick(quizzes, 1);
		ValvobexQuizActivity quiz = follow(quizzes, ValvobexQuizActivity.class);
		Host.settle(1000);
		assertEquals("How many periods are in a hockey game?", ((TextView) quiz.findViewById(id("id/valvobexText1"))).getText().toString());

		pick(quizzes, 2);
		Dialog unlock = ShadowDialog.getLatestDialog();
		// With 10 coins left, the 500-coin quiz cannot be unlocked, so both unlock buttons are
		// disabled. The count on the server stays the same.
		assertFalse(unlock.findViewById(id("id/valvobexQuizUnlock")).isEnabled());
		assertFalse(unlock.findViewById(id("id/valvobexQuizUnlockAll")).isEnabled());
		assertEquals(coins - 40, serverCoins());
	}
}
