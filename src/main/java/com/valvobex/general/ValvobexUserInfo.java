/*
 * Besides the plain fields, keeps two kinds of per-device state, each mirrored in "PrefFile" as
 * JSON. One is a map from chat key to the highest message id viewed, stored as a JSON object under
 * "newMessagesMap". The other is four liked-id sets, each stored as a JSON array under its own
 * key. Every change rewrites the whole collection from memory, so the read methods must run before
 * any set or mark call. Otherwise the empty in-memory copy overwrites what was saved. Public
 * methods synchronize on the instance, so reads, changes and their writes do not interleave.
 */
package com.valvobex.general;

import android.content.Context;
import android.content.SharedPreferences;

import com.valvobex.api.ValvobexChat;
import com.valvobex.api.ValvobexFeedMessage;
import com.valvobex.api.ValvobexLikeObject;
import com.valvobex.api.ValvobexMessage;
import com.valvobex.api.ValvobexTopic;
import com.valvobex.api.ValvobexUser;
import com.valvobex.utils.ValvobexLogger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The local user's ids, change numbers, social network details and settings (ValvobexPreferences
 * reads and writes these), and what the user has seen and liked on this device. The viewed and
 * liked state is kept in the same "PrefFile" and saved as soon as it changes.
 */
public class ValvobexUserInfo {

	public String userId;
	public String deviceId;

	public int messagesChangeNumber;
	public int feedChangeNumber;
	public int likesChangeNumber;
	public int topicsChangeNumber;
	public int lastSeenFeedChangeNumber;
	public int lastSeenLikesChangeNumber;

	public long facebookId;
	public String facebookFirstName;
	public String facebookLastName;
	public String facebookPhotoUrl;
	public String facebookGender;
	public String facebookLocation;
	public String facebookAuthToken;
	public long facebookAuthExpires;

	public long twitterId;
	public String twitterDisplayName;
	public String twitterPhotoUrl;
	public String twitterLocation;
	public String twitterAuthToken;
	public String twitterAuthSecret;

	public String emailDisplayName;
	public String emailPhotoUrl;

	public boolean displayNewMessage;
	public boolean playQuizOnMute;
	/**
	 * The ordinal of the ValvobexSocialNetworkUser.Network the user's details come from.
	 */
	public int useNetwork;

	/**
	 * The app-private "PrefFile" preferences that hold the viewed map and liked sets.
	 */
	private SharedPreferences sharedPreferences;

	/**
	 * Chat key (see chatKey) to the highest message id the user has viewed in that chat.
	 */
	private Map<String, Integer> newMessagesMap = new HashMap<String, Integer>();
	/**
	 * Ids are stored as strings: a feed's resendId in decimal, an object's data string, a topic
	 * id, and "topicId:commentId" for topic comments.
	 */
	private Set<String> likedFeeds = new HashSet<String>();
	private Set<String> likedItems = new HashSet<String>();
	private Set<String> likedTopics = new HashSet<String>();
	private Set<String> likedTopicComments = new HashSet<String>();

	public ValvobexUserInfo(Context context) {
		sharedPreferences = context.getSharedPreferences("PrefFile", Context.MODE_PRIVATE);
	}

	/**
	 * A system chat and a user chat with the same ids get different keys: appId "a" and userId "7"
	 * give "system:a:7" and "a:7".
	 */
	private static String chatKey(boolean isSystem, ValvobexUser user) {
		return (isSystem ? "system:" : "") + user.appId + ":" + user.userId;
	}

	/**
	 * Replaces the memory copy with the saved one. On malformed JSON the error is logged, and the
	 * map keeps whatever entries were read before the failure.
	 */
	public synchronized void readNewMessagesMap() {
		newMessagesMap.clear();
		String saved = sharedPreferences.getString("newMessagesMap", null);
		if (saved != null) {
			try {
				JSONObject json = new JSONObject(saved);
				for (Iterator<?> keys = json.keys(); keys.hasNext();) {
					String key = (String) keys.next();
					newMessagesMap.put(key, json.getInt(key));
				}
			} catch (JSONException e) {
				ValvobexLogger.d("Error in JSON: " + saved);
			}
		}
	}

	/**
	 * A JSON error is logged and leaves the stored value unchanged; commit writes synchronously.
	 */
	private void writeNewMessagesMap() {
		JSONObject json = new JSONObject();
		try {
			for (Map.Entry<String, Integer> entry : newMessagesMap.entrySet()) {
				json.put(entry.getKey(), entry.getValue().intValue());
			}
		} catch (JSONException e) {
			ValvobexLogger.e("Cannot save viewed messages", e);
			return;
		}
		sharedPreferences.edit().putString("newMessagesMap", json.toString()).commit();
	}

	/**
	 * Clears both the memory copy and the stored copy.
	 */
	public synchronized void resetNewMessagesMap() {
		newMessagesMap.clear();
		writeNewMessagesMap();
	}

