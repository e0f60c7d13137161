/*
 * Wraps one feed message as a feed item, copying its time and like count and looking up whether
 * the local user liked it.
 */
package com.valvobex.features.feed;

import com.valvobex.api.ValvobexFeedMessage;
import com.valvobex.general.ValvobexPreferences;

public class ValvobexFeedMessageItem extends ValvobexFeedItem {

	public ValvobexFeedMessage message;
	
	public ValvobexFeedMessageItem(ValvobexFeedMessage message) {
		this.message = message;
		this.time = message.time;
		this.numLikes = message.numLikes;
		this.localIsLike = ValvobexPreferences.instance.userInfo.getFeedLiked(message);
	}
}
