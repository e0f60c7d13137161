package com.valvobex.controller;

import com.valvobex.api.ValvobexTopic;

/**
 * Notified by ValvobexChatroomController when the topic list changes or the current topic is
 * updated.
 */
public interface ValvobexChatroomControllerObserver {
	void gotNewTopics();

	/**
	 * ValvobexChatroomActivity ignores the topic and redraws its whole list.
	 */
	void gotTopicUpdate(ValvobexTopic topic);
}
