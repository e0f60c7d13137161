package com.valvobex.features.quiz.timer;

/**
 * Called when the timer of a question runs out.
 */
public interface ValvobexQuizTimerCompletionHandler {

	public void onDone();
}
