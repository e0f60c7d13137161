/*
 * Drives the like and comment buttons of the NFL picks screen against the SDK server replacement,
 * with a second user signed up through OtherClient before each test and made unique with
 * System.nanoTime(). nfl() builds a fresh screen each time it is called, so reopening reads the
 * counts again from the server. Each test compares the count on the first button, in view-tree
 * order, with what the server reports after a click, another user's action or a request that
 * cannot reach the server.
 */
package com.valvobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belriria.winningsportspicks.Host;
import com.belriria.winningsportspicks.NFLFootball;
import com.valvobex.controller.ValvobexHelper;
import com.valvobex.features.SocialUsers;
import com.valvobex.features.chatroom.ValvobexTopicActivity;
import com.valvobex.general.ValvobexResources;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The like and comment buttons under each game of a picks screen fed by the odds-feed replacement. */
@RunWith(RobolectricTestRunner.class)
public class ValvobexLikeButtonTest {
	/**
	 * User id of the second user, used to read counts and to like as someone other than the app's
	 * own user.
	 */
	String bob;

	@Before
	public void start() throws Exception {
		Host.start();
		bob = OtherClient.signUp(1, "bob" + System.nanoTime() + "@example.com", "Bob", "");
	}

	/**
	 * Depth-first with the parent before its children, so get(0) of the result is the first
	 * matching view in layout order.
	 */
	static <T extends View> List<T> find(View v, Class<T> type, List<T> into) {
		if (type.isInstance(v)) {
			into.add(type.cast(v));
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			find(((ViewGroup) v).getChildAt(i), type, into);
		}
		return into;
	}

	/** The NFL screen, once its first game's buttons show their counts. */
	static Activity nfl() throws Exception {
		Activity nfl = Robolectric.buildActivity(NFLFootball.class).setup().get();
		// Ready means at least one comment button exists and no like or comment button is
		// disabled.
		assertTrue(Host.settleUntil(() -> !find(nfl.getWindow().getDecorView(), ValvobexCommentButton.class, new ArrayList<>()).isEmpty()
				&& find(nfl.getWindow().getDecorView(), View.class, new ArrayList<>()).stream()
						.noneMatch(v -> (v instanceof ValvobexLikeButton || v instanceof ValvobexCommentButton) && !v.isEnabled()), 8000));
		return nfl;
	}

	static <T extends View> T first(Activity a, Class<T> type) {
		return find(a.getWindow().getDecorView(), type, new ArrayList<>()).get(0);
	}

	static String count(View button) {
		// Both button kinds hold their number in a child with this id, so this serves likes and
		// comments alike.
		return ((TextView) button.findViewById(ValvobexResources.getResourceId("id/valvobexLikeNumber"))).getText().toString();
	}

	/**
	 * Asks the server over HTTP, as the second user, for the like count of an object.
	 */
	int likes(String object) throws Exception {
		return OtherClient.call("getLikes", "userId", bob, "object", object).getInt("numLikes");
	}

	@Test
	public void aLikeButtonShowsItsCountAndTogglesItWithAnotherUser() throws Exception {
		SocialUsers.start();
		Activity nfl = nfl();
		ValvobexLikeButton like = first(nfl, ValvobexLikeButton.class);
		int count = likes(like.objectId);
		assertEquals("" + count, count(like));

		like.performClick();
		// The click is asynchronous: the label must reach count + 1 within the wait, and only then
		// is the server checked.
		assertTrue(Host.settleUntil(() -> count(like).equals("" + (count + 1)), 5000));
		assertEquals(count + 1, likes(like.objectId));

		OtherClient.call("like", "userId", bob, "object", like.objectId, "objectType", "OTHER");
		// A new screen reads the count again, so the other user's like shows as count + 2 on the
		// same object id.
		ValvobexLikeButton again = first(nfl(), ValvobexLikeButton.class);
		assertEquals(like.objectId, again.objectId);
		assertEquals("" + (count + 2), count(again));
		// A second click by the same user removes its own like, leaving count + 1, which is the
		// other user's like.
		again.performClick();
		assertTrue(Host.settleUntil(() -> count(again).equals("" + (count + 1)), 5000));
		assertEquals(count + 1, likes(like.objectId));
	}

	@Test
	public void aLikeThatCannotReachTheServerLeavesTheButtonUsableWithItsCount() throws Exception {
		SocialUsers.start();
		ValvobexLikeButton like = first(nfl(), ValvobexLikeButton.class);
		String count = count(like);
		// the network goes down: nothing answers at the server's address
		ValvobexHelper.setServerAddress("http://127.0.0.1:1/server/api?command=");
		like.performClick();
		// Port 1 on loopback refuses the request, so the click can only end in failure; the button
		// must still become enabled again.
		assertTrue(Host.settleUntil(() -> like.isEnabled(), 10000));
		assertEquals(View.VISIBLE, like.findViewById(ValvobexResources.getResourceId("id/valvobexLikeNumber")).getVisibility());
		assertEquals(View.GONE, like.findViewById(ValvobexResources.getResourceId("id/valvobexLikeProgress")).getVisibility());
		// The label keeps the count it showed before the failed click.
		assertEquals(count, count(like));
	}

	@Test
	public void theCommentButtonOpensTheGameTopicWhereACommentRaisesItsCount() throws Exception {
		SocialUsers.startSignedUp("Ann" + System.nanoTime());
		Activity nfl = nfl();
		ValvobexCommentButton comments = first(nfl, ValvobexCommentButton.class);
		String count = count(comments);
		comments.performClick();
		// The click only records the intent; building the topic screen from it gives the screen
		// its extras.
		Intent open = shadowOf(nfl).getNextStartedActivity();
		assertEquals(ValvobexTopicActivity.class.getName(), open.getComponent().getClassName());
		Activity topic = Robolectric.buildActivity(ValvobexTopicActivity.class, open).setup().get();
		ListView list = (ListView) topic.findViewById(ValvobexResources.getResourceId("id/valvobexList"));
		assertTrue(Host.settleUntil(() -> list.getHeaderViewsCount() == 1, 5000));
		String title = OtherClient.call("getTopic", "userId", bob, "topicId", "" + comments.topicId).getJSONObject("topic").getString("title");
		// The title has the shape "X vs Y (dddd-dd-dd)", and the list header must show it
		// verbatim.
		assertTrue(title, title.matches(".+ vs .+ \\(\\d{4}-\\d\\d-\\d\\d\\)"));
		assertEquals(title, ((TextView) list.findViewById(ValvobexResources.getResourceId("id/valvobexText1"))).getText().toString());

		String text = "Patriots cover " + System.nanoTime();
		((TextView) topic.findViewById(ValvobexResources.getResourceId("id/valvobexChatEditText"))).setText(text);
		topic.findViewById(ValvobexResources.getResourceId("id/valvobexChatSend")).performClick();
		// Both the adapter and the laid-out children must hold more than the header, and the last
		// child's post text must end with the unique text just sent.
		assertTrue(Host.settleUntil(() -> list.getAdapter().getCount() > 1 && list.getChildCount() > 1
				&& ((TextView) list.getChildAt(list.getChildCount() - 1).findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemPostText")))
						.getText().toString().endsWith(text), 15000));

		ValvobexCommentButton again = first(nfl(), ValvobexCommentButton.class);
		assertEquals(comments.topicId, again.topicId);
		// A reopened NFL screen shows the same topic with its comment count raised by one.
		assertEquals("" + (Integer.parseInt(count) + 1), count(again));
	}
}
