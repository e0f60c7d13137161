/*
 * Callback receiving newly arrived feed messages together with updates to existing ones.
 */
package com.valvobex.service;

import java.util.List;

public interface ValvobexFeedMessagesObserver {
	void onNewFeedMessages(List newFeedMessages, List feedMessageUpdates);
}
