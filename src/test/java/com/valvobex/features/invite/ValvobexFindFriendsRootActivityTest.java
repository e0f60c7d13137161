/*
 * Robolectric tests of the find-friends and invite screens, driven the way a user reaches them: a
 * Facebook sign-in from the sidebar, then the root screen from openRoot, then a child screen
 * started by clicking one of its rows with open. Screens load asynchronously, so each check polls
 * with Host.settleUntil for up to 8000 ms. Lists are read through their adapters, with rowOf
 * locating a user's row. Server state is read outside the app through OtherClient, and follows
 * uses it to confirm a follow. Setup marks the terms as agreed and installs the FacebookAccounts
 * data, and teardown restores it after every test.
 */
package com.valvobex.features.invite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belriria.winningsportspicks.Host;
import com.belriria.winningsportspicks.MainMenu;
import com.valvobex.OtherClient;
import com.valvobex.Valvobex;
import com.valvobex.api.ValvobexUser;
import com.valvobex.facebook.FacebookAccounts;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ValvobexFindFriendsRootActivityTest {
	/**
	 * Handle returned by FacebookAccounts.use() in setup; the first test reads its appFriend to
	 * sign up a user who matches a Facebook friend of the signed-in account.
	 */
	FacebookAccounts facebook;

	@Before
	public void host() throws Exception {
		Host.start();
		// commit() writes the termsAgreedTo flag synchronously, so it is stored before any
		// activity is built.
		RuntimeEnvironment.getApplication().getSharedPreferences("MyPreferencesFile", 0).edit().putBoolean("termsAgreedTo", true).commit();
		facebook = FacebookAccounts.use();
	}

	@After
	public void restore() throws Exception {
		// Undoes FacebookAccounts.use() so one test's account data does not carry into the next.
		FacebookAccounts.restore();
	}

	/** Signed in with Facebook; find & invite friends opened as the app opens it. */
	static ValvobexFindFriendsRootActivity openRoot() throws Exception {
		MainMenu menu = FacebookAccounts.signInFromTheSidebar();
		Valvobex.openFindFriends(menu);
		// openFindFriends starts an intent from the menu; it is taken from the menu's shadow and
		// built with setup(), which runs the activity through create, start and resume.
		return Robolectric.buildActivity(ValvobexFindFriendsRootActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
	}

	/** Clicks the row (its item area takes the clicks), and starts the screen it opened. */
	static <T extends Activity> T open(Activity from, String row, Class<T> screen) {
		from.findViewById(ValvobexResources.getResourceId("id/" + row)).findViewById(ValvobexResources.getResourceId("id/valvobexListItemLayout"))
				.performClick();
		// Rows start their screens for a result, so this queue is read rather than
		// getNextStartedActivity; reading consumes the intent, which lets the same root be clicked
		// again later for a second screen.
		Intent started = shadowOf(from).getNextStartedActivityForResult().intent;
		assertEquals(screen.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(screen, started).setup().get();
	}

	static ListAdapter list(Activity a) {
		return ((ListView) a.findViewById(ValvobexResources.getResourceId("id/valvobexList"))).getAdapter();
	}

	static String text(View row, String id) {
		return ((TextView) row.findViewById(ValvobexResources.getResourceId("id/" + id))).getText().toString();
	}

	/** The row of the user in a list of users, or null. */
	static View rowOf(Activity a, String userId) {
		ListAdapter adapter = list(a);
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			// Depending on the list, items are ValvobexUser objects or FindFriendsItem wrappers,
			// and a wrapper's user may be null, which the check below skips.
			ValvobexUser user = item instanceof ValvobexUser ? (ValvobexUser) item : ((ValvobexFindFriendsAdapter.FindFriendsItem) item).user;
			if (user != null && userId.equals(user.userId)) {
				// Inflates a fresh row with no convertView, so its text reflects the adapter's
				// data at the moment of the call.
				return adapter.getView(i, null, (ListView) a.findViewById(ValvobexResources.getResourceId("id/valvobexList")));
			}
		}
		// Also returned while the list is still empty, which is why callers poll until the result
		// is non-null.
		return null;
	}

	static List<String> following(String userId) throws Exception {
		// Asks the server for userId's favorites with direction "1", using the same id for both
		// user fields; follows treats the collected ids as the users that userId follows.
		JSONArray users = OtherClient.call("getOtherFavorites", "userId", userId, "otherUserId", userId, "direction", "1").getJSONArray("users");
		List<String> ids = new ArrayList<>();
		for (int i = 0; i < users.length(); i++) {
			ids.add(users.getJSONObject(i).getString("userId"));
		}
		return ids;
	}

	static boolean follows(String me, String other) {
		try {
			return following(me).contains(other);
		} catch (Exception e) {
			// Wrapped as unchecked so follows can be called inside the conditions passed to
			// Host.settleUntil.
			throw new RuntimeException(e);
		}
	}

	@Test
	public void aFacebookFriendWhoUsesTheAppShowsInFindFriendsAndFollowAllFollowsThem() throws Exception {
		// Marcus signs up under the Facebook friend's identifier, so the signed-in user's friend
		// list can match him to an app user.
		String marcus = OtherClient.signUp(2, "" + facebook.appFriend, "Marcus", "Hill");
		ValvobexFindFriendsActivity findFriends = open(openRoot(), "valvobexFindFriends", ValvobexFindFriendsActivity.class);
		String me = ValvobexPreferences.instance.userInfo.userId;
		assertTrue(Host.settleUntil(() -> rowOf(findFriends, marcus) != null, 8000));
		// First and last name are shown as the first name plus an initial: "Marcus" and "Hill"
		// become "Marcus H.".
		assertEquals("Marcus H.", text(rowOf(findFriends, marcus), "valvobexUserItemUserName"));

		// Position 0 is the Facebook section header; its button carries the follow-all label, and
		// clicking it must end with Marcus among the user's follows on the server.
		View facebookHeader = list(findFriends).getView(0, null, null);
		assertEquals(findFriends.getString(ValvobexResources.getResourceId("string/valvobex_text_follow_all_button")),
				text(facebookHeader, "valvobexUserSectionSectionButton"));
		facebookHeader.findViewById(ValvobexResources.getResourceId("id/valvobexUserSectionSectionButton")).performClick();
		assertTrue(Host.settleUntil(() -> follows(me, marcus), 8000));
	}

	@Test
	public void inviteListsMyFacebookFriends() throws Exception {
		ValvobexInviteActivity invite = open(openRoot(), "valvobexFacebook", ValvobexInviteActivity.class);
		// Unlike find friends, the invite list shows full names, in the order Marcus Hill, Priya
		// Shah.
		assertTrue(Host.settleUntil(() -> list(invite).getCount() == 2, 8000));
		assertEquals("Marcus Hill", text(list(invite).getView(0, null, null), "valvobexListItemText1"));
		assertEquals("Priya Shah", text(list(invite).getView(1, null, null), "valvobexListItemText1"));
	}

	@Test
	public void inviteEndsLoadingWithAnEmptyListWhenIHaveNoFacebookFriends() throws Exception {
		// The root opens, and the sign-in happens, before the accounts file is edited, so only the
		// later friends load sees the emptied list.
		ValvobexFindFriendsRootActivity root = openRoot();
		// my friends unfriend me on Facebook
		Path accounts = Paths.get(System.getProperty("facebook.accounts"));
		JSONObject data = new JSONObject(new String(Files.readAllBytes(accounts), StandardCharsets.UTF_8));
		data.getJSONArray("accounts").getJSONObject(0).put("friends", new JSONArray());
		Files.write(accounts, data.toString().getBytes(StandardCharsets.UTF_8));
		ValvobexInviteActivity invite = open(root, "valvobexFacebook", ValvobexInviteActivity.class);
		// A count of 0 would also hold before loading starts, so the progress view must reach GONE
		// first, showing that loading finished with nothing.
		assertTrue(Host.settleUntil(() -> invite.findViewById(ValvobexResources.getResourceId("id/valvobexProgress")).getVisibility() == View.GONE, 8000));
		assertEquals(0, list(invite).getCount());
	}

	@Test
	public void suggestionsListUsersIDoNotFollow() throws Exception {
		// The nanoTime suffix keeps the e-mail addresses unique on the shared server.
		long n = System.nanoTime();
		String sunny = OtherClient.signUp(1, "sunny" + n + "@example.com", "Sunny", "Vale");
		String fred = OtherClient.signUp(1, "fred" + n + "@example.com", "Fred", "Ash");
		// Sunny and Fred follow each other before the signed-in user opens suggestions; the test
		// then expects both to be suggested.
		OtherClient.call("favoriteAdd", "userId", fred, "otherUserId", sunny);
		OtherClient.call("favoriteAdd", "userId", sunny, "otherUserId", fred);
		ValvobexFindFriendsRootActivity root = openRoot();
		String me = ValvobexPreferences.instance.userInfo.userId;
		ValvobexSuggestionsActivity suggestions = open(root, "valvobexSuggestions", ValvobexSuggestionsActivity.class);
		assertTrue(Host.settleUntil(() -> rowOf(suggestions, sunny) != null && rowOf(suggestions, fred) != null, 8000));
		rowOf(suggestions, fred).findViewById(ValvobexResources.getResourceId("id/valvobexListItemFollow")).performClick();
		assertTrue(Host.settleUntil(() -> follows(me, fred), 8000));

		// A second suggestions screen from the same root loads afresh; Sunny is awaited first, so
		// Fred's absence is checked against a loaded list rather than an empty one.
		ValvobexSuggestionsActivity again = open(root, "valvobexSuggestions", ValvobexSuggestionsActivity.class);
		assertTrue(Host.settleUntil(() -> rowOf(again, sunny) != null, 8000));
		assertEquals(null, rowOf(again, fred));
	}
}
