/*
 * Robolectric tests of another user's profile screen: following and unfollowing, a follow with no
 * server to answer, block and report with their dialogs, follower reports that arrive during the
 * profile's load, and search in a followers list. Each test starts signed up through
 * SocialUsers.startSignedUp, with a nanoTime suffix n that keeps every name unique on the shared
 * server. Other users and their follows are created with SocialUsers.other and OtherClient before
 * a profile opens. Screens are built from started intents by next, which settles 1 s so they
 * finish loading before the checks run.
 */
package com.valvobex.features.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.belriria.winningsportspicks.Host;
import com.belriria.winningsportspicks.MainMenu;
import com.valvobex.OtherClient;
import com.valvobex.Valvobex;
import com.valvobex.api.ValvobexUser;
import com.valvobex.controller.ValvobexFriendsController;
import com.valvobex.controller.ValvobexHelper;
import com.valvobex.features.SocialUsers;
import com.valvobex.general.ValvobexResources;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ValvobexProfileActivityTest {
	/**
	 * Taken once per test and appended to every name the test creates.
	 */
	private long n;
	private MainMenu menu;

	@Before
	public void host() throws Exception {
		Host.start();
		n = System.nanoTime();
		menu = SocialUsers.startSignedUp("Mia Prof" + n);
	}

	static int id(String name) {
		return ValvobexResources.getResourceId("id/" + name);
	}

	static String text(Activity a, String id) {
		return ((TextView) a.findViewById(id(id))).getText().toString();
	}

	static String text(Dialog d, String id) {
		return ((TextView) d.findViewById(id(id))).getText().toString();
	}

	/** Opens a screen that the last click or call started. */
	static <T extends Activity> T next(Activity from, Class<T> type) throws Exception {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		T screen = Robolectric.buildActivity(type, intent).setup().get();
		// One second of settling lets the screen's requests complete, so the checks see loaded
		// data.
		Host.settle(1000);
		return screen;
	}

	ValvobexProfileActivity openProfile(String userId) throws Exception {
		Valvobex.openProfile(menu, userId);
		return next(menu, ValvobexProfileActivity.class);
	}

	/** The names a user list shows. */
	static List<String> names(ValvobexFollowersActivity screen) {
		ListView list = (ListView) screen.findViewById(id("valvobexList"));
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Items are cast to ValvobexUser; the list's first names are returned in adapter
			// order.
			names.add(((ValvobexUser) list.getAdapter().getItem(i)).firstName);
		}
		return names;
	}

	@Test
	public void followAndUnfollowFromTheProfile() throws Exception {
		String olaf = SocialUsers.other("Olaf" + n);
		ValvobexProfileActivity profile = openProfile(olaf);
		assertEquals("Follow", text(profile, "valvobexFollowText"));
		// Olaf is new, so the profile starts with no followers and the button reads "Follow".
		assertEquals("0", text(profile, "valvobexFollowers"));

		profile.findViewById(id("valvobexFollow")).performClick();
		SocialUsers.until("following", () -> text(profile, "valvobexFollowText").equals("Following"));
		assertEquals("1", text(profile, "valvobexFollowers"));
		// The sidebar's following entry opens the signed-in user's list of followed users, which
		// must gain Olaf and then lose him again.
		menu.findViewById(id("valvobexPanelFollowingLayout")).performClick();
		assertTrue(names(next(menu, ValvobexFollowersActivity.class)).contains("Olaf" + n));

		profile.findViewById(id("valvobexFollow")).performClick();
		SocialUsers.until("unfollowed", () -> text(profile, "valvobexFollowText").equals("Follow"));
		assertEquals("0", text(profile, "valvobexFollowers"));
		menu.findViewById(id("valvobexPanelFollowingLayout")).performClick();
		assertTrue(names(next(menu, ValvobexFollowersActivity.class)).isEmpty());
	}

	@Test
	public void aFollowThatCannotReachTheServerLeavesTheButtonUsable() throws Exception {
		ValvobexProfileActivity profile = openProfile(SocialUsers.other("Nils" + n));
		// the network goes down: nothing answers at the server's address
		ValvobexHelper.setServerAddress("http://127.0.0.1:1/server/api?command=");
		profile.findViewById(id("valvobexFollow")).performClick();
		SocialUsers.until("the follow button enabled again", () -> profile.findViewById(id("valvobexFollow")).isEnabled());
		assertEquals("Follow", text(profile, "valvobexFollowText"));
	}

	@Test
	public void blockAndReportShowTheirCheckDialogsAndAreKept() throws Exception {
		String olaf = SocialUsers.other("Olaf" + n);
		ValvobexProfileActivity profile = openProfile(olaf);
		// Each row holds the more-menu entry id, its label (also the confirmation title), the
		// confirmation question and the text shown after confirming.
		String[][] actions = { { "valvobexBlock", "Block User", "Block this user?", "User blocked" },
				{ "valvobexReport", "Report User", "Report this user as inappropriate?", "User reported" } };
		for (String[] action : actions) {
			profile.findViewById(id("valvobexMore")).performClick();
			Dialog more = ShadowDialog.getLatestDialog();
			assertEquals(action[1], text(more, action[0]));
			more.findViewById(id(action[0])).performClick();
			Dialog check = ShadowDialog.getLatestDialog();
			assertEquals(action[1], text(check, "valvobexYesNoTitle"));
			assertEquals(action[2], text(check, "valvobexYesNoString"));
			check.findViewById(id("valvobexYesNoYes")).performClick();
			Host.settle(1000);
			// After "yes" and a settle, the latest dialog is the confirmation of the action.
			assertEquals(action[3], text(ShadowDialog.getLatestDialog(), "valvobexCheckText"));
		}
		// A read of the server shows that both the block and the report were stored.
		JSONObject kept = OtherClient.call("getOtherUserData", "userId", SocialUsers.me().userId, "otherUserId", olaf).getJSONObject("user");
		assertTrue(kept.getBoolean("isBlocked"));
		assertTrue(kept.getBoolean("isReported"));
	}

	@Test
	public void followersReportedWhileTheUserIsFetchedShowOnceItArrives() throws Exception {
		String olaf = SocialUsers.other("Olaf" + n);
		// Ana follows Olaf before his profile opens, so the server's follower count for him is 1.
		OtherClient.call("favoriteAdd", "userId", SocialUsers.other("Ana" + n), "otherUserId", olaf);
		Valvobex.openProfile(menu, olaf);
		Intent intent = shadowOf(menu).getNextStartedActivity();
		ValvobexProfileActivity profile;
		// The server holds its answer to the profile's request while the friends controller reports followers.
		synchronized (Host.servers.sdk) {
			profile = Robolectric.buildActivity(ValvobexProfileActivity.class, intent).setup().get();
			ValvobexFriendsController.notifyFollowersObservers();
			shadowOf(Looper.getMainLooper()).idle();
		}
		SocialUsers.until("the user", () -> text(profile, "valvobexFollowers").equals("1"));
	}

	@Test
	public void followersListFiltersBySearchText() throws Exception {
		String olaf = SocialUsers.other("Olaf" + n);
		// The names differ in case so the search can be checked for case-insensitive matching.
		for (String name : new String[] { "Anna", "anton", "Ben" }) {
			OtherClient.call("favoriteAdd", "userId", SocialUsers.other(name + n), "otherUserId", olaf);
		}
		ValvobexProfileActivity profile = openProfile(olaf);
		assertEquals("3", text(profile, "valvobexFollowers"));
		profile.findViewById(id("valvobexFollowersLayout")).performClick();
		ValvobexFollowersActivity followers = next(profile, ValvobexFollowersActivity.class);
		assertEquals(List.of("Anna" + n, "anton" + n, "Ben" + n), names(followers));
		// "AN" matches "Anna" and "anton" but not "Ben", and clearing the text brings back all
		// three.
		followers.searchEdit.setText("AN");
		assertEquals(List.of("Anna" + n, "anton" + n), names(followers));
		followers.searchEdit.setText("");
		assertEquals(3, names(followers).size());
	}
}
