package com.belriria.winningsportspicks;

import static com.belriria.winningsportspicks.PicksScreensTest.assertNoPicksFound;
import static com.belriria.winningsportspicks.PicksScreensTest.bestecasino;
import static com.belriria.winningsportspicks.PicksScreensTest.betonline;
import static com.belriria.winningsportspicks.PicksScreensTest.event;
import static com.belriria.winningsportspicks.PicksScreensTest.lines;
import static com.belriria.winningsportspicks.PicksScreensTest.loaded;
import static com.belriria.winningsportspicks.PicksScreensTest.rows;
import static com.belriria.winningsportspicks.PicksScreensTest.serve;
import static com.belriria.winningsportspicks.PicksScreensTest.tags;
import static com.belriria.winningsportspicks.PicksScreensTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;

import java.io.File;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The picks screens' rules and error paths that the per-screen test does not reach. */
@RunWith(RobolectricTestRunner.class)
public class PickRulesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	File samples;

	@Before
	public void host() throws Exception {
		Host.start();
		samples = Host.servers.feeds.folder;
	}

	@After
	public void restoreFeeds() {
		Host.servers.feeds.folder = samples;
	}

	@Test
	public void withoutNetworkAScreenShowsAToastAndLoadsNothing() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		Robolectric.buildActivity(NFLFootball.class).setup();
		assertEquals("Error: No data loaded. Please check your internet connection and try again.", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
	}

	@Test
	public void nflSkipsAugustGamesAndFindsNoPicksWhenOnlyTheyAreListed() throws Exception {
		serve(tmp.newFolder(), "betonline-Football.xml", betonline(
				event("2013-08-15 23:00", "NFL Football", "Miami Dolphins", "Tampa Bay Buccaneers", "Game", lines("3", "-110", "-3", "-110", "37.5", "-110", "-110"))));
		assertNoPicksFound(loaded(Robolectric.buildActivity(NFLFootball.class).setup().get()), "Nflfootball");
	}

	@Test
	public void basketballGameWithoutTotalGetsASpreadPickOnly() throws Exception {
		serve(tmp.newFolder(), "betonline-Basketball.xml", betonline(
				event("2013-11-09 00:00", "NCAA Basketball", "Duke", "Kansas", "Game", lines("1.5", "even", "-1.5", "-110", "", "", ""))));
		NCAABasketball a = loaded(Robolectric.buildActivity(NCAABasketball.class).setup().get());
		assertEquals(Arrays.asList("2013-11-09 00:00 Duke Kansas / Pick: Kansas (-1.5)"), rows(a, "Ncaabasketball"));
		assertEquals("+1.5 (+100) -1.5 (-110)", text(a, "Ncaabasketball", "Odds"));
	}

	@Test
	public void soccerPicksAClearFavouriteAndShowsNamesWithoutTheirSuffix() throws Exception {
		serve(tmp.newFolder(), "bestecasino-180.xml", bestecasino(
				// odds of five characters: picked outright
				tags("Date=2013-09-21 12:00", "AwayTeam=Freiburg (GER)", "HomeTeam=Bayern Munich (GER)",
						"AwayTeamMoneyLine=+1400", "TieMoneyLine=+600", "HomeTeamMoneyLine=-1000"),
				// a favourite at -300 or more
				tags("Date=2013-09-21 14:00", "AwayTeam=Manchester City", "HomeTeam=Cardiff City",
						"AwayTeamMoneyLine=-300", "TieMoneyLine=+450", "HomeTeamMoneyLine=+900"),
				// no favourite: the digits choose between draw and away
				tags("Date=2013-09-21 16:00", "AwayTeam=Lazio", "HomeTeam=Genoa",
						"AwayTeamMoneyLine=+150", "TieMoneyLine=+255", "HomeTeamMoneyLine=+220")));
		Soccer a = loaded(Robolectric.buildActivity(Soccer.class).setup().get());
		assertEquals(Arrays.asList(
				"2013-09-21 12:00 Freiburg Bayern Munich / Moneyline: Bayern Munich",
				"2013-09-21 14:00 Manchester City Cardiff City / Moneyline: Manchester City",
				"2013-09-21 16:00 Lazio Genoa / Moneyline: Lazio"), rows(a, "Soccer"));
	}
}
