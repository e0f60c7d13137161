/*
 * Tests the inbox, chat, compose and system-message screens under Robolectric, with this device's
 * user signed up by email and other users made through OtherClient. Before each test the app waits
 * for the inbox controller's first data, then keeps the user's id in me. next builds whatever
 * screen an activity started after checking its class, and rowText reads one view of a shown row
 * from the inbox or a chat list. inboxWith opens the inbox and pulls to refresh until the wanted
 * message heads it. chatOf and tellAnn call the server directly to seed and check messages.
 */
package com.valvobex.features.inbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belriria.winningsportspicks.Host;
import com.belriria.winningsportspicks.MainMenu;
import com.valvobex.OtherClient;
import com.valvobex.Valvobex;
import com.valvobex.api.ValvobexUser;
import com.valvobex.controller.ValvobexFriendsController;
import com.valvobex.controller.ValvobexInboxController;
import com.valvobex.features.SocialUsers;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.pulltorefresh.PullToRefreshListView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ValvobexInboxActivityTest {
	MainMenu menu;
	String me;

	/** The app starts on a new device, and its user signs up by email as the sign-up screen does. */
	@Before
	public void start() throws Exception {
		Host.start();
		menu = SocialUsers.startSignedUp("Ann" + System.nanoTime());
		// The result of settleUntil is not asserted here; the wait only gives the first inbox load
		// time to finish.
		Host.settleUntil(() -> ValvobexInboxController.instance.getGotData(), 5000);
		me = ValvobexPreferences.instance.userInfo.userId;
	}

	static int id(String name) {
		return ValvobexResources.getResourceId(name);
	}

	static <T extends Activity> ActivityController<T> next(Activity from, Class<T> type) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(type, i).setup();
	}

	static ListView list(Activity inbox) {
		// The inbox list sits inside a pull-to-refresh wrapper, and its rows live in the wrapper's
		// refreshable view.
		return ((PullToRefreshListView) inbox.findViewById(id("id/valvobexList"))).getRefreshableView();
	}

	/** The user pulls the list down past its header and lets go. */
	static void pull(View view) {
		long t = SystemClock.uptimeMillis();
		// The gesture goes down at y 10, moves to 300 and then 1000, and lifts at 1000, all at x
		// 100 and one timestamp; the long drag takes the list past its header before release.
		int[][] moves = { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 300 }, { MotionEvent.ACTION_MOVE, 1000 },
				{ MotionEvent.ACTION_UP, 1000 } };
		for (int[] m : moves) {
			MotionEvent e = MotionEvent.obtain(t, t, m[0], 100, m[1], 0);
			view.dispatchTouchEvent(e);
			e.recycle();
		}
	}

	/** The inbox, opened as the app opens it and pulled to refresh (again while a poll was already under way) until a chat with this text shows. */
	ActivityController<ValvobexInboxActivity> inboxWith(String text) throws Exception {
		Valvobex.openInbox(menu);
		ActivityController<ValvobexInboxActivity> inbox = next(menu, ValvobexInboxActivity.class);
		// The loop makes at most five pulls, each waiting up to 2 s, and none once the first row
		// already shows the text; the assert after it fails if the text never arrives.
		for (int i = 0; i < 5 && !text.equals(rowText(inbox.get(), 0, "id/valvobexText2")); i++) {
			pull(inbox.get().findViewById(id("id/valvobexList")));
			Host.settleUntil(() -> text.equals(rowText(inbox.get(), 0, "id/valvobexText2")), 2000);
		}
		assertEquals(text, rowText(inbox.get(), 0, "id/valvobexText2"));
		return inbox;
	}

	static String rowText(Activity activity, int row, String view) {
		// Any activity other than the inbox is read through its chat list.
		ListView list = activity instanceof ValvobexInboxActivity ? list(activity) : (ListView) activity.findViewById(id("id/valvobexChatList"));
		// Row numbers skip the header views, so row 0 is the first row after them; a row not yet
		// laid out reads as null.
		int header = list.getHeaderViewsCount();
		if (list.getChildCount() <= row + header) {
			return null;
		}
		View v = list.getChildAt(row + header).findViewById(id(view));
		// A view that is not visible also reads as null, which is how a cleared badge is checked.
		return v.getVisibility() == View.VISIBLE ? ((TextView) v).getText().toString() : null;
	}

	static String signUp(String name) throws Exception {
		return OtherClient.signUp(1, name + System.nanoTime() + "@example.com", name, "");
	}

	/** The messages between the two users, newest first, as the first one's client gets them. */
	static JSONArray chatOf(String who, String with) throws Exception {
		return OtherClient.call("getChat", "userId", who, "otherUserId", with, "offset", "0").getJSONObject("chat").getJSONArray("messages");
	}

	void tellAnn(String from, String text) throws Exception {
		// The message goes from the given sender to this user under this app's id, so it lands in
		// this user's inbox.
		OtherClient.call("sendMessage", "senderAppId", ValvobexPreferences.appId, "senderUserId", from, "userId", me, "message", text);
	}

	static void type(Activity chat, String text) {
		((EditText) chat.findViewById(id("id/valvobexChatEditText"))).setText(text);
		chat.findViewById(id("id/valvobexChatSend")).performClick();
	}

	@Test
	public void aMessageReachesTheInboxWithABadgeAndTheChatAnswersIt() throws Exception {
		String bob = signUp("Bob");
		tellAnn(bob, "Hello Ann");
		ActivityController<ValvobexInboxActivity> inboxC = inboxWith("Hello Ann");
		ValvobexInboxActivity inbox = inboxC.get();
		assertEquals("Bob", rowText(inbox, 0, "id/valvobexText1"));
		assertEquals("1", rowText(inbox, 0, "id/valvobexBadge"));
		assertEquals(1, ValvobexInboxController.instance.getNewChatsNumber());

		ListView list = list(inbox);
		// Child 1 is clicked because child 0 is the list's header, which matches row 0 of rowText.
		list.performItemClick(list.getChildAt(1), 1, 0);
		// The inbox is paused as it would be behind the chat, and resumed later to check the
		// badge.
		inboxC.pause();
		ActivityController<ValvobexChatActivity> chatC = next(inbox, ValvobexChatActivity.class);
		ValvobexChatActivity chat = chatC.get();
		assertTrue(Host.settleUntil(() -> "Hello Ann".equals(rowText(chat, 0, "id/valvobexChatItemMessage1")), 5000));
		type(chat, "Hi Bob");
		// The reply shows in row 1, below the received message, in the second message view.
		assertTrue(Host.settleUntil(() -> "Hi Bob".equals(rowText(chat, 1, "id/valvobexChatItemMessage2")), 5000));
		JSONObject answer = chatOf(bob, me).getJSONObject(0);
		assertEquals("Hi Bob", answer.getString("message"));
		assertEquals(me, answer.getJSONObject("sender").getString("userId"));

		// Closing the chat and resuming the inbox must clear the badge, and the new-chat count
		// must drop to 0.
		chatC.pause().stop().destroy();
		inboxC.resume();
		assertEquals(null, rowText(inbox, 0, "id/valvobexBadge"));
		inboxC.pause();
		assertEquals(0, ValvobexInboxController.instance.getNewChatsNumber());
	}

	@Test
	public void theComposeScreenFindsAFriendByNameAndOpensTheChat() throws Exception {
		String bobbie = signUp("Bobbie");
		for (String friend : new String[] { bobbie, signUp("Carl") }) {
			// Each new user adds this user as a favorite without publishing, so both users become
			// followers of this user.
			OtherClient.call("favoriteAdd", "userId", friend, "otherUserId", me, "publish", "0");
		}
		Valvobex.openInbox(menu);
		ValvobexInboxActivity inbox = next(menu, ValvobexInboxActivity.class).get();
		inbox.findViewById(id("id/valvobexTitleRightButton")).performClick();
		ValvobexSendToActivity compose = next(inbox, ValvobexSendToActivity.class).get();
		// The compose screen searches the friends controller's followers, so the test waits until
		// bobbie is among them.
		assertTrue(Host.settleUntil(() -> ((List<ValvobexUser>) ValvobexFriendsController.instance.followers).stream().anyMatch(u -> u.userId.equals(bobbie)), 5000));

		// "bobb" matches Bobbie but not Carl, which leaves one row.
		compose.searchEdit.setText("bobb");
		Host.settle(200);
		ListView list = (ListView) compose.findViewById(id("id/valvobexSendToList"));
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Bobbie", ((TextView) list.getChildAt(0).findViewById(id("id/valvobexUserItemUserName"))).getText().toString());
		list.performItemClick(list.getChildAt(0), 0, 0);
		ValvobexChatActivity chat = next(compose, ValvobexChatActivity.class).get();
		assertEquals("Bobbie", ((TextView) chat.findViewById(id("id/valvobexTitleText"))).getText().toString());
	}

	@Test
	public void aSystemMessageOpensInItsOwnScreenAndItsReplyGoesToTheOwner() throws Exception {
		// A message from _OWNER with a messageName opens as a system message, and the inbox shows
		// that name, News, in the sender's place.
		OtherClient.call("sendMessage", "senderAppId", ValvobexPreferences.appId, "senderUserId", "_OWNER", "userId", me, "message", "Picks are in",
				"messageName", "News");
		ActivityController<ValvobexInboxActivity> inbox = inboxWith("Picks are in");
		assertEquals("News", rowText(inbox.get(), 0, "id/valvobexText1"));
		ListView list = list(inbox.get());
		list.performItemClick(list.getChildAt(1), 1, 0);
		ValvobexSystemMessageActivity system = next(inbox.get(), ValvobexSystemMessageActivity.class).get();
		assertEquals("News", ((TextView) system.findViewById(id("id/valvobexTitleText"))).getText().toString());
		assertEquals("Picks are in", ((TextView) system.findViewById(id("id/valvobexSystemMessage"))).getText().toString());

		system.findViewById(id("id/valvobexTitleRightButton")).performClick();
		ValvobexChatActivity chat = next(system, ValvobexChatActivity.class).get();
		// The chat opened from the system message must be marked isSystem, and the reply is then
		// read from the owner's chat with this user.
		assertTrue(Host.settleUntil(() -> chat.isSystem, 5000));
		type(chat, "Thanks");
		// The test waits for an alert dialog after sending before it reads the owner's chat.
		assertTrue(Host.settleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
		JSONObject reply = chatOf("_OWNER", me).getJSONObject(0);
		assertEquals("Thanks", reply.getString("message"));
		assertEquals(me, reply.getJSONObject("sender").getString("userId"));
	}

	@Test
	public void anEmptyMessageIsNotSent() throws Exception {
		String bob = signUp("Bob");
		tellAnn(bob, "Hello Ann");
		ActivityController<ValvobexInboxActivity> inbox = inboxWith("Hello Ann");
		ListView list = list(inbox.get());
		list.performItemClick(list.getChildAt(1), 1, 0);
		ValvobexChatActivity chat = next(inbox.get(), ValvobexChatActivity.class).get();
		// The chat is waited for until chat.chat is loaded, so the empty send happens on a ready
		// screen.
		assertTrue(Host.settleUntil(() -> chat.chat != null, 5000));
		type(chat, "");
		Host.settle(1000);
		// The server still holds only the one received message, and the adapter still has one row.
		assertEquals(1, chatOf(bob, me).length());
		assertEquals(1, chat.adapter.getCount());
	}
}
