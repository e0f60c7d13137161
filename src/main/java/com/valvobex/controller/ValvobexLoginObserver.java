package com.valvobex.controller;

/**
 * Notified by ValvobexController when the user is reset, on login, sign up or sign out.
 */
public interface ValvobexLoginObserver {
	/**
	 * Marks the start of a reset; the new user's data has not arrived yet.
	 */
	void onResetStarted();
}
