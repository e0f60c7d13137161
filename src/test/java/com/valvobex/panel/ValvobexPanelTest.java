/*
 * Runs the SDK inside the app's MainMenu activity under Robolectric and checks the sidebar, menu
 * screen, welcome popup, inbox badge and service binding against answers fetched directly from the
 * server that Host points at. Each test begins in freshDevice, which marks the terms agreed,
 * resets to a new install, builds MainMenu and waits until a user id exists and app data has
 * arrived. Small helpers then find views: find walks the view tree, id maps names to SDK resource
 * ids, rows reads the sidebar's item texts, and call sends a raw command to the server. Tests
 * click rows, bind the service or send broadcasts, then compare views, started intents and badges.
 */
package com.valvobex.panel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belriria.winningsportspicks.Host;
import com.belriria.winningsportspicks.MainMenu;
import com.valvobex.Valvobex;
import com.valvobex.features.menu.ValvobexMenuActivity;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.service.ValvobexService;

import java.io.InputStream;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The SDK's start-up and its sidebar in the app's main menu, against the SDK server replacement. */
@RunWith(RobolectricTestRunner.class)
public class ValvobexPanelTest {
	/**
	 * Built anew for each test in freshDevice; the tests look for SDK views in it and read the
	 * activities it started from its shadow.
	 */
	MainMenu menu;

	@Before
	public void freshDevice() throws Exception {
		Host.start();
		// Written before MainMenu is built, so the activity starts with termsAgreedTo already
		// true.
		RuntimeEnvironment.getApplication().getSharedPreferences("MyPreferencesFile", 0).edit().putBoolean("termsAgreedTo", true).commit();
		// A new install: the SDK starts from its empty preferences and creates a new anonymous user.
		Host.newInstall();
		menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		// A user id alone is not enough: changeNumber above zero is also required, so app data has
		// been stored before any test reads the preferences or opens the sidebar.
		assertTrue(Host.settleUntil(() -> ValvobexPreferences.instance.user.userId != null
				&& ValvobexPreferences.instance.applicationData.changeNumber > 0, 10000));
	}

	static int id(String name) {
		return ValvobexResources.getResourceId("id/" + name);
	}

