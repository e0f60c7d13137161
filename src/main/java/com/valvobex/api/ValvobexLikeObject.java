package com.valvobex.api;

import com.valvobex.ValvobexLikeButton.ValvobexLikeObjectType;

import java.util.Date;
import java.util.List;

/**
 * The likes of one object (a post, topic, comment or an app's own object).
 */
public class ValvobexLikeObject {

	public String appId;
	public List<ValvobexUser> users;
	public ValvobexFeedMessage feedMessage;
	public ValvobexTopic topic;
	public String data;
	public String description;
	/**
	 * POST objects are liked through feedMessage; other types are identified by data, as
	 * ValvobexFeedItem.setLiked does.
	 */
	public ValvobexLikeObjectType type;
	public Date time;
	public int changeNumber;
	public int objectId;
	public int numLikes;
	public boolean isLike;
	public String calculatedImageUrl;
}
