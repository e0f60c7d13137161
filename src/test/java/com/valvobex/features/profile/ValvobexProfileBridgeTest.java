/*
 * Tests the profile bridge end to end under Robolectric by clicking real views and passing each
 * recorded activity start and result along by hand. twitterThroughTheBridge chains the calling
 * screen, the bridge and the Twitter sign-in screen. twitterSignUp puts a fresh install and the
 * sign-up screen in front of that chain. Server-side effects are read through OtherClient, and
 * device-side ones through ValvobexPreferences.instance. The setup and teardown methods set and
 * then clear the Twitter credentials and the FacebookAccounts replacement, so every test starts
 * from the same global state.
 */
package com.valvobex.features.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.belriria.winningsportspicks.Host;
import com.belriria.winningsportspicks.MainMenu;
import com.valvobex.OtherClient;
import com.valvobex.Valvobex;
import com.valvobex.facebook.FacebookAccounts;
import com.valvobex.features.SocialUsers;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.twitter.ValvobexTwitterActivity;

import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ValvobexProfileBridgeTest {
	/**
	 * Handle from FacebookAccounts.use() in host(). Tests compare its me value with the facebookId
	 * the server stores.
	 */
	FacebookAccounts facebook;

	@Before
	public void host() throws Exception {
		Host.start();
		// Stores the terms flag in the app's preferences file before any activity is built, so
		// every screen built later reads it as set.
		RuntimeEnvironment.getApplication().getSharedPreferences("MyPreferencesFile", 0).edit().putBoolean("termsAgreedTo", true).commit();
		facebook = FacebookAccounts.use();
		// The app's Twitter keys, as an app passes them; Twitter's stand-in takes any.
		Valvobex.setTwitterCredentials("stand-in-key", "stand-in-secret");
	}

	@After
	public void restore() throws Exception {
		// Undoes the use() call from host(), so the Facebook replacement does not leak into the
		// next test.
		FacebookAccounts.restore();
		// Back to the app's own settings, which have no Twitter keys.
		Valvobex.setTwitterCredentials("", "");
	}

	static View view(Activity a, String id) {
		// Searches the whole decor view, so views in any part of the window are found. The id is
		// resolved by name through ValvobexResources.
		return a.getWindow().getDecorView().findViewById(ValvobexResources.getResourceId("id/" + id));
	}

	/**
	 * Clicks the button that starts the bridge for Twitter, and plays the Twitter screen: the user
	 * signs in on Twitter's page as screenName, and the page's redirect to the callback goes to the
	 * screen's WebViewClient, as a WebView does (the host's part). The results go back as the system
	 * hands them.
	 */
	static void twitterThroughTheBridge(Activity from, String button, String screenName) throws Exception {
		view(from, button).performClick();
		// The click only records a start-for-result. The bridge is built by hand from that
		// recorded intent, and the Twitter screen it starts is built the same way.
		ShadowActivity.IntentForResult toBridge = shadowOf(from).getNextStartedActivityForResult();
		ActivityController<ValvobexProfileBridge> bridge = Robolectric.buildActivity(ValvobexProfileBridge.class, toBridge.intent).setup();
		ShadowActivity.IntentForResult toTwitter = shadowOf(bridge.get()).getNextStartedActivityForResult();
		ActivityController<ValvobexTwitterActivity> twitter = Robolectric.buildActivity(ValvobexTwitterActivity.class, toTwitter.intent).setup();
		WebView page = (WebView) view(twitter.get(), "valvobexTwitterWebView");
		assertTrue(Host.settleUntil(() -> shadowOf(page).getLastLoadedUrl() != null, 8000));
		// Fetches the sign-in page directly with the screen name appended; the "&" assumes the
		// loaded URL already has a query. Redirects are not followed, so the 302's Location
		// header, the callback, can be handed to the WebViewClient the way a WebView would hand
		// it.
		HttpURLConnection c = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl() + "&screen_name=" + screenName).openConnection(Proxy.NO_PROXY);
		c.setInstanceFollowRedirects(false);
		assertEquals(302, c.getResponseCode());
		// A true return means the client handled the callback itself instead of letting the page
		// load it.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, c.getHeaderField("Location")));
		assertTrue(Host.settleUntil(() -> twitter.get().isFinishing(), 8000));
		// Results travel upward in order: Twitter's result code goes to the bridge with no data,
		// then the bridge's code and data go to the caller. If either step is skipped, the caller
		// never learns the outcome.
		shadowOf(bridge.get()).receiveResult(toTwitter.intent, shadowOf(twitter.get()).getResultCode(), null);
		assertTrue(Host.settleUntil(() -> bridge.get().isFinishing(), 8000));
		shadowOf(from).receiveResult(toBridge.intent, shadowOf(bridge.get()).getResultCode(), shadowOf(bridge.get()).getResultIntent());
	}

	/** A new install; the sidebar's sign-up button opens the sign-up screen, whose Twitter button is used. */
	static ValvobexSignUpRootActivity twitterSignUp(String screenName) throws Exception {
		Host.newInstall();
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		// The sign-up button is clicked only after the new install has a user id, because the
		// install's user is created asynchronously.
		assertTrue(Host.settleUntil(() -> ValvobexPreferences.instance.user != null && ValvobexPreferences.instance.user.userId != null, 8000));
		view(menu, "valvobexSignUp").performClick();
		ValvobexSignUpRootActivity signUp = Robolectric
				.buildActivity(ValvobexSignUpRootActivity.class, shadowOf(menu).getNextStartedActivityForResult().intent).setup().get();
		twitterThroughTheBridge(signUp, "valvobexConnectTwitter", screenName);
		return signUp;
	}

	@Test
	public void connectingFacebookFromTheSidebarSignsInUnderTheAccountsName() throws Exception {
		MainMenu menu = FacebookAccounts.signInFromTheSidebar();
		// After signing in, the user id is the account's id rather than the device id, so the two
		// must differ.
		assertNotEquals(ValvobexPreferences.instance.userInfo.deviceId, ValvobexPreferences.instance.userInfo.userId);
		assertTrue(Host.settleUntil(() -> "Dana R.".equals(((TextView) view(menu, "valvobexPanelUserName")).getText().toString()), 5000));
		// The server keeps facebookId as a string, so the numeric me value is turned into a string
		// before comparing.
		assertEquals("" + facebook.me, OtherClient.user(ValvobexPreferences.instance.userInfo.userId).optString("facebookId"));
	}

	@Test
	public void signingUpWithTwitterCreatesTheAccount() throws Exception {
		ValvobexSignUpRootActivity signUp = twitterSignUp("tess");
		assertTrue(signUp.isFinishing());
		assertTrue(Host.settleUntil(() -> "Tess Tweeter".equals(ValvobexPreferences.instance.user.firstName), 5000));
		assertNotEquals(ValvobexPreferences.instance.userInfo.deviceId, ValvobexPreferences.instance.userInfo.userId);
		assertEquals(7001L, OtherClient.user(ValvobexPreferences.instance.userInfo.userId).getLong("twitterId"));
	}

	@Test
	public void disconnectingTwitterInTheSidebarReturnsToTheFacebookAccount() throws Exception {
		MainMenu menu = FacebookAccounts.signInFromTheSidebar();
		String me = ValvobexPreferences.instance.userInfo.userId;
		// Tapping the user name opens the profile panel, where the Twitter connect button becomes
		// visible.
		view(menu, "valvobexPanelUserName").performClick();
		assertTrue(Host.settleUntil(() -> view(menu, "valvobexPanelProfileTwitterConnect").isShown(), 5000));
		twitterThroughTheBridge(menu, "valvobexPanelProfileTwitterConnect", "hal");
		assertTrue(Host.settleUntil(() -> "Hal Hashtag".equals(ValvobexPreferences.instance.user.firstName), 5000));
		// Connecting Twitter adds the Twitter id to the same account, identified by the user id
		// saved before the connect.
		assertEquals(7003L, OtherClient.user(me).getLong("twitterId"));
		assertTrue(Host.settleUntil(() -> view(menu, "valvobexPanelProfileTwitterSignOut").isShown(), 5000));

		view(menu, "valvobexPanelProfileTwitterSignOut").performClick();
		// Confirms the sign-out in the yes/no dialog it opens.
		ShadowDialog.getLatestDialog().findViewById(ValvobexResources.getResourceId("id/valvobexYesNoYes")).performClick();
		assertTrue(Host.settleUntil(() -> view(menu, "valvobexPanelProfileTwitterConnect").isShown(), 5000));
		assertEquals("Dana", ValvobexPreferences.instance.user.firstName);
		assertEquals("Reyes", ValvobexPreferences.instance.user.lastName);
		// Disconnecting edits the current account rather than switching accounts, so the user id
		// is unchanged.
		assertEquals(me, ValvobexPreferences.instance.userInfo.userId);
		// The server update arrives asynchronously, so it is polled. OtherClient's checked
		// exceptions are wrapped because the lambda cannot throw them.
		assertTrue(Host.settleUntil(() -> {
			try {
				JSONObject user = OtherClient.user(me);
				return !user.has("twitterId") && "Dana".equals(user.optString("firstName")) && user.getLong("facebookId") == facebook.me;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}, 5000));
	}

	@Test
	public void cancellingTheConnectOfAFacebookAccountThatAnotherUserHasEndsTheBridge() throws Exception {
		// A different user already holds this Facebook id, so connecting it leads the bridge to
		// show a yes/no dialog.
		OtherClient.signUp(2, "" + facebook.me, "Dana", "Reyes");
		// The nanoTime suffix keeps the name unique between runs against the same server.
		MainMenu menu = SocialUsers.startSignedUp("Lee" + System.nanoTime());
		String me = ValvobexPreferences.instance.userInfo.userId;
		view(menu, "valvobexPanelUserName").performClick();
		view(menu, "valvobexPanelProfileSettings").performClick();
		ValvobexSignUpSettingsActivity settings = ValvobexAccountsTest.next(menu, ValvobexSignUpSettingsActivity.class);
		view(settings, "valvobexPanelProfileFacebookConnect").performClick();
		ActivityController<ValvobexProfileBridge> bridge = Robolectric
				.buildActivity(ValvobexProfileBridge.class, shadowOf(settings).getNextStartedActivityForResult().intent).setup();
		assertTrue(Host.settleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 8000));
		ShadowDialog.getLatestDialog().findViewById(ValvobexResources.getResourceId("id/valvobexYesNoNo")).performClick();
		assertTrue(Host.settleUntil(() -> bridge.get().isFinishing(), 8000));
		// Answering No ends the bridge as cancelled and leaves the current user's record without a
		// facebookId.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(bridge.get()).getResultCode());
		assertFalse(OtherClient.user(me).has("facebookId"));
	}

	@Test
	public void aSecondSignUpWithTheSameTwitterAccountLogsIntoTheFirst() throws Exception {
		// An earlier user already holds this Twitter id, so the new install's Twitter sign-up
		// should end up signed into that user's id.
		String first = OtherClient.signUp(3, "7002", "Ray Retweet", "");
		ValvobexSignUpRootActivity signUp = twitterSignUp("ray");
		assertTrue(signUp.isFinishing());
		assertTrue(Host.settleUntil(() -> first.equals(ValvobexPreferences.instance.userInfo.userId), 5000));
	}
}
