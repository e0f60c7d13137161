/*
 * Counts down one question as a filling circle with the score shown as text. start resets state,
 * then posts a Handler tick every 50 ms. Each tick computes the elapsed milliseconds, gives
 * elapsed/limit to the circle and toggles blink colours in the last blinkTime seconds. It then
 * either reposts itself or, once the ratio passes 1, calls the completion handler and stops
 * posting. pause saves the elapsed time in lastPausedDiff and sets shouldStop so the next tick
 * ends the chain; resume starts a fresh chain from a new startTime with that offset added. setTime
 * and setBlinkTime are read on every tick, so they belong before start.
 */
package com.valvobex.features.quiz.timer;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvobex.general.ValvobexResources;

import java.util.Date;

public class ValvobexQuizTimer extends RelativeLayout {

	private static final int TIMER_TICK = 50;

	ValvobexQuizTimerBlinkHandler blinkHandler;
	int blinkTime;
	ValvobexQuizTimerCircle circle;
	ValvobexQuizTimerCompletionHandler completionHandler;
	Handler handler = new Handler();
	boolean isDarkBlink;
	long lastBlinkTime;
	/**
	 * Milliseconds counted before the last pause; diffFromStart adds them so counting resumes from
	 * the pause point.
	 */
	private long lastPausedDiff;
	protected boolean shouldStop;
	private Date startTime;
	int time;
	private TextView textView;
	protected boolean blinkHandlerFired = false;
	private Runnable updateTimeTask = new Runnable() {

		public void run() {
			if (!shouldStop) {
				long diff = diffFromStart();
				// Example with time 30 and blinkTime 5: blinking begins once diff reaches 25000
				// ms.
				if (time * 1000f - diff < blinkTime * 1000f) {
					if ((diff - lastBlinkTime) > 500) {
						isDarkBlink = !isDarkBlink;
						circle.setBlink(isDarkBlink);
						lastBlinkTime = diff;
					} else if (lastBlinkTime == 0) {
						lastBlinkTime = diff;
					}

					// The blink handler fires at most once per start, and never for a zero time
					// limit.
					if (!blinkHandlerFired) {
						if (time > 0) {
							if (blinkHandler != null) {
								blinkHandler.onStart();
							}
						}

						blinkHandlerFired = true;
					}
				}
				// With time 0 the ratio is Infinity or NaN; either fails the ratio <= 1f test, so
				// the chain ends without calling the completion handler.
				float ratio = diff / (time * 1000f);
				// Clamps a negative diff, which a wall clock set backwards could produce.
				if (ratio < 0) {
					ratio = 0;
				}
				circle.setRatio(ratio);

				// Ticking continues until the ratio exceeds 1, so completion fires on the first
				// tick past the limit, up to one tick late.
				if (ratio <= 1f) {

					handler.postDelayed(this, TIMER_TICK);
				} else {

					if (time > 0) {
						if (completionHandler != null) {
							completionHandler.onDone();
						}
					}
				}
			}
		}
	};

	public ValvobexQuizTimer(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater.from(context).inflate(ValvobexResources.getResourceId("layout/valvobex_quiz_timer"), this);

		circle = (ValvobexQuizTimerCircle) findViewById(ValvobexResources.getResourceId("id/valvobexQuizTimerCircle"));
		textView = (TextView) findViewById(ValvobexResources.getResourceId("id/valvobexQuizTimerText"));
	}

	final long diffFromStart() {
		// Wall-clock milliseconds since the last start or resume, plus the time saved at the last
		// pause.
		return System.currentTimeMillis() - startTime.getTime() + lastPausedDiff;
	}

	private void startTimer() {
		startTime = new Date();

		// A tick still queued from an earlier start or resume is dropped, so only one chain runs.
		handler.removeCallbacks(updateTimeTask);
		handler.postDelayed(updateTimeTask, 0);
	}
	
	public float getElapsedTime() {
		return ((float)diffFromStart())/1000;
	}

	public void pause() {
		lastPausedDiff = diffFromStart();
		shouldStop = true;
	}

	public void resume() {
		shouldStop = false;

		startTimer();
	}

	public void setBlinkHandler(ValvobexQuizTimerBlinkHandler h) {
		blinkHandler = h;
	}

	public void setBlinkTime(int val) {
		blinkTime = val;
	}

	public void setCompletionHandler(ValvobexQuizTimerCompletionHandler h) {
		completionHandler = h;
	}

	public void setScore(int score) {
		textView.setText(score + "");

		int fontSize;
		if (score < 1000) {
			fontSize = 22;
		} else if (score < 10000) {
			fontSize = 18;
		} else {
			fontSize = 14;
		}

		textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
	}

	public void setTime(int val) {
		time = val;
	}

	public void start() {
		// Cleared so a new question does not inherit the previous pause offset or blink state, and
		// reset restores the base colour.
		lastPausedDiff = 0;
		lastBlinkTime = 0;
		blinkHandlerFired = false;
		shouldStop = false;

		circle.reset();
		startTimer();
	}

	public void stop() {
		// Only raises the flag; the queued tick sees it and does not repost, and the completion
		// handler is not called.
		shouldStop = true;
	}
}
