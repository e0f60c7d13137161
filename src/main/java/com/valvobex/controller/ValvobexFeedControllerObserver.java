package com.valvobex.controller;

/**
 * Notified by ValvobexFeedController when the feed items or their new count change.
 */
public interface ValvobexFeedControllerObserver {
	/**
	 * Carries no data; observers reread the feed from the controller.
	 */
	void gotNewFeedMessages();
}
