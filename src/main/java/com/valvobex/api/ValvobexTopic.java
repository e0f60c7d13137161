/*
 * Holds a chat room topic and its comments as plain fields. Only comments gets a default, an empty
 * list; user, time and the other object fields start null.
 */
package com.valvobex.api;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A chat room topic with its comments.
 */
public class ValvobexTopic {

	/**
	 * A comment on a topic.
	 */
	public static class Comment {
		public int id;
		public ValvobexUser user;
		public String text;
		public Date time;
		public int nLikes;
		public boolean localIsLike;
	}

	public int id;
	public int nComments;
	public int nLikes;
	public boolean removed;
	public int changeNumber;
	public ValvobexUser user;
	public String text;
	public Date time;
	public String title;
	public String photoUrl;
	public String contentType;
	public List<Comment> comments = new ArrayList<Comment>();
	public boolean localIsLike;
	public boolean hasNew;
}
