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
import org.robolectric.shadows.ShadowDialog;

/** Quizzes come from stubs/data/quizzes.json: "Football Basics" (two questions, free) is the first. */
@RunWith(RobolectricTestRunner.class)
public class ValvobexQuizActivityTest {
	MainMenu menu;

	@Before
	public void start() throws Exception {
		menu = Host.launch();
		shadowOf(menu).clearNextStartedActivities();
	}

	static int id(String name) {
		return ValvobexResources.getResourceId(name);
	}

	static <T extends Activity> T follow(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull(intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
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
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
	}

	ValvobexQuizActivity playFirstQuiz() throws Exception {
		ValvobexQuizzesActivity quizzes = openQuizzes(menu);
		pick(quizzes, 0);
		ValvobexQuizActivity quiz = follow(quizzes, ValvobexQuizActivity.class);
		Host.settle(1000);
		return quiz;
	}

	static void answer(ValvobexQuizActivity quiz, String question, String answer) throws Exception {
		assertEquals(question, ((TextView) quiz.findViewById(id("id/valvobexText1"))).getText().toString());
		ViewGroup answers = (ViewGroup) quiz.findViewById(id("id/valvobexLayout2"));
		for (int i = 0; i < answers.getChildCount(); i++) {
			View button = answers.getChildAt(i);
			if (answer.equals(((TextView) button.findViewById(id("id/valvobexQuizButtonText"))).getText().toString())) {
				button.performClick();
				Host.settle(1300);
				return;
			}
		}
		throw new AssertionError("no answer " + answer);
	}

	static String text(Dialog dialog, String name) {
		return ((TextView) dialog.findViewById(id(name))).getText().toString();
	}

	@Test
	public void rightAnswersToTheEndGiveAScoreOnTheQuizLeaderboard() throws Exception {
		ValvobexQuizActivity quiz = playFirstQuiz();
		answer(quiz, "How many points is a touchdown worth?", "6");
		answer(quiz, "How many players per side are on the field?", "11");

		Dialog end = ShadowDialog.getLatestDialog();
		assertEquals(quiz.getString(id("string/valvobex_text_quiz_end_success_message")), text(end, "id/valvobexQuizEndMessage"));
		String shown = text(end, "id/valvobexQuizEndScoredPointsMessage").replaceAll("\\D", "");
		assertTrue(Integer.parseInt(shown) >= 20);

		end.findViewById(id("id/valvobexQuizEndHighScoresButton")).performClick();
		ValvobexScoresActivity scores = follow(quiz, ValvobexScoresActivity.class);
		Host.settle(1000);
		ListView list = (ListView) scores.findViewById(id("id/valvobexList"));
		boolean found = false;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			ValvobexScore row = (ValvobexScore) list.getAdapter().getItem(i);
			found |= row.user.userId.equals(ValvobexPreferences.instance.userInfo.userId) && Math.round(row.score) == Integer.parseInt(shown);
		}
		assertTrue("own score " + shown + " on the leaderboard", found);
	}

	@Test
	public void aWrongAnswerEndsTheGameWithTheFailureMessage() throws Exception {
		ValvobexQuizActivity quiz = playFirstQuiz();
		answer(quiz, "How many points is a touchdown worth?", "3");

		Dialog end = ShadowDialog.getLatestDialog();
		assertNotNull(end);
		assertEquals(quiz.getString(id("string/valvobex_text_quiz_end_failure_message")), text(end, "id/valvobexQuizEndMessage"));
		assertEquals(String.format(quiz.getString(id("string/valvobex_text_quiz_end_score_message")), 0),
				text(end, "id/valvobexQuizEndScoredPointsMessage"));
	}
}