	/**
	 * Depth-first and pre-order: returns v itself if it has the type, else the first match among
	 * its children in index order, else null. The loop re-checks instanceof on every pass, so a
	 * plain view ends the recursion.
	 */
	static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v)) {
			return type.cast(v);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static JSONObject call(String command) throws Exception {
		// The command and any extra query pairs are joined with no encoding, e.g.
		// call("setUserData&userId=u1&firstName=Kim") appends "&appId=" and the app id after them,
		// so values passed in must already be URL-safe.
		String url = Host.servers.serverAddress() + command + "&appId=" + ValvobexPreferences.appId;
		// Proxy.NO_PROXY sends the request straight to the server address. The whole body is read
		// and parsed as one JSON object.
		try (InputStream in = new URL(url).openConnection(Proxy.NO_PROXY).getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
		}
	}

	/** The texts of the sidebar's rows. */
	static List<String> rows(ValvobexPanel panel) {
		ListView list = (ListView) panel.findViewById(id("valvobexPanelLayout"));
		// Makes the ListView create its row views from its adapter, so that getChildCount and
		// getChildAt below see the rows.
		shadowOf(list).populateItems();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Rows are read by child index, so the list keeps the adapter's order, which the tests
			// compare with the server's feature order.
			rows.add(((TextView) list.getChildAt(i).findViewById(id("valvobexPanelItemText"))).getText().toString());
		}
		return rows;
	}

	ValvobexPanel openSidebar() throws Exception {
		// The first ValvobexPanel found anywhere in the decor view is taken as the sidebar.
		ValvobexPanel panel = find(menu.getWindow().getDecorView(), ValvobexPanel.class);
		panel.openSidebar();
		// Gives the panel time to open before isSidebarOpen is asserted.
		Host.settle(400);
		assertTrue(panel.isSidebarOpen());
		return panel;
	}

	@Test
	public void startUpCreatesTheUserAndTheSidebarShowsTheFeaturesOfTheAppData() throws Exception {
		// The user created at start-up must be the same in both preference records and still
		// anonymous.
		String userId = ValvobexPreferences.instance.userInfo.userId;
		assertEquals(userId, ValvobexPreferences.instance.user.userId);
		assertTrue(ValvobexPreferences.instance.user.isAnonymous());
		assertEquals("Winning Sports Picks", ValvobexPreferences.instance.applicationData.appName);

		// Every feature of the app data, but the radar, which needs a location permission the app lacks.
		List<String> expected = new ArrayList<>();
		// The expected rows come from the server's own app data and keep its order, so the test
		// follows whatever features the server holds.
		JSONArray features = call("getAppData").getJSONObject("appData").getJSONArray("features");
		for (int i = 0; i < features.length(); i++) {
			if (!features.getJSONObject(i).getString("id").equals("radar")) {
				expected.add(features.getJSONObject(i).getString("name"));
			}
		}
		ValvobexPanel panel = openSidebar();
		assertEquals(expected, rows(panel));
		// An anonymous user is shown the panel's unsigned-user section.
		assertEquals(View.VISIBLE, panel.findViewById(id("valvobexPanelUnsignedUser")).getVisibility());
		assertEquals("Make the most of Winning Sports Picks", ((TextView) panel.findViewById(id("valvobexPanelMakeTheBest"))).getText().toString());
	}

	@Test
	public void theTermsItemOfTheSidebarOpensTheTerms() throws Exception {
		ValvobexPanel panel = openSidebar();
		ListView list = (ListView) panel.findViewById(id("valvobexPanelLayout"));
		// rows(panel) also fills the list, so the index of "Terms of Use" matches the child that
		// is clicked.
		shadowOf(list).performItemClick(rows(panel).indexOf("Terms of Use"));
		Host.settle(600);
		// Choosing the item closes the sidebar, and the terms activity is started from MainMenu,
		// so MainMenu's shadow records the intent.
		assertFalse(panel.isSidebarOpen());
		Intent next = shadowOf(menu).getNextStartedActivity();
		assertNotNull(next);
		assertEquals("com.belriria.winningsportspicks.TermsOfUse", next.getComponent().getClassName());
	}

	@Test
	public void aMessageTheServerHoldsRaisesTheInboxBadgeAfterAnUpdate() throws Exception {
		String app = ValvobexPreferences.appId;
		// A second user is created directly on the server and given a first name; it sends the
		// message.
		String other = call("createUser").getString("userId");
		call("setUserData&userId=" + other + "&firstName=Kim");
		// Read before the send, so the check later expects exactly one more, e.g. 2 before means 3
		// after.
		int before = Valvobex.getBadgeValue(Valvobex.ValvobexFeature.INBOX);
		call("sendMessage&senderAppId=" + app + "&senderUserId=" + other + "&userId=" + ValvobexPreferences.instance.userInfo.userId + "&message=Hi");

		// The service polls while an activity has it bound; binding it asks for an update now.
		final ValvobexService.ValvobexBinder[] binder = new ValvobexService.ValvobexBinder[1];
		menu.getApplicationContext().bindService(new Intent(menu, ValvobexService.class), new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				// Set from the connection callback; the one-element array lets the anonymous class
				// write the value the test reads.
				binder[0] = ValvobexService.ValvobexBinder.asValvobexBinder(service);
			}

			public void onServiceDisconnected(ComponentName name) {
			}
		}, 1);
		assertTrue(Host.settleUntil(() -> binder[0] != null, 2000));
		binder[0].updateNow();
		assertTrue(Host.settleUntil(() -> Valvobex.getBadgeValue(Valvobex.ValvobexFeature.INBOX) == before + 1, 12000));
		ValvobexPanel panel = openSidebar();
		// The badge is in the row whose text is "Messages"; rows(panel) fills the list first, so
		// getChildAt finds that row.
		TextView badge = (TextView) ((ListView) panel.findViewById(id("valvobexPanelLayout"))).getChildAt(rows(panel).indexOf("Messages"))
				.findViewById(id("valvobexPanelItemBadge"));
		assertEquals(View.VISIBLE, badge.getVisibility());
		// The badge shows the count as a plain decimal.
		assertEquals("" + (before + 1), badge.getText().toString());
	}

	@Test
	public void theServiceIsBoundAgainWhenTheScreenComesBackOnAfterGoingOffTwice() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Counted first because MainMenu's setup already holds bindings; the checks compare with
		// this number, not a fixed one.
		int bound = shadowOf(app).getBoundServiceConnections().size();
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// Screen-off is sent twice, yet the count must drop by only one, so the second screen-off
		// must not unbind again.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		Host.settle(300);
		assertEquals(bound - 1, shadowOf(app).getBoundServiceConnections().size());
		// Screen-on alone must bring the count back to where it started.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		Host.settle(300);
		assertEquals(bound, shadowOf(app).getBoundServiceConnections().size());
	}

	@Test
	public void theWelcomePopupShowsOnAFreshInstallUntilTheSidebarHasBeenOpened() throws Exception {
		// On a new install the popup appears in the content view with no user action.
		assertTrue(Host.settleUntil(() -> find(menu.findViewById(android.R.id.content), ValvobexWelcomePopup.class) != null, 6000));
		openSidebar();
		// Opening the sidebar sets everDisplayedValvobex; a second MainMenu built after that must
		// show no popup even after 3500 ms.
		assertTrue(ValvobexPreferences.instance.everDisplayedValvobex);

		MainMenu again = Robolectric.buildActivity(MainMenu.class).setup().get();
		Host.settle(3500);
		assertNull(find(again.findViewById(android.R.id.content), ValvobexWelcomePopup.class));
	}

	@Test
	public void aWelcomePopupTypeTheSdkDoesNotKnowShowsNothing() throws Exception {
		// The server's app data gets a popup type the SDK does not handle: a popup view is still
		// added, but it must have no children. The finally block puts 0 back so later tests are
		// not affected.
		Host.appData("welcomePopupType", 3);
		try {
			assertTrue(Host.settleUntil(() -> find(menu.findViewById(android.R.id.content), ValvobexWelcomePopup.class) != null, 6000));
			assertEquals(0, find(menu.findViewById(android.R.id.content), ValvobexWelcomePopup.class).getChildCount());
		} finally {
			Host.appData("welcomePopupType", 0);
		}
	}

	@Test
	public void theMenuScreenShowsTheSidebarAsAScreen() throws Exception {
		// openMenu only records a started intent on menu; Robolectric does not launch it, so the
		// test builds ValvobexMenuActivity from that intent.
		Valvobex.openMenu(menu);
		Intent next = shadowOf(menu).getNextStartedActivity();
		ValvobexMenuActivity screen = Robolectric.buildActivity(ValvobexMenuActivity.class, next).setup().get();
		Host.settle(300);
		ValvobexPanel panel = find(screen.findViewById(android.R.id.content), ValvobexPanel.class);
		// The menu screen must show the same rows as the sidebar in MainMenu, and its
		// valvobexPanelAll view must be visible.
		assertEquals(rows(openSidebar()), rows(panel));
		assertEquals(View.VISIBLE, panel.findViewById(id("valvobexPanelAll")).getVisibility());
	}

	@Test
	public void theTermsItemOfTheMenuScreenOpensTheTerms() throws Exception {
		Valvobex.openMenu(menu);
		ValvobexMenuActivity screen = Robolectric.buildActivity(ValvobexMenuActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
		Host.settle(300);
		ValvobexPanel panel = find(screen.findViewById(android.R.id.content), ValvobexPanel.class);
		shadowOf((ListView) panel.findViewById(id("valvobexPanelLayout"))).performItemClick(rows(panel).indexOf("Terms of Use"));
		// The terms intent is looked for in MainMenu's shadow, not in the menu screen's.
		Intent next = shadowOf(menu).getNextStartedActivity();
		assertNotNull(next);
		assertEquals("com.belriria.winningsportspicks.TermsOfUse", next.getComponent().getClassName());
	}
}
