package com.valvobex.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.belriria.winningsportspicks.Host;
import com.belriria.winningsportspicks.MainMenu;
import com.valvobex.features.profile.ValvobexProfileBridge;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The Facebook stand-in's accounts for one test, in a file of its own (system property
 * facebook.accounts) with ids no other test uses: me (the account a login signs in), a friend who
 * uses the app and a friend who does not.
 */
public final class FacebookAccounts {
	/**
	 * The counter starts at the current time, so ids differ from other tests' and from earlier
	 * runs. Each instance takes three consecutive ids.
	 */
	private static long next = System.currentTimeMillis();

	/**
	 * Field initializers run in order: if next is n, then me is n, appFriend is n+1 and friend is
	 * n+2.
	 */
	public final long me = next++, appFriend = next++, friend = next++;

	private FacebookAccounts() {
	}

	public static FacebookAccounts use() throws Exception {
		FacebookAccounts a = new FacebookAccounts();
		// Friendships are listed on both sides. Dana is friends with both, and Priya has no
		// location.
		JSONArray accounts = new JSONArray()
				.put(account(a.me, "Dana", "Reyes", "Austin, Texas", false, a.appFriend, a.friend))
				.put(account(a.appFriend, "Marcus", "Hill", "Denver, Colorado", true, a.me))
				.put(account(a.friend, "Priya", "Shah", null, false, a.me));
		File file = File.createTempFile("facebook-accounts", ".json");
		file.deleteOnExit();
		// "login" names the account a login signs into, here me.
		Files.write(file.toPath(), new JSONObject().put("login", "" + a.me).put("accounts", accounts).toString().getBytes(StandardCharsets.UTF_8));
		// The property stays set for the whole JVM until restore clears it.
		System.setProperty("facebook.accounts", file.getPath());
		return a;
	}

	/** The default accounts and app data again; the next test's app starts as a new install, as these accounts are gone. */
	public static void restore() throws Exception {
		System.clearProperty("facebook.accounts");
		Host.servers.sdk.setAppData("emailSignUpEnabled", true);
		Host.newInstall();
	}

	private static JSONObject account(long id, String first, String last, String location, boolean appUser, long... friends) throws Exception {
		JSONArray ids = new JSONArray();
		for (long f : friends) {
			ids.put("" + f);
		}
		// putOpt leaves location out when it is null. Ids are stored as strings.
		return new JSONObject().put("id", "" + id).put("first_name", first).put("last_name", last).putOpt("location", location)
				.put("app_user", appUser).put("friends", ids);
	}

	/**
	 * The app's owner offers the social networks in the sidebar (app data without email sign-up); on
	 * a new install the app starts with its anonymous user, who connects Facebook from the sidebar.
	 */
	public static MainMenu signInFromTheSidebar() throws Exception {
		// Without email sign-up, the app offers the social networks in the sidebar.
		Host.servers.sdk.setAppData("emailSignUpEnabled", false);
		Host.newInstall();
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		View button = menu.getWindow().getDecorView().findViewById(ValvobexResources.getResourceId("id/valvobexConnectFacebook"));
		// The wait of up to 20 s needs a user with an id and a visible Facebook button.
		assertTrue(Host.settleUntil(() -> ValvobexPreferences.instance.user != null && ValvobexPreferences.instance.user.userId != null
				&& button.isShown(), 20000));
		assertTrue(ValvobexPreferences.instance.user.isAnonymous());
		button.performClick();
		finishBridge(menu);
		assertTrue(Host.settleUntil(() -> "Dana".equals(ValvobexPreferences.instance.user.firstName), 8000));
		return menu;
	}

	/** Runs the bridge the activity started and hands its result back, as the system would. */
	private static void finishBridge(Activity from) throws Exception {
		ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(ValvobexProfileBridge.class.getName(), started.intent.getComponent().getClassName());
		ActivityController<ValvobexProfileBridge> bridge = Robolectric.buildActivity(ValvobexProfileBridge.class, started.intent).setup();
		// The bridge must finish first, so its result code and intent are final when they are
		// handed back.
		assertTrue(Host.settleUntil(() -> bridge.get().isFinishing(), 8000));
		shadowOf(from).receiveResult(started.intent, shadowOf(bridge.get()).getResultCode(), shadowOf(bridge.get()).getResultIntent());
	}
}
