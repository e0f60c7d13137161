/*
 * Tests the activity feed and a user's posts under Robolectric against the host's servers, with
 * this device's user signed up through SocialUsers and other users made through OtherClient. open
 * and openPosts build the feed screen from the intent the app starts and keep it and its list in
 * fields, which row and text then read. profile builds another user's profile the same way. row
 * waits on the feed's 10-second update poll by advancing the main looper, and shows searches a
 * row's visible view tree for the text. The nanoTime suffix n keeps each test's user names and
 * messages apart from those of any other test.
 */
package com.valvobex.features.feed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belriria.winningsportspicks.Host;
import com.belriria.winningsportspicks.MainMenu;
import com.valvobex.OtherClient;
import com.valvobex.Valvobex;
import com.valvobex.api.ValvobexUser;
import com.valvobex.controller.ValvobexSuggestionsController;
import com.valvobex.features.SocialUsers;
import com.valvobex.features.profile.ValvobexProfileActivity;
import com.valvobex.features.profile.ValvobexSignUpRootActivity;
import com.valvobex.general.ValvobexResources;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ValvobexFeedActivityTest {
	private long n;
	private ValvobexFeedActivity feed;
	private ListView list;

	@Before
	public void host() throws Exception {
		Host.start();
		n = System.nanoTime();
	}

	static int id(String name) {
		return ValvobexResources.getResourceId("id/" + name);
	}

	void open(MainMenu menu) throws Exception {
		Valvobex.openActivityFeed(menu);
		Intent intent = shadowOf(menu).getNextStartedActivity();
		feed = Robolectric.buildActivity(ValvobexFeedActivity.class, intent).setup().get();
		list = (ListView) feed.findViewById(id("valvobexFeedList"));
		// The half-second settle lets the feed's first load arrive before rows are read.
		Host.settle(500);
	}

	/** Another user's profile, as the app opens it. */
	ValvobexProfileActivity profile(MainMenu menu, String userId) throws Exception {
		Valvobex.openProfile(menu, userId);
		ValvobexProfileActivity profile = Robolectric.buildActivity(ValvobexProfileActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		Host.settle(1000);
		return profile;
	}

	/** His posts, opened from his profile: their request is sent, its answer not yet shown. */
	void openPosts(ValvobexProfileActivity profile) {
		profile.findViewById(id("valvobexPostsLayout")).performClick();
		// Unlike open, no settle follows here, so a test can act while the posts' answer is still
		// pending.
		feed = Robolectric.buildActivity(ValvobexFeedActivity.class, shadowOf(profile).getNextStartedActivity()).setup().get();
		list = (ListView) feed.findViewById(id("valvobexFeedList"));
	}

	/** The shown row holding a text that contains the given text, waiting for the update poll (every 10 s) to bring it. */
	View row(String text) throws Exception {
		// Each of the three rounds checks the shown rows before advancing the main looper by 10 s,
		// so a row brought by the first or second poll is found; otherwise the AssertionError is
		// thrown.
		for (int poll = 0; poll < 3; poll++) {
			for (int i = 0; i < list.getChildCount(); i++) {
				if (shows(list.getChildAt(i), text)) {
					return list.getChildAt(i);
				}
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
			Host.settle(500);
		}
		throw new AssertionError("no row shows " + text);
	}

	static boolean shows(View v, String text) {
		// A hidden view hides its whole subtree, so nothing inside it counts as shown.
		if (v.getVisibility() != View.VISIBLE) {
			return false;
		}
		// The view's own text and every child's result are ORed together; the loop condition ends
		// at once for views that are not groups.
		boolean found = v instanceof TextView && ((TextView) v).getText().toString().contains(text);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			found |= shows(((ViewGroup) v).getChildAt(i), text);
		}
		return found;
	}

	static String text(View v, String id) {
		return ((TextView) v.findViewById(id(id))).getText().toString();
	}

	static String text(android.app.Activity a, String id) {
		return text(a.getWindow().getDecorView(), id);
	}

	@Test
	public void aFollowedUsersPostAppearsAndIsLikedAndUnliked() throws Exception {
		MainMenu menu = SocialUsers.startSignedUp("Mia" + n);
		String olaf = SocialUsers.other("Olaf" + n);
		// This user is made to follow the other user on the server, so the other's posts reach
		// this user's feed.
		OtherClient.call("favoriteAdd", "userId", SocialUsers.me().userId, "otherUserId", olaf);
		OtherClient.call("sendFeed2", "userId", olaf, "message", "Great pick " + n);
		open(menu);
		View post = row("Great pick " + n);
		assertEquals("Olaf" + n + " Great pick " + n, text(post, "valvobexFeedItemPostText"));
		assertEquals("0", text(post, "valvobexFeedItemPostLikeNumber"));

		post.findViewById(id("valvobexFeedItemPostLike")).performClick();
		Host.settle(1000);
		assertEquals("1", text(post, "valvobexFeedItemPostLikeNumber"));
		// The like is checked on the server too: the poster's newest message must report numLikes
		// 1, and 0 after the second click.
		JSONObject sent = OtherClient.call("getOtherFeed2", "userId", olaf, "otherUserId", olaf).getJSONArray("messages").getJSONObject(0);
		assertEquals(1, sent.getInt("numLikes"));

		post.findViewById(id("valvobexFeedItemPostLike")).performClick();
		Host.settle(1000);
		assertEquals("0", text(post, "valvobexFeedItemPostLikeNumber"));
		sent = OtherClient.call("getOtherFeed2", "userId", olaf, "otherUserId", olaf).getJSONArray("messages").getJSONObject(0);
		assertEquals(0, sent.getInt("numLikes"));

		// The app's own posts go to the same feed.
		Valvobex.sendFeed("My pick " + n, null, null, null, null, null);
		// The app's own post, sent with only a message and every other argument null, must appear
		// in the same feed under this user's name.
		assertEquals("Mia" + n + " My pick " + n, text(row("My pick " + n), "valvobexFeedItemPostText"));
	}

	@Test
	public void aFollowedUserFollowingSomeoneShowsAStartedFollowingItem() throws Exception {
		MainMenu menu = SocialUsers.startSignedUp("Mia" + n);
		String olaf = SocialUsers.other("Olaf" + n);
		String tom = SocialUsers.other("Tom" + n);
		OtherClient.call("favoriteAdd", "userId", SocialUsers.me().userId, "otherUserId", olaf);
		open(menu);
		// The follow happens after the feed is open, so row must bring the started-following item
		// through the update poll.
		OtherClient.call("favoriteAdd", "userId", olaf, "otherUserId", tom, "publish", "1");
		View item = row("started following");
		assertEquals("Olaf" + n + " started following Tom" + n, text(item, "valvobexFeedItemEventText"));
		assertEquals("Follow", text(item, "valvobexFollowText"));
	}

	@Test
	public void anotherUsersPostsOfOneSecondShowNewestFirst() throws Exception {
		MainMenu menu = SocialUsers.startSignedUp("Mia" + n);
		String olaf = SocialUsers.other("Olaf" + n);
		int pair = 0;
		JSONArray sent;
		// Pairs are sent until the server gives both posts the same time string, so the ordering
		// below cannot rest on distinct timestamps; pair tells which pair matched.
		do { // two posts in one second of the server's clock
			pair++;
			OtherClient.call("sendFeed2", "userId", olaf, "message", "First " + pair);
			OtherClient.call("sendFeed2", "userId", olaf, "message", "Second " + pair);
			sent = OtherClient.call("getOtherFeed2", "userId", olaf, "otherUserId", olaf).getJSONArray("messages");
		} while (!sent.getJSONObject(0).getString("time").equals(sent.getJSONObject(1).getString("time")));
		ValvobexProfileActivity profile = profile(menu, olaf);
		list = (ListView) profile.findViewById(id("valvobexList"));
		// indexOfChild works on the shown children: the newer post must sit above the older one on
		// the profile.
		assertTrue("newest first on the profile", list.indexOfChild(row("Second " + pair)) < list.indexOfChild(row("First " + pair)));

		openPosts(profile);
		Host.settle(500);
		// openPosts replaced list with the posts screen's list, so the same check now runs there.
		assertTrue("newest first in the posts", list.indexOfChild(row("Second " + pair)) < list.indexOfChild(row("First " + pair)));
	}

	@Test
	public void anotherUsersPostsChangeTheListOnlyWithItsUpdate() throws Exception {
		MainMenu menu = SocialUsers.startSignedUp("Mia" + n);
		String olaf = SocialUsers.other("Olaf" + n);
		OtherClient.call("sendFeed2", "userId", olaf, "message", "Great pick " + n);
		openPosts(profile(menu, olaf));
		// The answer arrives on its request's thread while the main thread runs nothing; then a
		// layout pass comes, as the window makes one at any time.
		Thread.sleep(1500);
		list.layout(0, 0, list.getWidth(), list.getHeight());
		Host.settle(500);
		// The post must be shown after the forced layout and the settle, with row still allowing
		// up to three polls.
		assertEquals("Olaf" + n + " Great pick " + n, text(row("Great pick " + n), "valvobexFeedItemPostText"));
	}

	@Test
	public void theSuggestionsHeaderFollowsAllSuggestedUsers() throws Exception {
		MainMenu menu = SocialUsers.startSignedUp("Mia" + n);
		SocialUsers.other("Olaf" + n);
		SocialUsers.other("Tom" + n);
		open(menu);
		SocialUsers.until("suggestions", () -> feed.findViewById(id("valvobexSuggest")).getVisibility() == View.VISIBLE);
		Set<String> suggested = new HashSet<>();
		// Users who are already followed are left out, so suggested holds only the users the
		// header offers. With two such users, for example, the button must read "Follow All 2
		// People".
		for (Object user : ValvobexSuggestionsController.instance.users) {
			if (!((ValvobexUser) user).isFavorite) {
				suggested.add(((ValvobexUser) user).userId);
			}
		}
		assertTrue(suggested.size() >= 2);
		assertEquals("Follow All " + suggested.size() + " People", text(feed, "valvobexFollowAll"));

		feed.findViewById(id("valvobexFollowAll")).performClick();
		Host.settle(1000);
		assertEquals(View.GONE, feed.findViewById(id("valvobexSuggest")).getVisibility());
		// Every suggested id must be among the users the server now lists as followed by this
		// user, so the set ends empty.
		JSONArray following = OtherClient.call("getOtherFavorites", "userId", SocialUsers.me().userId, "otherUserId", SocialUsers.me().userId,
				"direction", "1").getJSONArray("users");
		for (int i = 0; i < following.length(); i++) {
			suggested.remove(following.getJSONObject(i).getString("userId"));
		}
		assertEquals(Set.of(), suggested);
	}

	@Test
	public void anAnonymousUserSeesTheSignInBox() throws Exception {
		MainMenu menu = SocialUsers.start();
		open(menu);
		assertEquals(View.VISIBLE, feed.findViewById(id("valvobexUnsignedInternal")).getVisibility());
		assertEquals("Sign in to see what your friends do in Winning Sports Picks", text(feed, "valvobexMakeTheMost"));
		// For an anonymous user the suggestions view is absent from the layout, not just hidden.
		assertTrue(feed.findViewById(id("valvobexSuggest")) == null);
		feed.findViewById(id("valvobexSignUp")).performClick();
		assertEquals(ValvobexSignUpRootActivity.class.getName(), shadowOf(feed).getNextStartedActivity().getComponent().getClassName());
	}
}
