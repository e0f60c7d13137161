/*
 * Drives MainMenu in Robolectric against the servers Host starts: the terms screen on a first
 * start and not after agreeing, the screen each menu button starts, and two entries of the SDK's
 * sidebar. Started screens are read from the activity's queue of started intents, so a test drains
 * that queue before the click whose start it checks. The sidebar tests wait until app data has
 * filled the sidebar list, then open it and click a row by its label.
 */
package com.belriria.winningsportspicks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.valvobex.general.ValvobexResources;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
	@Before
	public void host() throws Exception {
		// Host.servers is static, so the servers start only once and are reused here, but each
		// call rebinds the service and sets a new Android id.
		Host.start();
	}

	@Test
	public void firstStartOpensTheTerms() throws Exception {
		ActivityController<MainMenu> c = Robolectric.buildActivity(MainMenu.class).setup();
		Host.settle(3000);
		Intent next = shadowOf(c.get()).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(TermsOfUse.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void agreeingFinishesTheTermsAndASecondStartDoesNotOpenThem() throws Exception {
		MainMenu first = Robolectric.buildActivity(MainMenu.class).setup().get();
		// The terms intent is read straight after setup, with no settle, and passed on so
		// TermsOfUse starts with what MainMenu sent.
		Intent termsIntent = shadowOf(first).getNextStartedActivity();
		TermsOfUse terms = Robolectric.buildActivity(TermsOfUse.class, termsIntent).setup().get();
		terms.findViewById(R.id.buttonAgreeTerms).performClick();
		assertTrue(terms.isFinishing());

		// The agreement above holds within this test, so this second MainMenu must start no terms
		// screen in its first second.
		MainMenu second = Robolectric.buildActivity(MainMenu.class).setup().get();
		Host.settle(1000);
		assertFalse(started(second).contains(TermsOfUse.class.getName()));
	}

	@Test
	public void eachMenuButtonStartsItsScreen() throws Exception {
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		// buttons and screens are parallel arrays: the button at index i must start the screen at
		// the same index, so a new entry goes into both.
		int[] buttons = { R.id.buttonNflFootball, R.id.buttonNcaaFootball, R.id.buttonNcaaBasketball, R.id.buttonNbaBasketball,
				R.id.buttonMajorLeagueBaseball, R.id.buttonNhlHockey, R.id.buttonSoccer, R.id.buttonFaq };
		Class<?>[] screens = { NFLFootball.class, NCAAFootball.class, NCAABasketball.class, NBABasketball.class,
				MajorLeagueBaseball.class, NHLHockey.class, Soccer.class, FAQ.class };
		for (int i = 0; i < buttons.length; i++) {
			menu.findViewById(buttons[i]).performClick();
			assertEquals(screens[i].getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void sidebarDonateShowsTheThankYouDialogWhoseDonateButtonOpensTheDonationPage() throws Exception {
		MainMenu menu = startWithSidebar();
		clickSidebarItem(menu, "Donate");
		Dialog thanks = ShadowDialog.getLatestDialog();
		assertTrue(thanks.isShowing());
		assertEquals("Thank You!", shadowOf(thanks).getTitle());
		assertTrue(((TextView) thanks.findViewById(R.id.thankYouText)).getText().toString().startsWith("Thank you for using"));

		thanks.findViewById(R.id.buttonDonate).performClick();
		Intent page = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertTrue(page.getDataString().startsWith("https://www.paypal.com/cgi-bin/webscr?cmd=_donations"));
		// Pressing the dialog's button also dismisses it.
		assertFalse(thanks.isShowing());
	}

	@Test
	public void sidebarUpdateOpensTheStorePage() throws Exception {
		MainMenu menu = startWithSidebar();
		clickSidebarItem(menu, "Update");
		Intent page = shadowOf(menu).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("market://details?id=com.belriria.winningsportspicks", page.getDataString());
	}

	/** Starts the menu and lets the SDK load the app data that fills the sidebar. */
	private static MainMenu startWithSidebar() throws Exception {
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		Host.settle(1000);
		// Waits up to ten more seconds for rows; the result is not checked, so a sidebar that
		// stays empty leaves nothing for clickSidebarItem to click.
		Host.settleUntil(() -> sidebar(menu).getCount() > 0, 10000);
		// Drains the starts made so far, such as the terms screen on a first start, so a later
		// getNextStartedActivity sees only what the click starts.
		started(menu);
		return menu;
	}

	private static ListView sidebar(MainMenu menu) {
		return (ListView) menu.findViewById(ValvobexResources.getResourceId("id/valvobexPanelLayout"));
	}

	/** Opens the sidebar and clicks the row showing the label, as a user would. */
	private static void clickSidebarItem(MainMenu menu, String label) throws Exception {
		menu.valvobex.openSidebar();
		Host.settle(1000);
		ListView list = sidebar(menu);
		for (int i = 0; i < list.getCount(); i++) {
			// Each row is built from the adapter with no view to reuse, so its label can be read
			// whether or not that row is on screen.
			View row = list.getAdapter().getView(i, null, list);
			TextView text = (TextView) row.findViewById(ValvobexResources.getResourceId("id/valvobexPanelItemText"));
			if (label.equals(text.getText().toString())) {
				// Position and id are both i, and the loop does not stop at a match, so every row
				// showing the label is clicked.
				list.performItemClick(row, i, i);
			}
		}
		Host.settle(1000);
	}

	/** The class names of the activities started so far (and takes them off the list). */
	private static List<String> started(MainMenu menu) {
		List<String> names = new ArrayList<>();
		for (Intent i; (i = shadowOf(menu).getNextStartedActivity()) != null;) {
			// An intent with no component, such as an implicit view intent, is listed by its
			// toString.
			names.add(i.getComponent() == null ? i.toString() : i.getComponent().getClassName());
		}
		return names;
	}
}
