/*
 * Tests the chat rooms' list and a topic screen under Robolectric against the host's servers.
 * Before each test another user, signed up through OtherClient, creates a topic with a unique
 * title and posts one comment, so the list must show that topic with a comment count of 1.
 * openFromTheList drives the path a user takes: it opens the rooms, waits for the topic's row,
 * taps it, and builds the topic screen from the intent that was started. comment reads the rows
 * the topic screen shows, and comments reads the server's copy of the topic.
 */
package com.valvobex.features.chatroom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belriria.winningsportspicks.Host;
import com.belriria.winningsportspicks.MainMenu;
import com.valvobex.OtherClient;
import com.valvobex.Valvobex;
import com.valvobex.api.ValvobexTopic;
import com.valvobex.features.SocialUsers;
import com.valvobex.general.ValvobexResources;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ValvobexChatroomActivityTest {
	String bob, title;
	int topicId;

	/** Another user comments on a game, then this app starts and its user signs up. */
	@Before
	public void start() throws Exception {
		Host.start();
		// System.nanoTime makes the email and the title unique, so topics from other tests or runs
		// never match the title check in position.
		bob = OtherClient.signUp(1, "bob" + System.nanoTime() + "@example.com", "Bob", "");
		title = "Bulls vs Heat (" + System.nanoTime() + ")";
		topicId = OtherClient.call("getChatroomData", "userId", bob, "object", title, "objectType", "IMAGE", "title", title, "text", title).getInt("topicId");
		OtherClient.call("addComment", "userId", bob, "topicId", "" + topicId, "text", "Heat by ten");
	}

	static int id(String name) {
		return ValvobexResources.getResourceId(name);
	}

	/** The topic screen, opened from the chat rooms' list as the user taps the topic. */
	ValvobexTopicActivity openFromTheList(MainMenu menu) throws Exception {
		Valvobex.openChatRooms(menu);
		Intent i = shadowOf(menu).getNextStartedActivity();
		assertEquals(ValvobexChatroomActivity.class.getName(), i.getComponent().getClassName());
		ValvobexChatroomActivity rooms = Robolectric.buildActivity(ValvobexChatroomActivity.class, i).setup().get();
		ListView list = (ListView) rooms.findViewById(id("id/valvobexList"));
		// The list may fill only after an update, so the test waits up to 15 s for the topic
		// before it uses the topic's position.
		assertTrue(Host.settleUntil(() -> position(list) >= 0, 15000));
		int position = position(list);
		// Selecting scrolls the row into view. getChildAt counts only shown children, hence the
		// first visible position is subtracted: position 12 with first visible 9 is child 3.
		list.setSelection(position);
		Host.settle(200);
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		assertEquals(title, ((TextView) row.findViewById(id("id/valvobexText1"))).getText().toString());
		assertEquals("1", ((TextView) row.findViewById(id("id/valvobexCommentsNumber"))).getText().toString());
		list.performItemClick(row, position, 0);
		i = shadowOf(rooms).getNextStartedActivity();
		assertEquals(ValvobexTopicActivity.class.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(ValvobexTopicActivity.class, i).setup().get();
	}

	/** Where the topic is in the list (which an update may bring), or -1. */
	int position(ListView list) {
		for (int p = 0; p < list.getAdapter().getCount(); p++) {
			if (title.equals(((ValvobexTopic) list.getAdapter().getItem(p)).title)) {
				return p;
			}
		}
		return -1;
	}

	/** The comment row whose text ends so, or null. */
	static View comment(ValvobexTopicActivity topic, String text) {
		// Only rows currently laid out are searched, so a comment scrolled off screen reads as
		// null.
		for (int c = 0; c < topic.listView.getChildCount(); c++) {
			TextView post = (TextView) topic.listView.getChildAt(c).findViewById(id("id/valvobexFeedItemPostText"));
			// endsWith is used because the post text starts with the author's name, as in "Bob
			// Heat by ten".
			if (post != null && post.getText().toString().endsWith(text)) {
				return topic.listView.getChildAt(c);
			}
		}
		return null;
	}

	JSONArray comments() throws Exception {
		return OtherClient.call("getTopic", "userId", bob, "topicId", "" + topicId).getJSONObject("topic").getJSONArray("comments");
	}

	@Test
	public void aTopicFromTheListOpensWithItsComments() throws Exception {
		ValvobexTopicActivity topic = openFromTheList(SocialUsers.start());
		assertTrue(Host.settleUntil(() -> comment(topic, "Heat by ten") != null, 5000));
		assertEquals("Bob Heat by ten", ((TextView) comment(topic, "Heat by ten").findViewById(id("id/valvobexFeedItemPostText"))).getText().toString());
		assertEquals(title, ((TextView) topic.header.findViewById(id("id/valvobexText1"))).getText().toString());
	}

	@Test
	public void deletingMyCommentAsksFirstAndRemovesIt() throws Exception {
		ValvobexTopicActivity topic = openFromTheList(SocialUsers.startSignedUp("Ann" + System.nanoTime()));
		topic.editText.setText("Bulls cover");
		topic.findViewById(id("id/valvobexChatSend")).performClick();
		assertTrue(Host.settleUntil(() -> comment(topic, "Bulls cover") != null && comment(topic, "Heat by ten") != null, 15000));
		// The other user's comment shows no more button, so only this user's own comment offers
		// deletion.
		assertEquals(View.GONE, comment(topic, "Heat by ten").findViewById(id("id/valvobexMore")).getVisibility());

		comment(topic, "Bulls cover").findViewById(id("id/valvobexMore")).performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		assertNotNull(ask);
		// The question dialog alone deletes nothing: after half a second the server still holds
		// both comments.
		Host.settle(500);
		assertEquals(2, comments().length());
		ask.findViewById(id("id/valvobexYesNoYes")).performClick();
		// Once Yes is tapped, only this user's comment leaves the screen and the server, and the
		// other user's comment stays as the single one.
		assertTrue(Host.settleUntil(() -> comment(topic, "Bulls cover") == null, 5000));
		assertNotNull(comment(topic, "Heat by ten"));
		assertEquals(1, comments().length());
		assertEquals("Heat by ten", comments().getJSONObject(0).getString("text"));
	}
}
