package com.valvobex.controller;

/**
 * Notified by ValvobexSuggestionsController when new suggestions arrive.
 */
public interface ValvobexSuggestionsControllerObserver {
	/**
	 * Carries no data; observers read the suggestions elsewhere.
	 */
	void gotSuggestions();
}
