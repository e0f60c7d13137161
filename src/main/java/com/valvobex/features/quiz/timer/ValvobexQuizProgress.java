/*
 * Shows a horizontal strip of per-question score items beside a quiz timer, and runs that timer
 * for the current question. The constructor inflates the layout and adds a wide leading spacer.
 * setQuiz then appends one item per question and a trailing spacer; it must run before
 * setQuestion, which reads the quiz's questions. setQuestion loads the question's time limit and
 * score into the timer, routes the timer's callbacks to this view's handlers, starts it and
 * scrolls one item forward. onLayout scrolls so the current question's item sits next to the
 * timer, while pause, resume, stop and elapsed time go straight to the timer.
 */
package com.valvobex.features.quiz.timer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.valvobex.api.ValvobexQuiz;
import com.valvobex.api.ValvobexQuiz.ValvobexQuestion;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexUtils;

public class ValvobexQuizProgress extends RelativeLayout {
	
	/**
	 * Width in pixels of the header and footer spacers, which give the scroll view room to bring
	 * the first and last items next to the timer.
	 */
	private static final int SPACER_WIDTH = 2000;
	
	/**
	 * Read only when the timer's wrapper callbacks fire, so they can be replaced or cleared while
	 * a question runs; a null handler is simply skipped.
	 */
	ValvobexQuizTimerBlinkHandler blinkHandler;
	ValvobexQuizTimerCompletionHandler completionHandler;
	private int curQuestion;
	private ValvobexQuiz quiz;
	private LinearLayout layout;
	private HorizontalScrollView scrollView;
	private View spacerFooter, spacerHeader;
	private ValvobexQuizTimer timer;
	
	public ValvobexQuizProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater.from(context).inflate(ValvobexResources.getResourceId("layout/valvobex_quiz_progress"), this);
		
		scrollView = (HorizontalScrollView) findViewById(ValvobexResources.getResourceId("id/valvobexList"));
		// Returning true consumes every touch, so the user can never drag the strip; it moves only
		// by scrollTo in onLayout and smoothScrollBy in setQuestion.
		scrollView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// don't pass to the scroll view
				return true;
			}
		});
		
		layout = (LinearLayout) findViewById(ValvobexResources.getResourceId("id/valvobexLayout"));
		timer = (ValvobexQuizTimer) findViewById(ValvobexResources.getResourceId("id/valvobexQuizTimer"));
		
		// The WRAP_CONTENT width is overridden on the next line, giving a 10 px high bar
		// SPACER_WIDTH pixels wide.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 10);
		params.width = SPACER_WIDTH;
		spacerHeader = new View(context);
		spacerHeader.setLayoutParams(params);
		layout.addView(spacerHeader);
	}
	
	public float getElapsedTime() {
		return timer.getElapsedTime();
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		
		// 80 dp is one item's step, the same distance setQuestion scrolls by for each new
		// question.
		int timerWidth = ValvobexUtils.dpToPx(18, getContext());
		int itemWidth = ValvobexUtils.dpToPx(80, getContext());
		int width = right;
		
		// Example with width 1080, timerWidth 54 and itemWidth 240 px: question 0 scrolls to
		// 2000-(540-54)=1514, and question 2 to 1514+480=1994.
		scrollView.scrollTo(SPACER_WIDTH-(width/2-timerWidth)+itemWidth*curQuestion, 0);
	}
	
	public void pause() {
		timer.pause();
	}
	
	public void refresh() {
		// requestLayout travels up to this view as well, so onLayout runs again and realigns the
		// strip.
		timer.requestLayout();
	}
	
	public void resume() {
		timer.resume();
	}
	
	public void setBlinkHandler(ValvobexQuizTimerBlinkHandler h) {
		blinkHandler = h;
	}
	
	public void setCompletionHandler(ValvobexQuizTimerCompletionHandler h) {
		completionHandler = h;
	}
	
	public void setQuestion(int questionNum, boolean animate) {
		// Needs setQuiz first, because quiz is only assigned there.
		ValvobexQuestion q = quiz.questions.get(questionNum);
		timer.setTime(q.timeLimit);
	
		// The timer starts blinking in the last 5 seconds of every question.
		timer.setBlinkTime(5);
		// These wrappers read the fields at the moment they fire, not when they are created.
		timer.setCompletionHandler(new ValvobexQuizTimerCompletionHandler() {
			@Override
			public void onDone() {
				if (completionHandler != null) {
					completionHandler.onDone();
				}
			}
		});
		timer.setBlinkHandler(new ValvobexQuizTimerBlinkHandler() {
			@Override
			public void onStart() {
				if (blinkHandler != null) {
					blinkHandler.onStart();
				}
			}
		});

		// start clears the pause offset and blink state, so each question counts from zero.
		timer.start();
		timer.setScore(q.score);
		
		// Kept so that any later onLayout pass keeps this question aligned.
		curQuestion = questionNum;
		
		// Question 0 and calls with animate false do not scroll here; their position comes from
		// scrollTo in the next onLayout pass.
		if (questionNum > 0 && animate) {
			scrollView.smoothScrollBy(ValvobexUtils.dpToPx(80, getContext()), 0);
		}
	}
	
	public void setQuiz(ValvobexQuiz quiz) {
		this.quiz = quiz;
		
		for (int x=0; x<this.quiz.questions.size(); ++x) {
			ValvobexQuestion q = this.quiz.questions.get(x);
			ValvobexQuizProgressItem item = new ValvobexQuizProgressItem(getContext(), null);
			// The last item hides its connecting dash, because no item follows it.
			if (x == this.quiz.questions.size()-1) {
				item.removeLine();
			}
			item.setText(q.score);
			layout.addView(item);
		}
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 10);
		params.width = SPACER_WIDTH;
		spacerFooter = new View(getContext());
		spacerFooter.setLayoutParams(params);
		layout.addView(spacerFooter);
	}
	
	public void stop() {
		timer.stop();
	}
}
