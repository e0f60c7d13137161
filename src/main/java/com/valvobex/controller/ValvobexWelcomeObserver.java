package com.valvobex.controller;

/**
 * Notified by ValvobexController when the welcome popup is shown.
 */
public interface ValvobexWelcomeObserver {
	/**
	 * Called when the popup is shown, not when it closes.
	 */
	void onWelcome();
}
