package com.valvobex.service;

/**
 * Answers whether an open chat is with the given user.
 */
public interface ValvobexMessagesObserver {
	boolean isInChatWithUser(String appId, String userId);
}
