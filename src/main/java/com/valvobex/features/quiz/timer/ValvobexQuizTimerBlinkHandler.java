package com.valvobex.features.quiz.timer;

/**
 * Called once per question when the timer enters its last seconds and starts blinking.
 */
public interface ValvobexQuizTimerBlinkHandler {

	/**
	 * Runs once per question, not once for every blink.
	 */
	public void onStart();
}