	/**
	 * Only ever raises the mark. With a stored 12, an id of 9 is ignored and nothing is written,
	 * while 15 becomes the new mark and is saved.
	 */
	private void setViewed(String key, int messageId) {
		Integer viewed = newMessagesMap.get(key);
		if (viewed == null || viewed.intValue() < messageId) {
			newMessagesMap.put(key, messageId);
			writeNewMessagesMap();
		}
	}

	/**
	 * Marks this message, and every earlier one from its sender, viewed.
	 */
	public synchronized void setChatViewed(ValvobexMessage message) {
		setViewed(chatKey(message.isSystem, message.sender), message.messageId);
	}

	/**
	 * Marks every message of the chat viewed.
	 */
	public synchronized void setChatViewed(ValvobexChat chat) {
		// An empty chat gives 0, which still creates a mark of 0 when the chat had none.
		int maxId = 0;
		for (ValvobexMessage message : chat.messages) {
			maxId = Math.max(maxId, message.messageId);
		}
		setViewed(chatKey(chat.isSystem, chat.user), maxId);
	}

	/**
	 * The messages of the chat from its other user that came after the last one viewed.
	 */
	public synchronized int getNumberOfNewMessages(ValvobexChat chat) {
		// A null mark means nothing has been viewed yet, so every message from the other user
		// counts.
		Integer viewed = newMessagesMap.get(chatKey(chat.isSystem, chat.user));
		int count = 0;
		for (ValvobexMessage message : chat.messages) {
			// Only messages whose sender matches chat.user by both appId and userId are counted;
			// the local user's own messages and senders with null ids are left out.
			boolean fromOther = message.sender != null && chat.user.appId != null && chat.user.appId.equals(message.sender.appId)
					&& chat.user.userId != null && chat.user.userId.equals(message.sender.userId);
			// With a mark of 10 and messages from the other user numbered 9, 11 and 12, the count
			// is 2.
			if (fromOther && (viewed == null || message.messageId > viewed.intValue())) {
				count++;
			}
		}
		return count;
	}

	/**
	 * As with the map, malformed JSON is logged and leaves the set with the elements read before
	 * the error.
	 */
	private void readSet(String key, Set<String> set) {
		set.clear();
		String saved = sharedPreferences.getString(key, null);
		if (saved != null) {
			try {
				JSONArray json = new JSONArray(saved);
				for (int i = 0; i < json.length(); i++) {
					set.add(json.getString(i));
				}
			} catch (JSONException e) {
				ValvobexLogger.d("Error in JSON: " + saved);
			}
		}
	}

	/**
	 * Adding an id already present or removing an absent one still rewrites the whole set to
	 * preferences.
	 */
	private void setLiked(String key, Set<String> set, String id, boolean liked) {
		if (liked) {
			set.add(id);
		} else {
			set.remove(id);
		}
		JSONArray json = new JSONArray();
		for (String element : set) {
			json.put(element);
		}
		sharedPreferences.edit().putString(key, json.toString()).commit();
	}

	public synchronized void readLikedFeedsSet() {
		readSet("likedFeeds", likedFeeds);
	}

	public synchronized void readLikedItemsSet() {
		readSet("likedItems", likedItems);
	}

	public synchronized void readLikedTopicsSet() {
		readSet("likedTopics", likedTopics);
	}

	public synchronized void readLikedTopicCommentsSet() {
		readSet("likedTopicComments", likedTopicComments);
	}

	public synchronized boolean getFeedLiked(ValvobexFeedMessage message) {
		// Uses the same decimal form of resendId as setFeedLiked, so the two agree.
		return likedFeeds.contains("" + message.resendId);
	}

	public synchronized void setFeedLiked(ValvobexFeedMessage message, boolean liked) {
		setLiked("likedFeeds", likedFeeds, "" + message.resendId, liked);
	}

	/**
	 * Objects (videos, images, other items) are liked by their object id string.
	 */
	public synchronized void setObjectLiked(String objectId, boolean liked) {
		setLiked("likedItems", likedItems, objectId, liked);
	}

	public synchronized boolean getObjectLiked(String objectId) {
		return likedItems.contains(objectId);
	}

	/**
	 * Looks up the object's data string, the same key that ValvobexFeedItem passes to
	 * setObjectLiked.
	 */
	public synchronized boolean getItemLiked(ValvobexLikeObject likeObject) {
		return likedItems.contains(likeObject.data);
	}

	public synchronized void setTopicLiked(ValvobexTopic topic, boolean liked) {
		setLiked("likedTopics", likedTopics, "" + topic.id, liked);
	}

	public synchronized boolean getTopicLiked(ValvobexTopic topic) {
		return likedTopics.contains("" + topic.id);
	}

	public synchronized void setTopicCommentLiked(int topicId, ValvobexTopic.Comment comment, boolean liked) {
		// The topic id prefix keeps equal comment ids in different topics apart: topic 5, comment
		// 3 is stored as "5:3".
		setLiked("likedTopicComments", likedTopicComments, topicId + ":" + comment.id, liked);
	}

	public synchronized boolean getTopicCommentLiked(int topicId, ValvobexTopic.Comment comment) {
		return likedTopicComments.contains(topicId + ":" + comment.id);
	}
}
