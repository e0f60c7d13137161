/*
 * Runs a timed multiple-choice quiz. onCreate wires up the title bar, the coin purchase buttons,
 * the three paid hint buttons and the progress timer, then startQuiz resets the score and fetches
 * the quiz by id. When the quiz arrives, setQuestion builds one answer button per answer. A tap
 * goes to setCorrectMode, which scores the pick, marks the correct answers and, one second later,
 * either moves to the next question or opens the end dialog, which a timer timeout also opens.
 * Shared fields such as iQuestion, curQuestion, the per-question hint flags and endDialogOpen link
 * these steps, and the pause fields hold back the end dialog while the activity is in the
 * background.
 */
package com.valvobex.features.quiz;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexQuiz;
import com.valvobex.api.ValvobexUser;
import com.valvobex.controller.ValvobexStoreController;
import com.valvobex.events.ValvobexEventLogger;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.features.ValvobexTitleBar;
import com.valvobex.features.apps.ValvobexAppDiscoveryActivity;
import com.valvobex.features.quiz.timer.ValvobexQuizProgress;
import com.valvobex.features.quiz.timer.ValvobexQuizTimerBlinkHandler;
import com.valvobex.features.quiz.timer.ValvobexQuizTimerCompletionHandler;
import com.valvobex.features.scores.ValvobexScoresActivity;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexAppAdsUtils;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexHttpFetcher;
import com.valvobex.utils.ValvobexHttpResponseHandler;
import com.valvobex.utils.ValvobexUtils;
import com.valvobex.utils.iabhelper.ValvobexSkuDetails;

import java.util.Random;

/**
 * Implements the GUI of the quiz.
 */
public class ValvobexQuizActivity extends ValvobexFeatureActivity { 
	
	TextView questionText;
	/**
	 * Holds one answer button per answer of curQuestion, each tagged with its answer. leave2,
	 * showHits and setCorrectMode cast every child to an answer button and read that tag, so
	 * nothing else may be added here.
	 */
	LinearLayout layout;
	View timeBonusInternalView;
	/**
	 * Shown only when a correct answer earns a positive time bonus. The bonus animation's end and
	 * the next setQuestion hide it again.
	 */
	View timeBonusView;
	
	private TextView scoreTextView;
	
	protected ValvobexQuiz quiz;
	/**
	 * Created on the activity's thread, so the delayed step after an answer runs on the UI thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Index into quiz.questions of the question on screen. Only the delayed step after an answer
	 * increments it, so after the last answer it equals the question count, which the end dialog
	 * checks.
	 */
	int iQuestion = 0;
	private int score = 0;	
	int quizId;	
	/**
	 * Set by setQuestion and null before the first question is shown; the hint checks and useCoins
	 * read it.
	 */
	private ValvobexQuiz.ValvobexQuestion curQuestion;
	private boolean hintViewOpen;
	private boolean leave2Used = false;
	private boolean showHitsUsed = false;
	private boolean questionAnswered = false;
	private boolean quizPaused = false;
	/**
	 * The outcome of a game that ended while the activity was in the background; its end dialog
	 * is shown on resume. Null when none is waiting.
	 */
	private Boolean endWhilePaused = null;
	
	/**
	 * Stays -1 until the server hands back a request id through gotId. Later setScore calls in the
	 * same game send that id back, and startQuiz resets it to -1.
	 */
	int scoreRequestId = -1;
	
	/**
	 * True from the moment the end dialog is built until one of its buttons dismisses it.
	 * setQuestion and displayQuizEndDialog both return early while it is set.
	 */
	boolean endDialogOpen;
	
	ValvobexTitleBar titleBar;
	ValvobexQuizProgress quizProgress;
	
	/**
	 * Collects one "questionId,answerId" pair per answered question, joined by "|"; for example
	 * "7,22|9,30" after two answers. startQuiz resets it to "", and reportQuiz sends it only when
	 * it is non-empty.
	 */
	private String reportString;
	
	/**
	 * Coin costs of the hints and of continuing a lost game. They are shown on the hint buttons
	 * and checked against the user's coin balance.
	 */
	static int coinsForHintLeaveTwo = 10;
	static int coinsForHintReplaceQuestion = 10;
	static int coinsForHintPopularAnswer = 15;
	static int coinsToConitueGame = 50;
	
	/**
	 * Null until the ad request answers. The end dialog shows the reward button only when it is
	 * non-null.
	 */
	String freeAppUrl = null;
	
	/**
	 * Requests an ad under the key "free" and stores the response text as the reward URL. Errors
	 * and network warnings leave the previous value untouched.
	 */
	final void getFreeApp() {
		ValvobexAppAdsUtils.getApplovinAd("free", new ValvobexHttpResponseHandler() {

			@Override
			public void handleResponse(ValvobexHttpFetcher httpFetcher, String text) {
				freeAppUrl = text;
			}

			@Override
			public void handleError(ValvobexHttpFetcher httpFetcher, Exception e) {}

			@Override
			public void handleNetworkWarning(ValvobexHttpFetcher httpFetcher) {}

		});		
	}
	
