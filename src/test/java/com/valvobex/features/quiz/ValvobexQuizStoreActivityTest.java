/*
 * Checks that a coin purchase through the store screen completes no payment and changes no coins.
 * Setup registers one coin pack with the billing service before launch. The test then
 * re-initialises the store controller so its catalogue includes the pack, and opens the store from
 * the quiz intro. Coins are compared both on the device (ValvobexPreferences) and on the server
 * (serverCoins), and no "purchase|" event may be logged.
 */
package com.valvobex.features.quiz;

import static com.valvobex.features.quiz.ValvobexQuizActivityTest.follow;
import static com.valvobex.features.quiz.ValvobexQuizActivityTest.id;
import static com.valvobex.features.quiz.ValvobexQuizzesActivityTest.serverCoins;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.StandInBillingService;
import com.belriria.winningsportspicks.Host;
import com.belriria.winningsportspicks.MainMenu;
import com.valvobex.Valvobex;
import com.valvobex.controller.ValvobexStoreController;
import com.valvobex.general.ValvobexPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The coin packs' product ids are in stubs/data/app.json; the billing stand-in sells them but nobody pays. */
@RunWith(RobolectricTestRunner.class)
public class ValvobexQuizStoreActivityTest {
	MainMenu menu;

	@Before
	public void start() throws Exception {
		Host.start();
		// Resets the billing service before adding the pack, so products from earlier tests do not
		// appear in the store.
		StandInBillingService.reset();
		StandInBillingService.addProduct("winningpicks.coins100", "100 Coins (Winning Sports Picks)", "$0.99");
		menu = Host.launch();
		shadowOf(menu).clearNextStartedActivities();
	}

	@Test
	public void buyingCoinsEndsUnpaidAndAddsNone() throws Exception {
		Valvobex.openQuiz(menu);
		Host.settle(200);
		ValvobexQuizIntroActivity intro = follow(menu, ValvobexQuizIntroActivity.class);
		// The store loads its catalogue when billing is set up; set it up again now that the catalogue has the pack.
		ValvobexStoreController.init(intro, true);
		Host.settle(1500);
		intro.findViewById(id("id/valvobexText4")).performClick();
		ValvobexQuizStoreActivity store = follow(intro, ValvobexQuizStoreActivity.class);
		View pack = store.findViewById(id("id/valvobexQuizStoreItem1"));
		assertEquals(View.VISIBLE, pack.getVisibility());
		assertEquals("100 Coins", ((TextView) pack.findViewById(id("id/valvobexStoreOptionDescription"))).getText().toString());
		// Only one product is registered, so only the first store slot is shown and the second
		// stays gone.
		assertEquals(View.GONE, store.findViewById(id("id/valvobexQuizStoreItem2")).getVisibility());

		// Both coin counts are captured before the click, so they can be compared once the
		// purchase flow has settled.
		int coins = ValvobexPreferences.instance.user.coins;
		int onServer = serverCoins();
		pack.performClick();
		Host.settle(1500);
		assertEquals(coins, ValvobexPreferences.instance.user.coins);
		assertEquals(onServer, serverCoins());
		assertFalse(store.isFinishing());
		// The SDK event log must hold no purchase event, because nothing was paid.
		for (String event : Host.servers.sdk.events()) {
			assertFalse(event, event.startsWith("purchase|"));
		}
	}
}
