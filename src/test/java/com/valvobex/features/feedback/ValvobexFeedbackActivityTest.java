/*
 * Tests the feedback screens under Robolectric: the root screen reached through
 * Valvobex.openFeedback, its talk-to-us form, and the rate-us link to the store. Each test
 * launches the menu and clears the intents it started, so openRoot reads only the intent that
 * openFeedback starts. A sent form is checked on the server by ownerInbox, which fetches the
 * owner's chat with this user, newest first.
 */
package com.valvobex.features.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.belriria.winningsportspicks.Host;
import com.belriria.winningsportspicks.MainMenu;
import com.valvobex.Valvobex;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;

import java.io.InputStream;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ValvobexFeedbackActivityTest {
	MainMenu menu;

	@Before
	public void start() throws Exception {
		menu = Host.launch();
		// After clearing, getNextStartedActivity returns only intents started after the launch.
		shadowOf(menu).clearNextStartedActivities();
	}

	static int id(String name) {
		return ValvobexResources.getResourceId(name);
	}

	/** The feedback screen, reached as a user does: Valvobex.openFeedback. */
	ValvobexFeedbackRootActivity openRoot() throws Exception {
		Valvobex.openFeedback(menu);
		Host.settle(200);
		Intent intent = shadowOf(menu).getNextStartedActivity();
		assertEquals(ValvobexFeedbackRootActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(ValvobexFeedbackRootActivity.class, intent).setup().get();
	}

	/** The feedback form: the feedback screen's "talk to us". */
	ValvobexFeedbackActivity openForm() throws Exception {
		ValvobexFeedbackRootActivity root = openRoot();
		root.findViewById(id("id/valvobexFeedbackRootTalkToUs")).findViewById(id("id/valvobexListItemLayout")).performClick();
		Intent intent = shadowOf(root).getNextStartedActivity();
		assertEquals(ValvobexFeedbackActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(ValvobexFeedbackActivity.class, intent).setup().get();
	}

	/** What the app's owner has received from this device's user, newest first. */
	static JSONArray ownerInbox() throws Exception {
		// The request asks for the chat as the _OWNER user sees it and goes with Proxy.NO_PROXY
		// straight to the host's server address.
		URL url = new URL(Host.servers.serverAddress() + "getChat&appId=" + ValvobexPreferences.appId + "&userId=_OWNER&otherUserId="
				+ ValvobexPreferences.instance.userInfo.userId);
		try (InputStream in = url.openConnection(Proxy.NO_PROXY).getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("chat").getJSONArray("messages");
		}
	}

	@Test
	public void feedbackWithFiveStarsReachesTheOwnerAndOffersRateUs() throws Exception {
		ValvobexFeedbackActivity form = openForm();
		String text = "Great picks " + System.nanoTime();
		((EditText) form.findViewById(id("id/valvobexFeedbackEditText"))).setText(text);
		form.findViewById(id("id/valvobexRateUsStar5")).performClick();
		form.findViewById(id("id/valvobexDone")).performClick();
		Host.settle(1500);

		// Index 0 is the newest message, the one just sent; its message type and five-star rating
		// travel with it.
		JSONObject sent = ownerInbox().getJSONObject(0);
		assertEquals(text, sent.getString("message"));
		assertEquals(4, sent.getInt("messageType"));
		assertEquals(5, sent.getInt("rating"));

		// The thanks dialog for five stars shows the five-star message and offers rate-us, which
		// starts a view intent for the store page of this app's package.
		Dialog thanks = ShadowDialog.getLatestDialog();
		assertNotNull(thanks);
		assertEquals(form.getString(id("string/valvobex_text_post_feedback_popup_message_5stars")),
				((TextView) thanks.findViewById(id("id/valvobexMessage"))).getText().toString());
		thanks.findViewById(id("id/valvobexRateUsButton")).performClick();
		Intent store = shadowOf(form).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=" + form.getPackageName(), store.getData().toString());
	}

	@Test
	public void rateUsWithoutAStoreAppShowsAnErrorAndKeepsTheScreen() throws Exception {
		// No app on this device opens the store's page.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ValvobexFeedbackRootActivity root = openRoot();
		root.findViewById(id("id/valvobexFeedbackRootRateUs")).findViewById(id("id/valvobexListItemLayout")).performClick();
		// With no app to handle the store page, the root screen's rate-us shows one internal-error
		// toast and the screen stays.
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(root.getString(id("string/valvobex_text_internal_error")), ShadowToast.getTextOfLatestToast());

		ValvobexFeedbackActivity form = openForm();
		((EditText) form.findViewById(id("id/valvobexFeedbackEditText"))).setText("Good picks " + System.nanoTime());
		form.findViewById(id("id/valvobexRateUsStar5")).performClick();
		form.findViewById(id("id/valvobexDone")).performClick();
		Host.settle(1500);
		Dialog thanks = ShadowDialog.getLatestDialog();
		thanks.findViewById(id("id/valvobexRateUsButton")).performClick();
		// Rate-us in the dialog meets the same missing handler: a second toast, the dialog still
		// showing and the form not finishing.
		assertEquals(2, ShadowToast.shownToastCount());
		assertTrue(thanks.isShowing());
		assertFalse(form.isFinishing());
	}

	@Test
	public void emptyFeedbackIsNotSent() throws Exception {
		// The inbox size is read first, since earlier tests may already have sent messages to the
		// owner.
		int before = ownerInbox().length();
		ValvobexFeedbackActivity form = openForm();
		// Whatever dialog is latest when the form opens must still be latest after Done, so empty
		// text brings no thanks dialog.
		Dialog shown = ShadowDialog.getLatestDialog();
		form.findViewById(id("id/valvobexDone")).performClick();
		Host.settle(1000);
		assertEquals(before, ownerInbox().length());
		assertSame(shown, ShadowDialog.getLatestDialog());
		assertFalse(form.isFinishing());
	}
}
