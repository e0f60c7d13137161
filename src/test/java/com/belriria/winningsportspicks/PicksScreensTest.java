/*
 * Runs every picks screen, one parameter row per screen, against feed files written to a temporary
 * folder that the feeds' replacement serves from. Each run presses the screen's MainMenu button,
 * waits for the loading dialog to close, and reads rows back from the teams and picks columns to
 * compare with the expected texts. It then checks how the odds column shows an "even" price,
 * toggles that column and presses back. A second test serves an empty folder and expects the "No
 * Picks Found!" dialog. host() remembers the replacement's folder once and restoreFeeds() puts it
 * back, because serve() repoints it.
 */
package com.belriria.winningsportspicks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * Each picks screen, started from its MainMenu button, on a feed (from the odds feeds' replacement)
 * with games of its league, of another league and of other periods.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PicksScreensTest {

	/**
	 * The key, the second element, names each run; a row holds the screen class, the key that view
	 * ids are built from, the MainMenu button id and the expected rows in "teams / picks" form.
	 */
	@Parameters(name = "{1}")
	public static Collection<Object[]> screens() {
		// Each screen expects two rows, one per full-game event of its own league; the half,
		// period and other-league events in the feeds appear in no expected list.
		return Arrays.asList(new Object[][] {
			{ NFLFootball.class, "Nflfootball", R.id.buttonNflFootball, new String[] {
				"2013-09-08 17:00 New England Patriots Buffalo Bills / Pick: Buffalo Bills (+10.5) Totals: Under 51.5",
				"2013-09-15 20:25 Green Bay Packers San Francisco 49ers / Pick: San Francisco 49ers (-4.5) Totals: Over 49" } },
			{ NCAAFootball.class, "Ncaafootball", R.id.buttonNcaaFootball, new String[] {
				"2013-09-07 16:00 Florida State Pittsburgh / Pick: Pittsburgh (+10) Totals: Under 55.5",
				"2013-09-14 19:30 Texas BYU / Pick: Texas (-7) Totals: Under 59" } },
			{ NBABasketball.class, "Nbabasketball", R.id.buttonNbaBasketball, new String[] {
				"2013-11-05 00:00 Chicago Bulls Miami Heat / Pick: Chicago Bulls (+5.5) Totals: Under 189.5",
				"2013-11-06 03:30 Houston Rockets Los Angeles Lakers / Pick: Los Angeles Lakers (+6) Totals: Over 208" } },
			{ NCAABasketball.class, "Ncaabasketball", R.id.buttonNcaaBasketball, new String[] {
				"2013-11-09 00:00 Duke Kansas / Pick: Kansas (-1.5) Totals: Over 151",
				"2013-11-12 02:00 Michigan State Kentucky / Pick: Kentucky (-4) Totals: Under 144.5" } },
			{ NHLHockey.class, "Nhlhockey", R.id.buttonNhlHockey, new String[] {
				"2013-10-03 23:00 Toronto Maple Leafs Montreal Canadiens / Line: Montreal Canadiens (+115) Totals: Under 5.5",
				"2013-10-06 02:00 Chicago Blackhawks Vancouver Canucks / Line: Chicago Blackhawks (-120) Totals: Over 5" } },
			{ MajorLeagueBaseball.class, "MajorLeagueBaseball", R.id.buttonMajorLeagueBaseball, new String[] {
				"2013-09-08 13:05 New York Yankees Boston Red Sox / Line: Boston Red Sox (-135) Totals: Over 8.5",
				"2013-09-09 16:10 Los Angeles Dodgers San Francisco Giants / Line: Los Angeles Dodgers (-120) Totals: Under 7" } },
			{ Soccer.class, "Soccer", R.id.buttonSoccer, new String[] {
				"2013-09-14 11:45 Arsenal Sunderland / Moneyline: Draw",
				"2013-09-14 14:00 Chelsea Everton / Moneyline: Everton" } },
		});
	}

	/** One feed folder for all screens; each sport's file holds an "even" price. */
	static String[] feeds = {
		"betonline-Football.xml", betonline(
			event("2013-09-08 17:00", "NFL Football", "New England Patriots", "Buffalo Bills", "Game", lines("-10.5", "-110", "10.5", "-110", "51.5", "-110", "-110")),
			event("2013-09-15 20:25", "NFL Football", "Green Bay Packers", "San Francisco 49ers", "Game", lines("4.5", "even", "-4.5", "-115", "49", "even", "-110")),
			event("2013-09-15 20:25", "NFL Football", "Green Bay Packers", "San Francisco 49ers", "1st Half", lines("2.5", "-110", "-2.5", "-110", "24.5", "-110", "-110")),
			event("2013-09-07 16:00", "NCAA Football", "Florida State", "Pittsburgh", "Game", lines("-10", "-110", "10", "-110", "55.5", "-115", "-105")),
			event("2013-09-14 19:30", "NCAA Football", "Texas", "BYU", "Game", lines("-7", "-110", "7", "-110", "59", "-110", "even")),
			event("2013-09-14 19:30", "NCAA Football", "Texas", "BYU", "2nd Half", lines("-3", "-110", "3", "-110", "28", "-110", "-110"))),
		"betonline-Basketball.xml", betonline(
			event("2013-11-05 00:00", "NBA Basketball", "Chicago Bulls", "Miami Heat", "Game", lines("5.5", "-110", "-5.5", "-110", "189.5", "-110", "-110")),
			event("2013-11-06 03:30", "NBA Basketball", "Houston Rockets", "Los Angeles Lakers", "Game", lines("-6", "-105", "6", "even", "208", "-110", "-110")),
			event("2013-11-06 03:30", "NBA Basketball", "Houston Rockets", "Los Angeles Lakers", "1st Half", lines("-3", "-110", "3", "-110", "104", "-110", "-110")),
			event("2013-11-09 00:00", "NCAA Basketball", "Duke", "Kansas", "Game", lines("1.5", "-110", "-1.5", "-110", "151", "-110", "-110")),
			event("2013-11-12 02:00", "NCAA Basketball", "Michigan State", "Kentucky", "Game", lines("4", "-110", "-4", "-110", "144.5", "even", "-115")),
			event("2013-11-12 02:00", "NCAA Basketball", "Michigan State", "Kentucky", "1st Half", lines("2", "-110", "-2", "-110", "70", "-110", "-110"))),
		"betonline-Hockey.xml", betonline(
			event("2013-10-03 23:00", "NHL Hockey", "Toronto Maple Leafs", "Montreal Canadiens", "Game", tags("total_points=5.5", "over_adjust=-120", "under_adjust=100", "moneyline=-135", "moneyline=115")),
			event("2013-10-06 02:00", "NHL Hockey", "Chicago Blackhawks", "Vancouver Canucks", "Game", tags("total_points=5", "over_adjust=-110", "under_adjust=-110", "moneyline=-120", "moneyline=even")),
			event("2013-10-06 02:00", "NHL Hockey", "Chicago Blackhawks", "Vancouver Canucks", "1st Period", tags("total_points=1.5", "over_adjust=-110", "under_adjust=-110", "moneyline=-110", "moneyline=-110")),
			event("2013-10-04 16:00", "KHL Hockey", "CSKA Moscow", "SKA Saint Petersburg", "Game", tags("total_points=4.5", "over_adjust=-110", "under_adjust=-110", "moneyline=-150", "moneyline=130"))),
		"bestecasino-204.xml", bestecasino(
			tags("Date=2013-09-08 13:05", "AwayTeam=New York Yankees", "HomeTeam=Boston Red Sox", "Total=8.5", "OverPrice=-110", "UnderPrice=-110",
					"Line=1.5", "AwayTeamPrice=+145", "HomeTeamPrice=-165", "AwayTeamMoneyLine=+125", "HomeTeamMoneyLine=-135"),
			tags("Date=2013-09-09 16:10", "AwayTeam=Los Angeles Dodgers", "HomeTeam=San Francisco Giants", "Total=7", "OverPrice=even", "UnderPrice=-115",
					"Line=-1.5", "AwayTeamPrice=+130", "HomeTeamPrice=-150", "AwayTeamMoneyLine=-120", "HomeTeamMoneyLine=+110")),
		"bestecasino-180.xml", bestecasino(
			tags("Date=2013-09-14 11:45", "AwayTeam=Arsenal", "HomeTeam=Sunderland", "AwayTeamMoneyLine=-125", "TieMoneyLine=+260", "HomeTeamMoneyLine=+340"),
			tags("Date=2013-09-14 14:00", "AwayTeam=Chelsea", "HomeTeam=Everton", "AwayTeamMoneyLine=+120", "TieMoneyLine=even", "HomeTeamMoneyLine=+235")),
	};

	/**
	 * A fresh folder per test, deleted afterwards, which is why restoreFeeds must point the
	 * replacement away from it.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Static so it survives across the parameterized instances and is captured only once.
	 */
	static File samples;

	final Class<? extends Activity> screen;
	/**
	 * Column ids are "linearLayout" + key + "Results..."; button ids start with lower(key).
	 */
	final String key;
	final int button;
	final String[] rows;

	public PicksScreensTest(Class<? extends Activity> screen, String key, int button, String[] rows) {
		this.screen = screen;
		this.key = key;
		this.button = button;
		this.rows = rows;
	}

	@Before
	public void host() throws Exception {
		Host.start();
		// Only the first test captures it, before any serve() has changed it, so every later test
		// restores the sample folder and not a deleted temporary one.
		if (samples == null) {
			samples = Host.servers.feeds.folder;
		}
	}

	@After
	public void restoreFeeds() {
		Host.servers.feeds.folder = samples;
	}

	@Test
	public void showsOneRowPerGameOfItsLeagueTogglesOddsAndGoesBack() throws Exception {
		// All five feed files are written, so each screen also meets other sports' and other
		// leagues' games that it must leave out.
		serve(tmp.newFolder(), feeds);
		Activity a = fromMenu(screen, button);
		// assertArrayEquals compares position by position, so an extra, missing or reordered game
		// fails here.
		assertArrayEquals(rows, rows(a, key).toArray());
		String odds = text(a, key, "Odds");
		// Each sport's feed holds one "even" price; the odds column must show it as (+100), never
		// as the word, and without a doubled plus sign.
		assertTrue(odds, odds.contains("(+100)") && !odds.contains("even") && !odds.contains("++"));

		View oddsColumn = view(a, "linearLayout" + key + "ResultsOdds");
		View toggle = view(a, lower(key) + "ToggleOdds");
		assertEquals(View.GONE, oddsColumn.getVisibility());
		toggle.performClick();
		assertEquals(View.VISIBLE, oddsColumn.getVisibility());
		toggle.performClick();
		assertEquals(View.GONE, oddsColumn.getVisibility());

		view(a, lower(key) + "Back").performClick();
		// isFinishing is true once the back button has made the screen call finish().
		assertTrue(a.isFinishing());
	}

	@Test
	public void emptyFeedShowsNoPicksFound() throws Exception {
		serve(tmp.newFolder());
		// Built directly, so the screen gets a default intent rather than the menu's.
		assertNoPicksFound(loaded(Robolectric.buildActivity(screen).setup().get()), key);
	}

	static void assertNoPicksFound(Activity a, String key) {
		assertEquals(0, rows(a, key).size());
		// The loading dialog has closed by now, so the latest dialog must be the nothing-found
		// one.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("No Picks Found!", shadowOf(dialog).getTitle());
		assertTrue(((TextView) dialog.findViewById(R.id.nothingFoundText)).getText().toString().startsWith("No picks were found."));
		dialog.findViewById(R.id.buttonOKnothingFound).performClick();
		assertFalse(dialog.isShowing());
	}

	/** Presses the MainMenu button and starts the screen it asks for, and waits for its feed. */
	static <T extends Activity> T fromMenu(Class<T> screen, int button) throws Exception {
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		menu.findViewById(button).performClick();
		// The menu only records the intent; passing it to buildActivity lets the screen receive
		// whatever the button put in it.
		Intent next = shadowOf(menu).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return loaded(Robolectric.buildActivity(screen, next).setup().get());
	}

	/** Waits until the screen's loading dialog is gone, i.e. its feed task has finished. */
	static <T extends Activity> T loaded(T activity) throws Exception {
		Dialog loading = ShadowDialog.getLatestDialog();
		// The dialog is read once, before waiting. If it is not a ProgressDialog, or there is
		// none, the condition holds at once; otherwise Host.settleUntil keeps going until it is
		// dismissed or the 20000 limit passes.
		assertTrue("feed not loaded", Host.settleUntil(() -> !(loading instanceof ProgressDialog && loading.isShowing()), 20000));
		return activity;
	}

	/** The rows shown: the teams column's and the picks column's added texts, side by side. */
	static List<String> rows(Activity a, String key) {
		List<String> teams = texts(a, "linearLayout" + key + "ResultsTeamsDate");
		List<String> picks = texts(a, "linearLayout" + key + "ResultsPicks");
		List<String> rows = new ArrayList<>();
		// Runs to the longer column and pads the shorter with "", so two teams and one pick give a
		// second row "teams / " instead of a silently dropped game.
		for (int i = 0; i < Math.max(teams.size(), picks.size()); i++) {
			rows.add((i < teams.size() ? teams.get(i) : "") + " / " + (i < picks.size() ? picks.get(i) : ""));
		}
		return rows;
	}

	static String text(Activity a, String key, String column) {
		return String.join(" / ", texts(a, "linearLayout" + key + "Results" + column));
	}

	/** The texts the screen added to a column (its title has an id, the added views have none). */
	static List<String> texts(Activity a, String column) {
		ViewGroup group = (ViewGroup) view(a, column);
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			// Children with an id, such as the column's title, are skipped.
			if (child instanceof TextView && child.getId() == View.NO_ID) {
				// Collapsing whitespace turns a multi-line entry, such as a date line followed by
				// a teams line, into the single-space form the expected rows use.
				texts.add(((TextView) child).getText().toString().trim().replaceAll("\\s+", " "));
			}
		}
		return texts;
	}

	static View view(Activity a, String id) {
		// Ids are resolved by name because they are built from the key; an unknown name gives
		// identifier 0.
		return a.findViewById(a.getResources().getIdentifier(id, "id", a.getPackageName()));
	}

	static String lower(String key) {
		// Only the first character changes: "MajorLeagueBaseball" gives "majorLeagueBaseball".
		return Character.toLowerCase(key.charAt(0)) + key.substring(1);
	}

	/** Writes the feed files (name, content, ...) into the folder and points the feeds' replacement at it. */
	static void serve(File folder, String... files) throws Exception {
		// Files come as name, content pairs; an odd count throws on files[i + 1], and no files
		// only repoints the folder.
		for (int i = 0; i < files.length; i += 2) {
			Files.write(new File(folder, files[i]).toPath(), files[i + 1].getBytes(StandardCharsets.UTF_8));
		}
		Host.servers.feeds.folder = folder;
	}

	static String betonline(String... events) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<line_feed>" + String.join("\n", events) + "</line_feed>";
	}

	static String event(String date, String league, String away, String home, String period, String lines) {
		// Participants are written away first, then home; the period holds its description and
		// then the spread and total from lines().
		return "<event>" + tags("event_datetimeGMT=" + date, "league=" + league)
				+ "<participant>" + tags("participant_name=" + away) + "</participant>"
				+ "<participant>" + tags("participant_name=" + home) + "</participant>"
				+ "<period>" + tags("period_description=" + period) + lines + "</period></event>";
	}

	/** A betonline period's spread and total. */
	static String lines(String visiting, String visitingAdjust, String home, String homeAdjust, String total, String over, String under) {
		// Prices pass through as text, so "even" reaches the app unchanged.
		return "<spread>" + tags("spread_visiting=" + visiting, "spread_adjust_visiting=" + visitingAdjust, "spread_home=" + home,
				"spread_adjust_home=" + homeAdjust) + "</spread><total>" + tags("total_points=" + total, "over_adjust=" + over, "under_adjust=" + under) + "</total>";
	}

	static String bestecasino(String... games) {
		// Joining with "</Game>\n<Game>" between one opening and one closing tag wraps each game
		// string in its own Game element.
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Lines>" + "<Game>" + String.join("</Game>\n<Game>", games) + "</Game></Lines>";
	}

	/** name=value pairs as elements. */
	static String tags(String... pairs) {
		StringBuilder s = new StringBuilder();
		for (String p : pairs) {
			// The name ends at the first '=' and the rest is the value: "total_points=5.5" gives
			// <total_points>5.5</total_points>. A pair with no '=' makes substring(0, -1) throw.
			String name = p.substring(0, p.indexOf('='));
			s.append('<').append(name).append('>').append(p.substring(p.indexOf('=') + 1)).append("</").append(name).append('>');
		}
		return s.toString();
	}
}
