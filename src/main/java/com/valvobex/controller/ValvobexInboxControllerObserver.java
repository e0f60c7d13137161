package com.valvobex.controller;

import java.util.List;

/**
 * Notified by ValvobexInboxController when the chats or their new count change, when new messages
 * arrive, and when an update round is done.
 */
public interface ValvobexInboxControllerObserver {
	void gotNewChats();

	/**
	 * Gets the update's whole list, newest first, including messages the inbox already held.
	 */
	void gotNewMessages(List messages);

	void onUpdateDone();
}
