package com.valvobex.controller;

/**
 * Notified by ValvobexController when application or user data arrives, the user is created, the
 * score or coins change, or the panel's close button is clicked.
 */
public interface ValvobexControllerObserver {
	void closeButtonClicked();

	void gotApplicationData();

	/**
	 * Tells a login apart from other refreshes; the bio editor passes false.
	 */
	void gotUserData(boolean isLogin);

	void userCreated();

	void userScoreCoinsUpdated();
}