	/**
	 * Finds an adequate reserve question for the question passed in. If a reserve was found,
	 * it is removed from the list of available reserves. A good reserve question has a level
	 * at least that of the question passed in, or a lower one if such a reserve does not exist.
	 * @param baseQuestion the question for which a reserve is searched for.
	 * @return a good reserve for the question that was passed, or null if such a reserve
	 * was not found.
	 */
	private ValvobexQuiz.ValvobexQuestion findReserve(ValvobexQuiz.ValvobexQuestion baseQuestion) {
		// With no reserve list at all, no replacement is possible.
		if (quiz.reserves == null) {
			return null;
		}
		// Each pass scans the reserves in list order for the first whose level is at least
		// `level`, then lowers `level` by one, down to 0. Example: base level 3 and reserve levels
		// [1, 2]: the level-3 pass finds nothing and the level-2 pass picks index 1. A base level
		// below 0 skips the loop and yields null.
		int level = baseQuestion.level;
		int idxReserve = -1;
		while (idxReserve == -1 && level >= 0) {
			//Search for a reserve with at least the given level.
			for (int i = 0; i < quiz.reserves.size(); i++) {
				if (quiz.reserves.get(i).level >= level) {
					idxReserve = i;
					break;
				}
			}
			level--;
		}
		if (idxReserve == -1) {
			return null;
		} else {
			// Removing the reserve means each one is used at most once. It takes over the score
			// and time bonus of the question it replaces, so the swap does not change what the
			// slot is worth.
			ValvobexQuiz.ValvobexQuestion reserve = quiz.reserves.remove(idxReserve);
			reserve.score = baseQuestion.score;
			reserve.timeBonus = baseQuestion.timeBonus;
			return reserve;
		}
	}
	
	/**
	 * Calls the superclass back handling directly, which bypasses the confirmation dialog in this
	 * class's onBackPressed.
	 */
	final void handleQuizEnd() {
		super.onBackPressed();
	}
	
	final boolean isLeaveTwoHintDisabled() {
		int coins = ValvobexPreferences.instance.user.coins;
		// Disabled once used for this question, when two or fewer answers remain so that none
		// could be removed, or when coins fall below the cost.
		return leave2Used || curQuestion.answers.size() <= 2 || coins < coinsForHintLeaveTwo;		
	}
	
	final boolean isPopularAnswerHintDisabled() {
		int coins = ValvobexPreferences.instance.user.coins;
		return showHitsUsed || coins < coinsForHintPopularAnswer;		
	}
	
	final boolean isReplaceQuestionHintDisabled() {
		int coins = ValvobexPreferences.instance.user.coins;
		// Has no per-question flag; it stays available while reserves remain and coins suffice.
		return quiz.reserves == null || quiz.reserves.size() == 0 || coins < coinsForHintReplaceQuestion;		
	}
	
	/**
	 * Reports the answers given in this quiz to the Valvobex servers.
	 */
	final void reportQuiz() {
		// An empty string means no answer was picked, so nothing is sent.
		if (!reportString.equals("")) {
			new ValvobexProtocolWrapper(null).reportQuiz(quizId, reportString);
		}
		
	}
	
	/**
	 * Refreshes the coin count and enables each hint button from its disabled check. It runs when
	 * the hint overlay opens and after a coin purchase finishes.
	 */
	final void setHints() {
		TextView coinsText = (TextView) findViewById(ValvobexResources.getResourceId("id/valvobexUserCoins"));
		coinsText.setText("" + ValvobexPreferences.instance.user.coins);
		
		ValvobexHintButton button = (ValvobexHintButton) findViewById(ValvobexResources.getResourceId("id/valvobexQuizHintLeaveTwo"));
		if (isLeaveTwoHintDisabled()) {
			button.setButtonEnabled(false);
		} else {
			button.setButtonEnabled(true);
		}
		
		button = (ValvobexHintButton) findViewById(ValvobexResources.getResourceId("id/valvobexQuizHintReplaceQuestion"));
		if (isReplaceQuestionHintDisabled()) {
			button.setButtonEnabled(false);
		} else {
			button.setButtonEnabled(true);
		}
		
		button = (ValvobexHintButton) findViewById(ValvobexResources.getResourceId("id/valvobexQuizHintPopularAnswer"));
		if (isPopularAnswerHintDisabled()) {
			button.setButtonEnabled(false);
		} else {
			button.setButtonEnabled(true);
		}		
	}
	
