/*
 * Checks that the sidebar's apps row shows every app in the server's apps.json, in order. Clicking
 * the second app must open its URL with ACTION_VIEW and log exactly one more adClick event.
 * openAppsRow opens the sliding menu, selects the list position of the "apps" feature and collects
 * the row's ValvobexAppAdItem views. The find helper does the collecting by walking the view tree.
 */
package com.valvobex.panel;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belriria.winningsportspicks.Host;
import com.belriria.winningsportspicks.MainMenu;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.slidingmenu.ValvobexSlidingMenu;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ValvobexAppAdItemTest {
	@Before
	public void host() throws Exception {
		Host.start();
	}

	@Test
	public void theSidebarsAppsRowShowsTheSuppliedAppsAndAClickOpensTheAppsPage() throws Exception {
		MainMenu menu = Host.launch();
		List<ValvobexAppAdItem> items = openAppsRow(menu);
		JSONArray apps = apps();
		assertEquals(apps.length(), items.size());
		for (int i = 0; i < apps.length(); i++) {
			assertEquals(apps.getJSONObject(i).getString("name"), text(items.get(i), "id/valvobexAppName"));
		}

		// The event log accumulates across actions, so the matching events are counted before the
		// click and the test expects exactly one more afterwards.
		String click = "adClick|VENDOR0_" + apps.getJSONObject(1).getInt("id") + "|1";
		int clicks = Collections.frequency(Host.servers.sdk.events(), click);
		items.get(1).performClick();
		Intent page = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals(apps.getJSONObject(1).getString("url"), page.getDataString());
		Host.settle(1000);
		assertEquals(clicks + 1, Collections.frequency(Host.servers.sdk.events(), click));
	}

	/** The app list the server's user supplied. */
	public static JSONArray apps() throws Exception {
		// Reads apps.json from the server's data directory, so the expected names and URLs come
		// from the same data the server serves.
		return new JSONArray(new String(Files.readAllBytes(new File(Host.servers.dataDir, "apps.json").toPath()), "UTF-8"));
	}

	/** Opens the sidebar, scrolls its list to the apps row and gives that row's app items. */
	public static List<ValvobexAppAdItem> openAppsRow(MainMenu menu) throws Exception {
		View root = menu.getWindow().getDecorView();
		// Opens the first ValvobexSlidingMenu found in the window.
		find(root, ValvobexSlidingMenu.class, new ArrayList<>()).get(0).showMenu();
		Host.settle(1000);
		ListView list = (ListView) root.findViewById(ValvobexResources.getResourceId("id/valvobexPanelLayout"));
		// The list position equals the feature's index in enabledFeatures. If "apps" appeared more
		// than once, the last match would be selected.
		for (int i = 0; i < ValvobexPreferences.instance.applicationData.enabledFeatures.size(); i++) {
			if (ValvobexPreferences.instance.applicationData.enabledFeatures.get(i).id.equals("apps")) {
				list.setSelection(i);
			}
		}
		Host.settle(500);
		return find(list, ValvobexAppAdItem.class, new ArrayList<>());
	}

	public static String text(View v, String id) {
		return ((TextView) v.findViewById(ValvobexResources.getResourceId(id))).getText().toString();
	}

	/**
	 * Depth-first, parent-before-children walk that appends each view of the given type to found
	 * and returns the same list. A leaf view is only checked, never descended into.
	 */
	static <T> List<T> find(View v, Class<T> type, List<T> found) {
		if (type.isInstance(v)) {
			found.add(type.cast(v));
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			find(((ViewGroup) v).getChildAt(i), type, found);
		}
		return found;
	}
}
