/*
 * Checks rules of the picks screens by serving hand-made odds feeds: a screen with no network,
 * games a screen skips or leaves out, games missing a total or moneylines, entries with an empty
 * league or period, and how the soccer screen picks and names teams. Each test builds its feeds
 * with the helpers from PicksScreensTest, serves them from a new folder of a per-test
 * TemporaryFolder, starts one or more screens, waits for their feeds to load and compares the rows
 * they list. The feed folder of the shared servers is saved before each test and put back after
 * it.
 */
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
	/**
	 * Gives each test its own folders, deleted after the test, so hand-made feeds never mix
	 * between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	File samples;

	@Before
	public void host() throws Exception {
		Host.start();
		// Host.servers is static and outlives a test, so the sample folder in use before this test
		// is kept here to be put back.
		samples = Host.servers.feeds.folder;
	}

	@After
	public void restoreFeeds() {
		// Runs even when a test fails, so the next test again reads the sample feeds.
		Host.servers.feeds.folder = samples;
	}

	@Test
	public void withoutNetworkAScreenShowsAToastAndLoadsNothing() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the screen must load nothing: the toast is already shown when
		// setup returns, and no progress dialog appears.
		shadowOf(cm).setActiveNetworkInfo(null);
		Robolectric.buildActivity(NFLFootball.class).setup();
		assertEquals("Error: No data loaded. Please check your internet connection and try again.", ShadowToast.getTextOfLatestToast());
		// A latest dialog of null also passes, since instanceof is false for null.
		assertFalse(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
	}

	@Test
	public void nflSkipsAugustGamesAndFindsNoPicksWhenOnlyTheyAreListed() throws Exception {
		// The only game is dated in August, so once it is skipped the NFL screen has nothing to
		// list.
		serve(tmp.newFolder(), "betonline-Football.xml", betonline(
				event("2013-08-15 23:00", "NFL Football", "Miami Dolphins", "Tampa Bay Buccaneers", "Game", lines("3", "-110", "-3", "-110", "37.5", "-110", "-110"))));
		assertNoPicksFound(loaded(Robolectric.buildActivity(NFLFootball.class).setup().get()), "Nflfootball");
	}

	@Test
	public void basketballGameWithoutTotalGetsASpreadPickOnly() throws Exception {
		serve(tmp.newFolder(), "betonline-Basketball.xml", betonline(
				event("2013-11-09 00:00", "NCAA Basketball", "Duke", "Kansas", "Game", lines("1.5", "even", "-1.5", "-110", "", "", ""))));
		// The three empty strings leave the game without a total, so its row has no Totals part;
		// in the odds text even becomes +100 and the positive spread gets a plus sign, as in +1.5
		// (+100).
		NCAABasketball a = loaded(Robolectric.buildActivity(NCAABasketball.class).setup().get());
		assertEquals(Arrays.asList("2013-11-09 00:00 Duke Kansas / Pick: Kansas (-1.5)"), rows(a, "Ncaabasketball"));
		assertEquals("+1.5 (+100) -1.5 (-110)", text(a, "Ncaabasketball", "Odds"));
	}

	@Test
	public void betonlineScreensPassOverAnEmptyLeagueAndTakeAnEmptyPeriodAsTheGame() throws Exception {
		// In each feed the first game has an empty league with period Game and must be passed
		// over, while the others have an empty period and must still be listed, each on its own
		// league's screen.
		serve(tmp.newFolder(), "betonline-Basketball.xml", betonline(
				event("2013-11-05 00:00", "", "Chicago Bulls", "Miami Heat", "Game", lines("5.5", "-110", "-5.5", "-110", "189.5", "-110", "-110")),
				event("2013-11-06 03:30", "NBA Basketball", "Houston Rockets", "Los Angeles Lakers", "", lines("-6", "-105", "6", "-115", "208", "-110", "-110")),
				event("2013-11-09 00:00", "NCAA Basketball", "Duke", "Kansas", "", lines("1.5", "-110", "-1.5", "-110", "151", "-110", "-110"))),
			"betonline-Football.xml", betonline(
				event("2013-09-15 20:25", "", "Green Bay Packers", "San Francisco 49ers", "Game", lines("4.5", "-110", "-4.5", "-115", "49", "-110", "-110")),
				event("2013-09-08 17:00", "NFL Football", "New England Patriots", "Buffalo Bills", "", lines("-10.5", "-110", "10.5", "-110", "51.5", "-110", "-110")),
				event("2013-09-07 16:00", "NCAA Football", "Florida State", "Pittsburgh", "", lines("-10", "-110", "10", "-110", "55.5", "-115", "-105"))),
			"betonline-Hockey.xml", betonline(
				event("2013-10-06 02:00", "", "Chicago Blackhawks", "Vancouver Canucks", "Game", tags("total_points=5", "over_adjust=-110", "under_adjust=-110", "moneyline=-120", "moneyline=110")),
				event("2013-10-03 23:00", "NHL Hockey", "Toronto Maple Leafs", "Montreal Canadiens", "", tags("total_points=5.5", "over_adjust=-120", "under_adjust=100", "moneyline=-135", "moneyline=115"))));
		// Each screen lists exactly one row, the game of its own league, so the empty-league games
		// show up on none of them, even where two screens read the same feed.
		assertEquals(Arrays.asList("2013-11-06 03:30 Houston Rockets Los Angeles Lakers / Pick: Los Angeles Lakers (+6) Totals: Over 208"),
				rows(loaded(Robolectric.buildActivity(NBABasketball.class).setup().get()), "Nbabasketball"));
		assertEquals(Arrays.asList("2013-11-09 00:00 Duke Kansas / Pick: Kansas (-1.5) Totals: Over 151"),
				rows(loaded(Robolectric.buildActivity(NCAABasketball.class).setup().get()), "Ncaabasketball"));
		assertEquals(Arrays.asList("2013-09-08 17:00 New England Patriots Buffalo Bills / Pick: Buffalo Bills (+10.5) Totals: Under 51.5"),
				rows(loaded(Robolectric.buildActivity(NFLFootball.class).setup().get()), "Nflfootball"));
		assertEquals(Arrays.asList("2013-09-07 16:00 Florida State Pittsburgh / Pick: Pittsburgh (+10) Totals: Under 55.5"),
				rows(loaded(Robolectric.buildActivity(NCAAFootball.class).setup().get()), "Ncaafootball"));
		// The hockey feed uses tags instead of lines, and its row shows a moneyline under Line
		// rather than a spread under Pick.
		assertEquals(Arrays.asList("2013-10-03 23:00 Toronto Maple Leafs Montreal Canadiens / Line: Montreal Canadiens (+115) Totals: Under 5.5"),
				rows(loaded(Robolectric.buildActivity(NHLHockey.class).setup().get()), "Nhlhockey"));
	}

	@Test
	public void mlbAndSoccerLeaveOutAGameWithoutMoneylinesRatherThanShowTheGameBeforesOdds() throws Exception {
		// The second game in each feed lacks moneyline tags (in the soccer feed only the tie one),
		// so each screen must list just the first game and not show the second with the first
		// game's odds.
		serve(tmp.newFolder(), "bestecasino-204.xml", bestecasino(
				tags("Date=2013-09-08 13:05", "AwayTeam=New York Yankees", "HomeTeam=Boston Red Sox", "Total=8.5", "OverPrice=-110", "UnderPrice=-110",
						"Line=1.5", "AwayTeamPrice=+145", "HomeTeamPrice=-165", "AwayTeamMoneyLine=+125", "HomeTeamMoneyLine=-135"),
				tags("Date=2013-09-09 16:10", "AwayTeam=Los Angeles Dodgers", "HomeTeam=San Francisco Giants", "Total=7", "OverPrice=-105", "UnderPrice=-115")),
			"bestecasino-180.xml", bestecasino(
				tags("Date=2013-09-14 11:45", "AwayTeam=Arsenal", "HomeTeam=Sunderland", "AwayTeamMoneyLine=-125", "TieMoneyLine=+260", "HomeTeamMoneyLine=+340"),
				tags("Date=2013-09-14 14:00", "AwayTeam=Chelsea", "HomeTeam=Everton", "AwayTeamMoneyLine=+120", "HomeTeamMoneyLine=+235")));
		// The row shows the home moneyline, -135, under Line, not the run line of 1.5 with its
		// prices.
		assertEquals(Arrays.asList("2013-09-08 13:05 New York Yankees Boston Red Sox / Line: Boston Red Sox (-135) Totals: Over 8.5"),
				rows(loaded(Robolectric.buildActivity(MajorLeagueBaseball.class).setup().get()), "MajorLeagueBaseball"));
		assertEquals(Arrays.asList("2013-09-14 11:45 Arsenal Sunderland / Moneyline: Draw"),
				rows(loaded(Robolectric.buildActivity(Soccer.class).setup().get()), "Soccer"));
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
		// Rows come in feed order, and a trailing suffix in parentheses is dropped from a name:
		// Freiburg (GER) is shown as Freiburg and Bayern Munich (GER) as Bayern Munich.
		Soccer a = loaded(Robolectric.buildActivity(Soccer.class).setup().get());
		assertEquals(Arrays.asList(
				"2013-09-21 12:00 Freiburg Bayern Munich / Moneyline: Bayern Munich",
				"2013-09-21 14:00 Manchester City Cardiff City / Moneyline: Manchester City",
				"2013-09-21 16:00 Lazio Genoa / Moneyline: Lazio"), rows(a, "Soccer"));
	}
}
