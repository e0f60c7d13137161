/*
 * Plays quizzes through the real screens: it opens the quiz list from the intro screen, picks a
 * quiz and taps answers by their labels. The follow and screen helpers take the next recorded
 * activity start, check its target class and build that activity. Timing depends on Host.settle,
 * which waits out the app's delayed steps. The tests check scoring, the end dialog's messages, the
 * leaderboard, a repeated tap, timer expiry after a replaced question, and an answer given just
 * before the screen leaves the foreground.
 */
package com.valvobex.features.quiz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belriria.winningsportspicks.Host;
import com.belriria.winningsportspicks.MainMenu;
import com.valvobex.Valvobex;
import com.valvobex.api.ValvobexScore;
import com.valvobex.features.scores.ValvobexScoresActivity;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Quizzes come from stubs/data/quizzes.json: "Football Basics" (two questions, free) is the first. */
@RunWith(RobolectricTestRunner.class)
public class ValvobexQuizActivityTest {
	MainMenu menu;

	@Before
	public void start() throws Exception {
		menu = Host.launch();
		// Clears the starts recorded during launch, so the first screen() call sees only starts
		// made by the test.
		shadowOf(menu).clearNextStartedActivities();
	}

	static int id(String name) {
		return ValvobexResources.getResourceId(name);
	}

	static <T extends Activity> T follow(Activity from, Class<T> type) {
		return screen(from, type).get();
	}

	static <T extends Activity> ActivityController<T> screen(Activity from, Class<T> type) {
		// Each call takes one intent off the recorded queue, so calls must follow the order in
		// which the screens were started.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull(intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup();
	}

	/** The quiz list as the user reaches it: Valvobex.openQuiz, then "more quizzes". */
	static ValvobexQuizzesActivity openQuizzes(MainMenu menu) throws Exception {
		Valvobex.openQuiz(menu);
		Host.settle(200);
		ValvobexQuizIntroActivity intro = follow(menu, ValvobexQuizIntroActivity.class);
		intro.findViewById(id("id/valvobexMore")).performClick();
		ValvobexQuizzesActivity quizzes = follow(intro, ValvobexQuizzesActivity.class);
		Host.settle(1000);
		return quizzes;
	}

	static void pick(ValvobexQuizzesActivity quizzes, int position) {
		ListView list = (ListView) quizzes.findViewById(id("id/valvobexList"));
		// performItemClick needs a row view, so a fresh one is built from the adapter for that
		// position.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
	}

	ActivityController<ValvobexQuizActivity> playFirstQuiz() throws Exception {
		ValvobexQuizzesActivity quizzes = openQuizzes(menu);
		pick(quizzes, 0);
		ActivityController<ValvobexQuizActivity> quiz = screen(quizzes, ValvobexQuizActivity.class);
		Host.settle(1000);
		return quiz;
	}

	static void answer(ValvobexQuizActivity quiz, String question, String answer) throws Exception {
		choice(quiz, question, answer).performClick();
		// Waits 1300 ms so the answer's feedback and the next question, or the end dialog, have
		// time to appear.
		Host.settle(1300);
	}

	/** The button of an answer to the question shown. */
	static View choice(ValvobexQuizActivity quiz, String question, String answer) {
		// Checks the shown question first, so a test fails at the question it expected rather than
		// at a missing answer. If no button has the given label, an AssertionError is thrown.
		assertEquals(question, text(quiz, "id/valvobexText1"));
		ViewGroup answers = (ViewGroup) quiz.findViewById(id("id/valvobexLayout2"));
		for (int i = 0; i < answers.getChildCount(); i++) {
			View button = answers.getChildAt(i);
			if (answer.equals(((TextView) button.findViewById(id("id/valvobexQuizButtonText"))).getText().toString())) {
				return button;
			}
		}
		throw new AssertionError("no answer " + answer);
	}

	static String text(Activity activity, String name) {
		return ((TextView) activity.findViewById(id(name))).getText().toString();
	}

	static String text(Dialog dialog, String name) {
		return ((TextView) dialog.findViewById(id(name))).getText().toString();
	}

