package com.valvobex.features.feed;

import com.valvobex.ValvobexLikeButton.ValvobexLikeObjectType;
import com.valvobex.api.ValvobexFeedMessage;
import com.valvobex.api.ValvobexLikeObject;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.general.ValvobexPreferences;

import java.util.Date;

/**
 * One row of the activity feed: a post (ValvobexFeedMessageItem) or the likes of an object
 * (ValvobexLikeObjectItem). The like count and state are kept here so a click can change them at
 * once.
 */
public class ValvobexFeedItem {

	public Date time;
	public int numLikes;
	public boolean localIsLike;

	/**
	 * Likes the post or object behind this item on the server and remembers it locally. Topics
	 * and comments are liked through their own commands, not here.
	 */
	public void like() {
		setLiked(true);
	}

	public void unlike() {
		setLiked(false);
	}

	final void setLiked(boolean isLike) {
		// No listener, so the local state changes without waiting for the server.
		ValvobexProtocolWrapper protocol = new ValvobexProtocolWrapper(null);
		ValvobexFeedMessage message;
		// Any item that is not a message item is cast as a like-object item.
		if (this instanceof ValvobexFeedMessageItem) {
			message = ((ValvobexFeedMessageItem) this).message;
		} else {
			ValvobexLikeObject object = ((ValvobexLikeObjectItem) this).object;
			if (object.type != ValvobexLikeObjectType.POST) {
				// An app's own object (an image or a video) is liked by its data string, as the
				// like button does.
				if (isLike) {
					// The like is keyed by data both on the server and in the local record.
					protocol.like(object.data, object.type, object.description);
				} else {
					protocol.unlike(object.data);
				}
				ValvobexPreferences.instance.userInfo.setObjectLiked(object.data, isLike);
				return;
			}
			// POST objects are liked through their feed message, the same way message items are.
			message = object.feedMessage;
		}

		if (isLike) {
			// The server like uses the message's resendId.
			protocol.like(message.resendId);
		} else {
			protocol.unlike(message.resendId);
		}
		ValvobexPreferences.instance.userInfo.setFeedLiked(message, isLike);
	}
}
