/*
 * Holds one feed post as plain fields: who sent it, who it concerns, its text and description, and
 * its like and resend counts.
 */
package com.valvobex.api;

import java.util.Date;
import java.util.List;

/**
 * A post in the activity feed.
 */
public class ValvobexFeedMessage {

	/**
	 * The kinds of feed post; messageType holds the ordinal.
	 */
	public enum MessageType {
		/**
		 * The ordinals are what messageType stores, so reordering these values changes the meaning
		 * of stored numbers.
		 */
		NONE, FOLLOWING, JOINED, COMMENTED
	}

	public ValvobexUser sender;
	public ValvobexUser otherUser;
	public List<ValvobexUser> resenders;
	public ValvobexUser replyToUser;
	public String externalLink;
	public String message;
	public String contentType;
	/**
	 * For example, 3 selects COMMENTED through MessageType.values()[3].
	 */
	public int messageType;
	public String descImageUrl;
	public String descText;
	public String descSubText;
	public String actionVerb;
	public String actionId;
	public int topicId;
	public String topicTitle;
	public int numLikes;
	public int replyTo;
	public int resendId;
	public int resends;
	public int originalId;
	public Date time;
}