	/**
	 * Sets a question in the GUI.
	 * @param fadeUpdate passed on to the progress view's question update.
	 */
	final void setQuestion(boolean fadeUpdate) {
		// Leaves the screen unchanged when there are no questions or while the end dialog is open.
		// The continue button therefore clears endDialogOpen before calling this.
		if (quiz.questions.size() == 0 || endDialogOpen) {
			return;
		}
		//Disable time alert, if on.
		titleBar.setIconAnimation(false);
		curQuestion = quiz.questions.get(iQuestion);
		questionText.setText(curQuestion.question);
		// Clears the previous question's answer buttons before the new ones are added.
		layout.removeAllViewsInLayout();
	    for (ValvobexQuiz.ValvobexQuestion.ValvobexAnswer answer : curQuestion.answers) {
			ValvobexQuizAnswerButton button = new ValvobexQuizAnswerButton(this, null);
			// The tag carries the answer, so click handlers and the hints read its correct flag
			// and id from the button itself.
			button.setTag(answer);
			button.setOnClickListener(new View.OnClickListener() {					
				@Override
				public void onClick(View v) {
					setCorrectMode((ValvobexQuizAnswerButton)v);					
				}
			});
			layout.addView(button);
			// The layout params are read after addView because the LinearLayout assigns them when
			// the child is added. Here they get a 10 dp top margin.
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)button.getLayoutParams();
			params.topMargin = ValvobexUtils.dpToPx(10, this);
			button.setLayoutParams(params);
			button.setText(answer.answer);
		}
	    // The per-question hints, and a pick, are available again for every new question.
	    leave2Used = false;
	    showHitsUsed = false;
	    questionAnswered = false;
	    timeBonusView.setVisibility(View.GONE);
	    // The progress view is made visible again here because startQuiz hides it until the quiz
	    // loads.
	    quizProgress.setVisibility(View.VISIBLE);
	    quizProgress.setQuestion(iQuestion, fadeUpdate);
	}
	
	/**
	 * Set the score on the Valvobex servers.
	 */
	private void setScore() {
		ValvobexEventListener listener = new ValvobexEventListener() {
			@Override
			public void gotId(int requestId) {
				// Keeps the server's request id so that later score updates in this game pass it
				// back.
				scoreRequestId = requestId;
			}
		};
		// The level key "quiz_" plus the quiz id matches the key the high scores button passes to
		// the scores screen.
		new ValvobexProtocolWrapper(listener).setScore(score, "quiz_"+quizId, scoreRequestId);		
	}
	
	/**
	 * Resets all per-game state and hides the quiz views behind a progress bar until the quiz
	 * arrives. Both onCreate and the end dialog's new game button call this.
	 */
	final void startQuiz() {
		iQuestion = 0;
		score = 0;
		scoreRequestId = -1;
		reportString = "";
		scoreTextView.setText("" + score);
		questionText.setVisibility(View.INVISIBLE);
	    layout.setVisibility(View.INVISIBLE);
	    timeBonusView.setVisibility(View.INVISIBLE);
	    timeBonusInternalView.setVisibility(View.INVISIBLE);
	    quizProgress.setVisibility(View.INVISIBLE);
	    ValvobexDisplayUtils.setProgressBar(this, true);
	    
	    ValvobexEventListener listener = new ValvobexEventListener() {				
			@Override
			public void gotQuiz(ValvobexQuiz quiz) {
				// The quiz reference is stored in the callback itself, while all view work is
				// posted through runOnUiThread, since views may only be touched on the UI thread.
				ValvobexQuizActivity.this.quiz = quiz;
				ValvobexQuizActivity.this.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						quizProgress.setQuiz(ValvobexQuizActivity.this.quiz);
						ValvobexDisplayUtils.setProgressBar(ValvobexQuizActivity.this, false);
						findViewById(ValvobexResources.getResourceId("id/valvobexLayout")).setVisibility(View.VISIBLE);
						questionText.setVisibility(View.VISIBLE);
						layout.setVisibility(View.VISIBLE);
						timeBonusInternalView.setVisibility(View.VISIBLE);
						// iQuestion was reset to 0, so this shows the first question with a fade.
						setQuestion(true);
						getFreeApp();
					}
				});
				
			}
		};
	    // Asks the server for the quiz whose id came from the launching intent; gotQuiz above
	    // continues the start.
	    new ValvobexProtocolWrapper(listener).getQuiz(quizId);
	    ValvobexEventLogger.instance.addEvent("quiz", "start", quizId);
	}
	
	/**
	 * Displays the quiz end dialog.
	 * @param success true if quiz ended successfully, otherwise false.
	 */
	public void displayQuizEndDialog(boolean success) {
		// onPause sets quizPaused, so an end dialog is not built while the activity is in the
		// background; onResume shows it. endDialogOpen keeps a timer timeout and an answer
		// callback from opening two dialogs.
		if (quizPaused || endDialogOpen) {
			// A game that ends while paused is remembered here. A second end while a dialog is
			// already open is dropped.
			if (!endDialogOpen) {
				endWhilePaused = success;
			}
			return;
		}
		//Disable time alert, if on.
		titleBar.setIconAnimation(false);
		
		// Stopping the progress timer keeps it from firing its completion handler after the dialog
		// is up.
		quizProgress.stop();
		
		endDialogOpen = true;
		
		// The score is sent every time the dialog opens, including after a paid continue, reusing
		// scoreRequestId once it is known.
		setScore();
		
		// A translucent full-screen dialog with a 0.6 dim behind it. It is not cancelable, so only
		// its own buttons close it and reset endDialogOpen.
		final Dialog dialog = new Dialog(ValvobexQuizActivity.this, android.R.style.Theme_Translucent_NoTitleBar);
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		params.dimAmount=0.6f;
		dialog.getWindow().setAttributes(params);
		dialog.setCancelable(false);
		dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		dialog.setContentView(ValvobexResources.getResourceId("layout/valvobex_quiz_end_dialog"));
		
		//Set congratulations / game over message
		TextView tv = (TextView)dialog.findViewById(ValvobexResources.getResourceId("id/valvobexQuizEndMessage"));
		String message;
		if (success) {
			message = getString(ValvobexResources.getResourceId("string/valvobex_text_quiz_end_success_message"));
			tv.setTextColor(getResources().getColor(ValvobexResources.getResourceId("color/valvobexQuizCongratulations")));
		} else {
			message = getString(ValvobexResources.getResourceId("string/valvobex_text_quiz_end_failure_message"));
			tv.setTextColor(getResources().getColor(ValvobexResources.getResourceId("color/valvobexQuizGameOver")));
		}
		tv.setText(message);
		
		message = String.format(getString(ValvobexResources.getResourceId("string/valvobex_text_quiz_end_score_message")), score);
		tv = (TextView)dialog.findViewById(ValvobexResources.getResourceId("id/valvobexQuizEndScoredPointsMessage"));
		tv.setText(message);
		
		ValvobexPurchaseHintsButton purchaseHintsButton = (ValvobexPurchaseHintsButton)dialog.findViewById(ValvobexResources.getResourceId("id/valvobexQuizPurchase100CoinsButton"));
		// The 100-coin purchase button is hidden when the store has no details for that product.
		ValvobexSkuDetails details = ValvobexStoreController.instance.getProductByKey("valvobex.coins.100");
		if (details == null) {
			purchaseHintsButton.setVisibility(View.GONE);
		} else {
			purchaseHintsButton.setVisibility(View.VISIBLE);
			purchaseHintsButton.setText(ValvobexStoreController.getProductTitle(details));
			purchaseHintsButton.setPrice(details.getPrice());
			purchaseHintsButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ValvobexQuizActivity.this, ValvobexQuizStoreActivity.class);
					startActivityForResult(intent, VALVOBEX_GENERAL_REQUEST_CODE);
				}
			});
		}
		
		ValvobexUser user = ValvobexPreferences.instance.user;
		
		//Use coins to conitnue playing
		View coinsToContinueEnd = dialog.findViewById(ValvobexResources.getResourceId("id/valvobexQuizEndCoinsToContinueOption"));
		message = String.format(getString(ValvobexResources.getResourceId("string/valvobex_text_quiz_end_coins_to_conitue_message")), coinsToConitueGame);
		TextView coinsToContinueButton = (TextView)dialog.findViewById(ValvobexResources.getResourceId("id/valvobexQuizEndCoinsToContinueButton"));
		coinsToContinueButton.setText(message);
		View overlay = dialog.findViewById(ValvobexResources.getResourceId("id/valvobexOverlayLayout"));
		// Continue is hidden after a win or once every question was used. Example: 10 questions
		// and a wrong pick at index 4 leave iQuestion at 5, so continuing is offered and shows
		// question 5. A timeout does not increment iQuestion, so continuing shows the same
		// question again. With fewer coins than the cost, the option is disabled under the
		// overlay.
		if (success || iQuestion >= quiz.questions.size()) {
			coinsToContinueEnd.setVisibility(View.GONE);
		} else if (user.coins < coinsToConitueGame) {
			coinsToContinueEnd.setEnabled(false);
			overlay.setVisibility(View.VISIBLE);
		} else {
			coinsToContinueEnd.setEnabled(true);
			overlay.setVisibility(View.GONE);
			coinsToContinueButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The local balance is lowered here and useCoins reports the spend for
					// curQuestion. endDialogOpen is cleared before setQuestion, which would
					// otherwise return early.
					ValvobexPreferences.instance.user.coins -= coinsToConitueGame;
					useCoins(coinsToConitueGame);
					endDialogOpen = false;
					dialog.dismiss();
					setQuestion(true);
				}
			});
		}
		
		//Free app reward
		View rewardEnd = dialog.findViewById(ValvobexResources.getResourceId("id/valvobexQuizEndFreeGameButton"));
		// The reward button starts hidden. It is shown below only when app rewards are on, the
		// score reaches the threshold and an ad URL has arrived.
		rewardEnd.setVisibility(View.GONE);		
		rewardEnd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ValvobexAppAdsUtils.clickWeb(ValvobexQuizActivity.this, 3);				
				Intent intent = new Intent(ValvobexQuizActivity.this, ValvobexAppDiscoveryActivity.class);
				// The discovery screen receives the ad URL fetched by getFreeApp under the extra
				// "clickUrl".
				intent.putExtra("clickUrl", freeAppUrl);
				startActivity(intent);
				ValvobexEventLogger.instance.addEvent("quiz", "reward-clicked", quizId);
			}
		});
		
		if (ValvobexPreferences.instance.applicationData.appReward && score >= ValvobexPreferences.instance.applicationData.appRewardQuizThreshold && freeAppUrl != null) {
			rewardEnd.setVisibility(View.VISIBLE);
			ValvobexEventLogger.instance.addEvent("quiz", "reward-displayed", quizId);
		}
		
		//Set play again button
		TextView newGame = (TextView)dialog.findViewById(ValvobexResources.getResourceId("id/valvobexQuizEndNewGameButton"));
		newGame.setText(getString(ValvobexResources.getResourceId("string/valvobex_text_quiz_end_new_game_message")));
		newGame.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Reports this game's answers before startQuiz clears reportString for the new
				// game.
				endDialogOpen = false;
				dialog.dismiss();
				reportQuiz();
				startQuiz();
			}
		});
		
		//Set high scores button
		TextView highScores = (TextView)dialog.findViewById(ValvobexResources.getResourceId("id/valvobexQuizEndHighScoresButton"));
		highScores.setText(getString(ValvobexResources.getResourceId("string/valvobex_text_quiz_end_high_scores_message")));
		highScores.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ValvobexQuizActivity.this, ValvobexScoresActivity.class);
				// Passes the same "quiz_" key that setScore uses, so the scores screen shows this
				// quiz's table.
				intent.putExtra("level", "quiz_"+quizId);
				intent.putExtra("type", 1);
				startActivityForResult(intent, VALVOBEX_GENERAL_REQUEST_CODE);
			}
		});		
		
		//Set suggest question button
		TextView suggestQuestion = (TextView)dialog.findViewById(ValvobexResources.getResourceId("id/valvobexQuizEndSuggestQuestionButton"));
		suggestQuestion.setText(getString(ValvobexResources.getResourceId("string/valvobex_text_quiz_end_suggest_question_message")));
		suggestQuestion.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ValvobexQuizActivity.this, ValvobexSuggestQuestionActivity.class);
				intent.putExtra("quizId", quizId);
				startActivity(intent);
			}
		});	
		
		//Set exit button
		TextView endExit = (TextView)dialog.findViewById(ValvobexResources.getResourceId("id/valvobexQuizEndExitButton"));
		endExit.setText(getString(ValvobexResources.getResourceId("string/valvobex_text_quit_end_exit_message")));
		endExit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Reports the answers and leaves through handleQuizEnd, skipping the back
				// confirmation.
				endDialogOpen = false;
				dialog.dismiss();
				reportQuiz();
				handleQuizEnd();
			}
		});	
		dialog.show();
		
		ValvobexEventLogger.instance.addEvent("quiz", "end", quizId);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ValvobexResources.getResourceId("layout/valvobex_quiz"));
		titleBar = initTitleBar();
		titleBar.setTitle(getString(ValvobexResources.getResourceId("string/valvobex_text_play_quiz")));
		Bundle bundle = getIntent().getExtras();
		// The launching intent must carry extras with "quizId"; everything loaded afterwards uses
		// this id.
		quizId = bundle.getInt("quizId");
		questionText = (TextView)findViewById(ValvobexResources.getResourceId("id/valvobexText1"));
		
		layout = (LinearLayout)findViewById(ValvobexResources.getResourceId("id/valvobexLayout2"));
		timeBonusView = findViewById(ValvobexResources.getResourceId("id/valvobexLayout3"));
		timeBonusInternalView = findViewById(ValvobexResources.getResourceId("id/valvobexLayout4"));
		
		// The title icon shows the hints image. The right title button opens the hint overlay and
		// the close button closes it.
		ImageView titleIcon = (ImageView)titleBar.findViewById(ValvobexResources.getResourceId("id/valvobexTitleIcon"));
		titleIcon.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_hints_black"));
		View rightTitle = findViewById(ValvobexResources.getResourceId("id/valvobexTitleRightButton"));
		rightTitle.setVisibility(View.VISIBLE);
		rightTitle.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				setHintView(true);				
			}
		});
		
		View closeButton = findViewById(ValvobexResources.getResourceId("id/valvobexClose"));
		closeButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				setHintView(false);				
			}
		});
		
		rightTitle.setBackgroundResource(ValvobexResources.getResourceId("drawable/valvobex_button_yellow_nav"));
		rightTitle.setPadding(0, 0, 0, 0);		
		
		View subtitleLayout = titleBar.findViewById(ValvobexResources.getResourceId("id/valvobexTitleSubtitleLayout"));
		subtitleLayout.setVisibility(View.VISIBLE);
		
		TextView textView = (TextView)titleBar.findViewById(ValvobexResources.getResourceId("id/valvobexTitleSubtitle1"));
		textView.setText(getString(ValvobexResources.getResourceId("string/valvobex_text_score_colon")));
		scoreTextView = (TextView)titleBar.findViewById(ValvobexResources.getResourceId("id/valvobexTitleSubtitle2"));
		
		//Purchase hints button
		ValvobexPurchaseHintsButton purchaseCoins100Button = (ValvobexPurchaseHintsButton) findViewById(ValvobexResources.getResourceId("id/valvobexQuizPurchase100CoinsButton"));				
		ValvobexSkuDetails details = ValvobexStoreController.instance.getProductByKey("valvobex.coins.100");
		// Shown only when the product details exist and the store is ready. When a purchase
		// finishes, setHints runs on the UI thread so the new coin count and hint states appear at
		// once.
		if (details == null || !ValvobexStoreController.instance.isStoreReady()) {
			purchaseCoins100Button.setVisibility(View.GONE);
		} else {
			purchaseCoins100Button.setVisibility(View.VISIBLE);
			purchaseCoins100Button.setText(ValvobexStoreController.getProductTitle(details));
			purchaseCoins100Button.setPrice(details.getPrice());
			purchaseCoins100Button.setOnClickListener(new View.OnClickListener() {		
				@Override
				public void onClick(View v) {
					ValvobexEventLogger.instance.addEvent("quiz-hints", "store-product-clicked", "valvobex.coins.100");
					ValvobexStoreController.instance.buyProduct(
							ValvobexQuizActivity.this,
							"valvobex.coins.100",
							quizId, iQuestion,
							new ValvobexStoreController.ValvobexStoreControllerOnBuyFinishListener() {
								
								@Override
								public void onBuyFinish() {
									ValvobexQuizActivity.this.runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											setHints();										
										}
									});									
								}
							});
					
				}
			});	
		}		
		
		//Purchase 500 coins button
		ValvobexPurchaseHintsButton purchaseCoins500Button = (ValvobexPurchaseHintsButton) findViewById(ValvobexResources.getResourceId("id/valvobexQuizPurchase500CoinsButton"));				
		details = ValvobexStoreController.instance.getProductByKey("valvobex.coins.500");
		// Same as the 100-coin button, for the 500-coin product.
		if (details == null || !ValvobexStoreController.instance.isStoreReady()) {
			purchaseCoins500Button.setVisibility(View.GONE);
		} else {
			purchaseCoins500Button.setVisibility(View.VISIBLE);
			purchaseCoins500Button.setText(ValvobexStoreController.getProductTitle(details));
			purchaseCoins500Button.setPrice(details.getPrice());
			purchaseCoins500Button.setOnClickListener(new View.OnClickListener() {		
				@Override
				public void onClick(View v) {
					ValvobexEventLogger.instance.addEvent("quiz", "store-product-clicked", "valvobex.coins.500");
					ValvobexStoreController.instance.buyProduct(
							ValvobexQuizActivity.this,
							"valvobex.coins.500",
							quizId, iQuestion,
							new ValvobexStoreController.ValvobexStoreControllerOnBuyFinishListener() {
								
								@Override
								public void onBuyFinish() {
									ValvobexQuizActivity.this.runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											setHints();										
										}
									});									
								}
							});
					
				}
			});	
		}
		
		//Leave two hint button
		ValvobexHintButton button = (ValvobexHintButton) findViewById(ValvobexResources.getResourceId("id/valvobexQuizHintLeaveTwo"));
		button.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_hint_50"));
		button.setText(getString(ValvobexResources.getResourceId("string/valvobex_text_leave_2")));
		button.setCoins(coinsForHintLeaveTwo);
		button.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Each hint click re-checks its disabled rule, closes the overlay (which resumes
				// the timer), applies the hint (which lowers and saves the balance), then reports
				// the spend.
				if (!isLeaveTwoHintDisabled()) {
					setHintView(false);
					leave2();
					useCoins(coinsForHintLeaveTwo);
				}
			}
		});
		
		//Replace question hint button
		button = (ValvobexHintButton) findViewById(ValvobexResources.getResourceId("id/valvobexQuizHintReplaceQuestion"));
		button.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_hint_switch"));
		button.setText(getString(ValvobexResources.getResourceId("string/valvobex_text_replace_question")));
		button.setCoins(coinsForHintReplaceQuestion);
		button.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if (!isReplaceQuestionHintDisabled()) {
					setHintView(false);
					replaceQuestion();
					useCoins(coinsForHintReplaceQuestion);
				}
			}
		});	
		
		//Popular answer hint button
		button = (ValvobexHintButton) findViewById(ValvobexResources.getResourceId("id/valvobexQuizHintPopularAnswer"));
		button.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_hint_popular"));
		button.setText(getString(ValvobexResources.getResourceId("string/valvobex_text_popular_answer")));
		button.setCoins(coinsForHintPopularAnswer);
		button.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if (!isPopularAnswerHintDisabled()) {
					setHintView(false);
					showHits();
					useCoins(coinsForHintPopularAnswer);
				}
			}
		});	
		
		// Stays hidden until the quiz loads. A timeout ends the game as a failure, and the blink
		// handler starts the title icon animation as a time alert, which setQuestion and the end
		// dialog switch off.
		quizProgress = (ValvobexQuizProgress)findViewById(ValvobexResources.getResourceId("id/valvobexQuizProgress"));
		quizProgress.setVisibility(View.INVISIBLE);
		quizProgress.setCompletionHandler(new ValvobexQuizTimerCompletionHandler() {			
			@Override
			public void onDone() {
				displayQuizEndDialog(false);
			}
		});
		quizProgress.setBlinkHandler(new ValvobexQuizTimerBlinkHandler() {			
			@Override
			public void onStart() {
				titleBar.setIconAnimation(true);
			}
		});
		// Started last, so all views and handlers exist before the quiz arrives.
		startQuiz();
	}
	
	protected void leave2() {
		// Applies at most once per question; setQuestion clears the flag.
		if (!leave2Used) {
			leave2Used = true;
			Random random = new Random();
			// This keeps exactly one wrong answer enabled next to the correct one. For example,
			// with 4 answers, maxRand is 3 and keptWrongIndex is 0, 1 or 2. Wrong answers are
			// counted 0 to 2 in layout order, and only the one whose count equals keptWrongIndex
			// stays enabled.
			int maxRand = curQuestion.answers.size() - 1;
			// This keeps exactly one wrong answer enabled next to the correct one. For example,
			// with 4 answers, maxRand is 3 and keptWrongIndex is 0, 1 or 2. Wrong answers are
			// counted 0 to 2 in layout order, and only the one whose count equals keptWrongIndex
			// stays enabled.
			int keptWrongIndex = random.nextInt(maxRand);
			int wrongIndex = 0;
			for (int i = 0; i < layout.getChildCount(); i++) {
				ValvobexQuizAnswerButton button = (ValvobexQuizAnswerButton) layout.getChildAt(i);
				ValvobexQuiz.ValvobexQuestion.ValvobexAnswer answer = (ValvobexQuiz.ValvobexQuestion.ValvobexAnswer)button.getTag();
				if (!answer.correct) {
					if (wrongIndex != keptWrongIndex) {
						button.setEnabled(false);
					}
					wrongIndex++;
				}
			}
			// The balance is lowered and saved right after the hint is applied.
			ValvobexPreferences.instance.user.coins -= coinsForHintLeaveTwo;
			ValvobexPreferences.instance.write();		
		}
	}	
	
	@Override
	public void onBackPressed() {
		// Back first closes an open hint overlay. Otherwise a confirmation dialog appears, and
		// only its positive button reports the answers and leaves through the superclass, skipping
		// this override.
		if (hintViewOpen) {
			setHintView(false);
		} else {
			ValvobexDisplayUtils.displayYesNoDialog(this,
				   getString(ValvobexResources.getResourceId("string/valvobex_text_quiz_cancel")),
				   getString(ValvobexResources.getResourceId("string/valvobex_text_quiz_lose_score")),
				   getString(ValvobexResources.getResourceId("string/valvobex_text_confirm_yes_button")),
				   getString(ValvobexResources.getResourceId("string/valvobex_text_cancel_button")),
				   new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which){
					    case DialogInterface.BUTTON_POSITIVE:
					    	reportQuiz();
					    	ValvobexQuizActivity.super.onBackPressed();
					        break;
					    }						
					}
				});
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// This flag only tracks whether the activity is paused, and onResume clears it.
		quizPaused = true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		quizPaused = false;
		// Replays an end dialog held back while paused. The field is cleared first, and quizPaused
		// is already false, so the dialog now opens.
		if (endWhilePaused != null) {
			boolean success = endWhilePaused;
			endWhilePaused = null;
			displayQuizEndDialog(success);
		}
	}
	
	protected void replaceQuestion() {
		// The reserve replaces the current question in place at the same index and is shown
		// without a fade; then the balance is lowered and saved.
		if (iQuestion < quiz.questions.size()) {
			ValvobexQuiz.ValvobexQuestion reserve = findReserve(curQuestion);
			if (reserve != null) {
				quiz.questions.set(iQuestion, reserve);
				setQuestion(false);
			}
			ValvobexPreferences.instance.user.coins -= coinsForHintReplaceQuestion;
			ValvobexPreferences.instance.write();		
		}		
	}
	
	protected void setCorrectMode(ValvobexQuizAnswerButton button) {
		// Only the first pick counts; setQuestion allows the next one.
		if (questionAnswered) {
			return;
		}
		questionAnswered = true;
		final ValvobexQuiz.ValvobexQuestion.ValvobexAnswer answer = (ValvobexQuiz.ValvobexQuestion.ValvobexAnswer) button.getTag();
		// The first question gets no separator. For example, picking answer 22 on question 7 adds
		// "7,22", and a later pick adds "|9,30".
		reportString += ((iQuestion == 0) ? "" : "|") + curQuestion.id + "," + answer.id;
		// The elapsed time is read before stopping the timer, so the bonus uses the time at the
		// moment of the pick.
		float timeElapsed = quizProgress.getElapsedTime();
		quizProgress.stop();
		int timeBonus = 0;
		if (!answer.correct) {
			button.setCorrectMode(false);
		} else { //Correct answer
			//Calculate the time bonus obtained for correct answer.
			float timeFactor = curQuestion.timeLimit * 0.5f;
			if (timeElapsed < timeFactor) {
				timeBonus = (int)(curQuestion.timeBonus * (timeFactor - timeElapsed) / timeFactor);
			}
			score += curQuestion.score + timeBonus;
		}	
		
	    // Every correct answer is highlighted, so after a wrong pick the player still sees the
	    // right one.
	    for (int i = 0; i < layout.getChildCount(); i++) {
			ValvobexQuizAnswerButton tmpButton = (ValvobexQuizAnswerButton) layout.getChildAt(i);
			ValvobexQuiz.ValvobexQuestion.ValvobexAnswer tmpAnswer = (ValvobexQuiz.ValvobexQuestion.ValvobexAnswer)tmpButton.getTag();
			if (tmpAnswer.correct) {
				tmpButton.setCorrectMode(true);
			}
		} 		
	    // After 1000 ms, iQuestion moves on. Play continues only after a correct pick with
	    // questions left; otherwise the end dialog opens, reporting success only when the last
	    // question was answered correctly.
	    handler.postDelayed(new Runnable() {		
			@Override
			public void run() {
				iQuestion++;
				if (answer.correct && iQuestion < quiz.questions.size()) {
					setQuestion(true);
				} else {
					/*
					 * If we finish the questions or the wrong answer was selected, we go to
					 * the quiz end dialog.
					 */
					displayQuizEndDialog(answer.correct);
				}		
			}
		}, 1000);
	    
	    scoreTextView.setText("" + score);
	    
	    if (timeBonus > 0) {
	    	TextView timeBonusText =  (TextView)findViewById(ValvobexResources.getResourceId("id/valvobexText2"));
	    	timeBonusText.setText("+" + timeBonus);
	    	timeBonusView.setVisibility(View.VISIBLE);	    	
	    	Animation anim = AnimationUtils.loadAnimation(this, ValvobexResources.getResourceId("anim/valvobex_time_bonus"));
	    	anim.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {}	
				public void onAnimationRepeat(Animation animation) {}
				public void onAnimationEnd(Animation animation) {
					// Hides the bonus view on a later pass of the message loop, after the
					// animation has finished.
					new Handler().post(new Runnable() {							
						@Override
						public void run() {
							timeBonusView.setVisibility(View.GONE);							
						}
					});
				}
			});	    	
	    	timeBonusInternalView.startAnimation(anim);
	    }	    
	    if (!ValvobexPreferences.instance.userInfo.playQuizOnMute) {
	    	// MediaPlayer.create returns null when the sound cannot be loaded, so playback is
	    	// skipped then. The player is released when it completes.
	    	MediaPlayer mp = MediaPlayer.create(this, ValvobexResources.getResourceId(answer.correct ? "raw/valvobex_correct_sound" : "raw/valvobex_wrong_sound"));
	    	if (mp != null) {
	    		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {				
					@Override
					public void onCompletion(MediaPlayer mp) {
						//cleanup
						mp.release();					
					}
				});	    	
	    		mp.start();
	    	}
	    }
	}
	
	protected void setHintView(boolean open) {
		View v =  findViewById(ValvobexResources.getResourceId("id/valvobexOverlayLayout")); 
		// The overlay is clickable only while open, so it catches taps only then.
		v.setVisibility(open ? View.VISIBLE : View.GONE);
		v.setClickable(open);
		hintViewOpen = open;
		if (open) {
			// Opening pauses the timer and refreshes the hints only once a quiz has loaded;
			// closing always resumes the timer.
			if (quiz != null) {				
				quizProgress.pause();
				setHints();
			}
		} else {
			quizProgress.resume();
		}
	}
	
	protected void showHits() {
		if (!showHitsUsed) {
			// Applies at most once per question; setQuestion clears the flag.
			showHitsUsed = true;
			for (int i = 0; i < layout.getChildCount(); i++) {
				((ValvobexQuizAnswerButton)layout.getChildAt(i)).showHint(true);
			}			
			ValvobexPreferences.instance.user.coins -= coinsForHintPopularAnswer;
			ValvobexPreferences.instance.write();
		}
	}
	
	/**
	 * Reports coins spent on the current question to the Valvobex servers.
	 * @param coins the amount of coins spent.
	 */
	protected void useCoins(int coins) {
		// Only reports the spend; the local balance is changed by the caller. After a replacement,
		// curQuestion is already the reserve, so its id is the one reported.
		new ValvobexProtocolWrapper(null).useCoins(coins, quizId, curQuestion.id);
	}
}
