package com.valvobex.features.feed;

import com.valvobex.ValvobexLikeButton.ValvobexLikeObjectType;
import com.valvobex.api.ValvobexLikeObject;
import com.valvobex.general.ValvobexPreferences;

public class ValvobexLikeObjectItem extends ValvobexFeedItem {
	public ValvobexLikeObject object;
	
	public ValvobexLikeObjectItem(ValvobexLikeObject object) {
		this.object = object;
		this.time = object.time;
		this.numLikes = object.numLikes;
		
		// The local like state is looked up differently for each type. For a COMMENT with no
		// comments, localIsLike keeps the default it gets from ValvobexFeedItem.
		if (object.type == ValvobexLikeObjectType.POST) {
			localIsLike = ValvobexPreferences.instance.userInfo.getFeedLiked(object.feedMessage);
		} else if (object.type == ValvobexLikeObjectType.COMMENT) {
			if (object.topic != null && object.topic.comments != null && object.topic.comments.size() > 0) {
				// Only the first comment of the topic is treated as the liked comment.
				localIsLike = ValvobexPreferences.instance.userInfo.getTopicCommentLiked(object.topic.id, object.topic.comments.get(0));
			}
		} else if (object.type == ValvobexLikeObjectType.TOPIC)
			localIsLike = ValvobexPreferences.instance.userInfo.getTopicLiked(object.topic);
		else
			localIsLike = ValvobexPreferences.instance.userInfo.getItemLiked(object);
	}
}