	@Test
	public void rightAnswersToTheEndGiveAScoreOnTheQuizLeaderboard() throws Exception {
		ValvobexQuizActivity quiz = playFirstQuiz().get();
		answer(quiz, "How many points is a touchdown worth?", "6");
		answer(quiz, "How many players per side are on the field?", "11");

		Dialog end = ShadowDialog.getLatestDialog();
		assertEquals(quiz.getString(id("string/valvobex_text_quiz_end_success_message")), text(end, "id/valvobexQuizEndMessage"));
		// Keeps only the digits, so a message such as "You scored 25 points" becomes "25" before
		// it is parsed.
		String shown = text(end, "id/valvobexQuizEndScoredPointsMessage").replaceAll("\\D", "");
		assertTrue(Integer.parseInt(shown) >= 20);

		end.findViewById(id("id/valvobexQuizEndHighScoresButton")).performClick();
		ValvobexScoresActivity scores = follow(quiz, ValvobexScoresActivity.class);
		Host.settle(1000);
		ListView list = (ListView) scores.findViewById(id("id/valvobexList"));
		boolean found = false;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			ValvobexScore row = (ValvobexScore) list.getAdapter().getItem(i);
			// Using |= keeps found true once any row matches the current user with the shown
			// score. The row's score is rounded before it is compared.
			found |= row.user.userId.equals(ValvobexPreferences.instance.userInfo.userId) && Math.round(row.score) == Integer.parseInt(shown);
		}
		assertTrue("own score " + shown + " on the leaderboard", found);
	}

	@Test
	public void aSecondTapOnTheAnswerCountsItOnce() throws Exception {
		ValvobexQuizActivity quiz = playFirstQuiz().get();
		View six = choice(quiz, "How many points is a touchdown worth?", "6");
		// Both taps happen before any settling, so the second lands while the first answer is
		// still being handled.
		six.performClick();
		six.performClick();
		Host.settle(1300);

		assertEquals("How many players per side are on the field?", text(quiz, "id/valvobexText1"));
		// The subtitle shows the points so far, and the test allows at most 15, the amount for one
		// answered question.
		assertTrue("one question's points at most", Integer.parseInt(text(quiz, "id/valvobexTitleSubtitle2")) <= 15);
		Dialog end = ShadowDialog.getLatestDialog();
		assertTrue("no end dialog after the first question", end == null || !end.isShowing());
	}

	@Test
	public void aReplacedQuestionRunsOutOfTimeOnce() throws Exception {
		ValvobexQuizActivity quiz = playFirstQuiz().get();
		quiz.findViewById(id("id/valvobexTitleRightButton")).performClick();
		Host.settle(200);
		quiz.findViewById(id("id/valvobexQuizHintReplaceQuestion")).performClick();
		assertEquals("How many points is a field goal worth?", text(quiz, "id/valvobexText1"));

		// A one-element array lets the lambda increment a counter the test can read afterwards.
		int[] timeouts = new int[1];
		quiz.quizProgress.setCompletionHandler(() -> timeouts[0]++);
		// Lets the replaced question's timer run out. The handler counts every completion, and
		// exactly one must occur.
		Host.settle(16500);
		assertEquals(1, timeouts[0]);
	}

	@Test
	public void aWrongAnswerJustBeforeLeavingShowsTheEndOnReturn() throws Exception {
		ActivityController<ValvobexQuizActivity> quiz = playFirstQuiz();
		choice(quiz.get(), "How many points is a touchdown worth?", "3").performClick();
		// The screen is paused and stopped before settling, so the answer's delayed step runs
		// while the quiz is in the background. The end dialog must still be showing after resume.
		quiz.pause().stop();
		Host.settle(1300);
		quiz.start().resume();

		Dialog end = ShadowDialog.getLatestDialog();
		assertTrue(end != null && end.isShowing());
		assertEquals(quiz.get().getString(id("string/valvobex_text_quiz_end_failure_message")), text(end, "id/valvobexQuizEndMessage"));
	}

	@Test
	public void aWrongAnswerEndsTheGameWithTheFailureMessage() throws Exception {
		ValvobexQuizActivity quiz = playFirstQuiz().get();
		answer(quiz, "How many points is a touchdown worth?", "3");

		Dialog end = ShadowDialog.getLatestDialog();
		assertNotNull(end);
		assertEquals(quiz.getString(id("string/valvobex_text_quiz_end_failure_message")), text(end, "id/valvobexQuizEndMessage"));
		assertEquals(String.format(quiz.getString(id("string/valvobex_text_quiz_end_score_message")), 0),
				text(end, "id/valvobexQuizEndScoredPointsMessage"));
	}
}
