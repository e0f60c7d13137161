/*
 * Builds requests to the social server from values held in ValvobexPreferences, starts one
 * ValvobexJsonFetcher per request with this object as its handler, and turns each JSON reply into
 * model objects for a ValvobexEventListener. Each request method first checks that the ids it
 * needs are set, then stores in the type field which ResponseType to expect, builds the URL and
 * starts the fetch. handleResponse later dispatches on that same field. An instance therefore
 * expects one request in flight at a time: a second call before the first reply overwrites type,
 * and the first reply is then parsed as the second kind. The private parse helpers share one date
 * format and get users from ValvobexUserRepository.
 */
package com.valvobex.api;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.valvobex.ValvobexCommentButton.ValvobexCommentObjectType;
import com.valvobex.ValvobexLikeButton.ValvobexLikeObjectType;
import com.valvobex.api.ValvobexApplicationData.DistanceUnits;
import com.valvobex.api.ValvobexApplicationData.ValvobexBannerData;
import com.valvobex.api.ValvobexApplicationData.ValvobexFeature;
import com.valvobex.api.ValvobexApplicationData.ValvobexKiipData;
import com.valvobex.api.ValvobexQuiz.ValvobexQuestion;
import com.valvobex.api.ValvobexQuiz.ValvobexQuestion.ValvobexAnswer;
import com.valvobex.api.ValvobexTopic.Comment;
import com.valvobex.controller.ValvobexController;
import com.valvobex.events.ValvobexEventLogger;
import com.valvobex.general.ValvobexConstants;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.utils.ValvobexHttpFetcher.ValvobexRetryType;
import com.valvobex.utils.ValvobexJsonFetcher;
import com.valvobex.utils.ValvobexJsonResponseHandler;
import com.valvobex.utils.ValvobexLogger;
import com.valvobex.utils.ValvobexPostJsonFetcher;
import com.valvobex.utils.ValvobexUserRepository;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapper for the communication with the server
 */
public class ValvobexProtocolWrapper implements ValvobexJsonResponseHandler {

	/**
	 * Set by every request method and read by handleResponse to choose a parsing branch. NONE
	 * means the reply only signals success, which is reported through onDone. Several request
	 * methods share a value: every user-list query uses GET_USERS, and createUser, both login
	 * forms and both signUp forms use CREATE_USER.
	 */
	public enum ResponseType {
		NONE, CREATE_USER, SIGN_UP_BACK_COMP, GET_APPLICATION_DATA, GET_FEED, GET_ONE_FEED, GET_CHATROOM_DATA, GET_LIKES, GET_USERS, GET_USER,
		GET_SCORES, GET_APPS, GET_APPS_1, GET_ID, GET_URL, GET_CHATS, GET_CHAT, GET_QUIZZES, GET_QUIZ, GET_TOPICS, GET_TOPIC, UPDATE
	}

	/**
	 * Ad event kinds for sendLogEvent, sent as the type names adImpress and adClick.
	 */
	public enum ValvobexLogType {
		VALVOBEX_LOG_TYPE_IMPRESS, VALVOBEX_LOG_TYPE_CLICK
	}

	/**
	 * Relation kinds for setUserRelation, sent as the single letters b for block and r for report.
	 */
	public enum ValvobexUserRelation {
		VALVOBEX_USER_RELATION_BLOCK, VALVOBEX_USER_RELATION_REPORT
	}

	/**
	 * Protocol number sent with several requests under different parameter names: clientVersion in
	 * createUser, v in getApplicationData, protocolVersion in getFeed, getOtherFeed and update,
	 * and clientV in getUserData.
	 */
	private final static int VALVOBEX_CLIENT_VERSION = 14;
	/**
	 * One formatter for every server timestamp, with the date first and then a 24-hour time. All
	 * the parse helpers and the GET_USER branch use it. Time text that does not match the pattern
	 * throws ParseException, which handleResponse turns into an onError call instead of the
	 * success callback.
	 */
	private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Receives every callback. When it is null, handleResponse ignores replies and handleError
	 * only logs.
	 */
	ValvobexEventListener listener = null;
	/**
	 * URL of the most recent request. Each request method overwrites it, and several append
	 * optional parameters to it after building the base string.
	 */
	private String url;
	/**
	 * Used by the listener to keep data
	 */
	public Object userData;

	/**
	 * Expected kind of the next reply. It is set before each fetch and read when the reply
	 * arrives.
	 */
	ResponseType type;

	/**
	 * Fetcher of the latest GET request, replaced on each call. uploadPhoto uses its own local
	 * POST fetcher and leaves this field unchanged.
	 */
	private ValvobexJsonFetcher jsonFetcher;

	public ValvobexProtocolWrapper(ValvobexEventListener listener) {
		this.listener = listener;
	}

	/**
	 * Maps one quiz answer. id and answer must be present, or getInt and getString throw
	 * JSONException. hits defaults to 0 and correct to false through the opt getters.
	 */
	private ValvobexAnswer parseAnswer(JSONObject dataJson) throws JSONException {
		ValvobexAnswer answer = new ValvobexAnswer();
		answer.id = dataJson.getInt("id");
		answer.answer = dataJson.getString("answer");
		answer.hits = dataJson.optInt("hits");
		answer.correct = dataJson.optBoolean("correct");
		return answer;
	}

	/**
	 * Parses one entry of the getApps reply into an ad tagged vendor 0. id, name, icon, price,
	 * isFree and rating are required. If any of them is missing, the JSONException leaves this
	 * method and aborts the whole GET_APPS list in handleResponse, which reports onError.
	 * category, developer and url fall back to the optString default.
	 */
	private ValvobexAppAd parseAppAd(JSONObject dataJson) throws JSONException {
		ValvobexAppAd appAd = new ValvobexAppAd();
		appAd.vendor = 0;
		appAd.id = dataJson.getInt("id");
		appAd.name = dataJson.getString("name");
		appAd.icon = dataJson.getString("icon");
		appAd.price = dataJson.getString("price");
		appAd.isFree = dataJson.getBoolean("isFree");
		appAd.category = dataJson.optString("category");
		appAd.developer = dataJson.optString("developer");
		appAd.rating = (float) dataJson.getDouble("rating");
		appAd.url = dataJson.optString("url");
		return appAd;
	}

	/**
	 * Parses one entry of the getApps1 reply into an ad tagged vendor 1. It never throws: every
	 * key is read with an opt getter, the literal text null becomes Java null for the text fields,
	 * and number-parsing errors are swallowed. An odd entry therefore keeps its defaults instead
	 * of failing the list.
	 */
	private ValvobexAppAd parseAppAd1(JSONObject dataJson) {
		ValvobexAppAd appAd = new ValvobexAppAd();
		appAd.vendor = 1;

		appAd.icon = dataJson.optString("imageUrl");
		appAd.name = dataJson.optString("title");
		if (appAd.name != null && appAd.name.equals("null")) {
			appAd.name = null;
		}
		// A missing rating becomes 0.
		appAd.rating = (float) dataJson.optDouble("rating", 0);
		// Only the first space-separated token is used, with commas removed. For installs text
		// 5,000 - 10,000 the token 5,000 becomes 5000. If the first token is not an integer, as in
		// 1M+, installs keeps its default.
		String installs = dataJson.optString("installs");
		if (installs != null) {
			String[] installCols = installs.split(" ");
			if (installCols.length > 0) {
				String installNumText = installCols[0].replace(",", "");
				try {
					appAd.installs = Integer.parseInt(installNumText);
				} catch (Throwable e) {
				}
			}
		}
		appAd.developer = dataJson.optString("developer");
		if (appAd.developer != null && appAd.developer.equals("null")) {
			appAd.developer = null;
		}
		appAd.category = dataJson.optString("category");
		if (appAd.category != null && appAd.category.equals("null")) {
			appAd.category = null;
		}
		appAd.price = dataJson.optString("price");
		if (appAd.price != null && appAd.price.equals("null")) {
			appAd.price = null;
		}
		// An ad with no price at all counts as free.
		if (appAd.price == null) {
			appAd.isFree = true;
		}
		// A price that parses to zero, such as 0 or 0.00, also marks the ad as free. Empty text is
		// skipped, and text that is not a plain number, such as one with a currency sign, throws
		// inside the try and leaves isFree unchanged.
		try {
			if (appAd.price != null && !appAd.price.equals("")) {
				if (Double.parseDouble(appAd.price) == 0) {
					appAd.isFree = true;
				}
			}
		} catch (Throwable e) {
		}
		appAd.description = dataJson.optString("description");
		if (appAd.description != null && appAd.description.equals("null")) {
			appAd.description = null;
		}
		// The click target and the impression tracking address come from the clickUrl and
		// trackingUrl keys.
		appAd.url = dataJson.optString("clickUrl");
		appAd.impressUrl = dataJson.optString("trackingUrl");
		return appAd;
	}

	/**
	 * Builds one conversation. user and messages are required keys. Messages that parseOneMessage
	 * rejects (an unsupported content type or an empty system entry) are left out, so a chat can
	 * come back with an empty list; the GET_CHATS branch then drops it.
	 */
	private ValvobexChat parseOneChat(JSONObject chatJson) throws ParseException, JSONException {
		JSONObject userJson = chatJson.getJSONObject("user");
		ValvobexChat chat = new ValvobexChat();
		chat.user = parseUser(userJson);
		chat.isSystem = chatJson.optBoolean("isSystem");
		JSONArray messagesJson = chatJson.getJSONArray("messages");
		for (int i = 0; i < messagesJson.length(); i++) {
			JSONObject dataJson = (JSONObject) messagesJson.get(i);
			ValvobexMessage message = parseOneMessage(dataJson);
			if (message != null) {
				chat.messages.add(message);
			}
		}
		return chat;
	}

	/**
	 * Returns null when the comment has no user object, and parseOneTopic skips such entries. A
	 * literal null text is stored as Java null, time is parsed only when non-empty, and id and
	 * nLikes default to 0.
	 */
	private Comment parseOneComment(JSONObject commentObj) throws ParseException, JSONException {
		Comment comment = null;
		JSONObject userJson = commentObj.optJSONObject("user");
		if (userJson != null) {
			comment = new Comment();
			comment.user = parseUser(userJson);
			comment.text = commentObj.optString("text");
			if (comment.text == null || comment.text.equals("null")) {
				comment.text = null;
			}
			String time = commentObj.optString("time");
			if (time != null && !time.equals("")) {
				comment.time = simpleDateFormat.parse(time);
			}
			comment.id = commentObj.optInt("id", 0);
			comment.nLikes = commentObj.optInt("nLikes", 0);
		}
		return comment;
	}

	/**
	 * Builds one feed post. sender and message are required, while otherUser, replyToUser and
	 * resenders are optional; every user goes through parseUser. A post whose content type is
	 * neither text/plain nor text/image is rejected with null. The GET_FEED and UPDATE loops skip
	 * such nulls, but GET_ONE_FEED passes the null on.
	 */
	private ValvobexFeedMessage parseOneFeed(JSONObject dataJson) throws ParseException, JSONException {
		ValvobexFeedMessage feedMessage = new ValvobexFeedMessage();
		JSONObject senderJson = dataJson.getJSONObject("sender");
		feedMessage.sender = parseUser(senderJson);
		JSONObject otherUserJson = dataJson.optJSONObject("otherUser");
		if (otherUserJson != null) {
			feedMessage.otherUser = parseUser(otherUserJson);
		}

		// The resender list is allocated only when the array has entries. An empty or missing
		// array leaves the field as the new object had it.
		JSONArray resendersJson = dataJson.optJSONArray("resenders");
		if (resendersJson != null) {
			int nResenders = resendersJson.length();
			if (nResenders > 0) {
				feedMessage.resenders = new ArrayList<ValvobexUser>();
			}
			for (int i = 0; i < nResenders; i++) {
				ValvobexUser resender = parseUser((JSONObject)resendersJson.get(i));
				feedMessage.resenders.add(resender);
			}
		}
		JSONObject replyToJson = dataJson.optJSONObject("replyToUser");
		if (replyToJson != null) {
			feedMessage.replyToUser = parseUser(replyToJson);
		}
		// The post's external link comes from the url key.
		feedMessage.externalLink = dataJson.optString("url");
		feedMessage.message = dataJson.getString("message");
		feedMessage.contentType = dataJson.optString("contentType");
		// A missing content type, or the text null, counts as plain text before the accept check
		// below.
		if (feedMessage.contentType == null || feedMessage.contentType.equals("null")) {
			feedMessage.contentType = "text/plain";
		}
		if (!feedMessage.contentType.equals("text/plain") && !feedMessage.contentType.equals("text/image")) {
			feedMessage = null;
		} else {
			feedMessage.messageType = dataJson.optInt("messageType");
			feedMessage.descImageUrl = dataJson.optString("descImageUrl");
			feedMessage.descText = dataJson.optString("descText");
			feedMessage.descSubText = dataJson.optString("descSubText");
			feedMessage.actionVerb = dataJson.optString("actionVerb");
			feedMessage.actionId = dataJson.optString("actionId");
			feedMessage.topicId = dataJson.optInt("topicId");
			feedMessage.topicTitle = dataJson.optString("topicTitle");
			feedMessage.numLikes = dataJson.optInt("numLikes");
			feedMessage.replyTo = dataJson.optInt("replyTo");
			// The post's own id is stored as resendId. The UPDATE branch takes the largest
			// resendId as the feed change number it reports.
			feedMessage.resendId = dataJson.optInt("id");
			feedMessage.resends = dataJson.optInt("resends");
			feedMessage.originalId = dataJson.optInt("originalId");
	
			String time = dataJson.optString("time");
			if (time != null && !time.equals("")) {
				feedMessage.time = simpleDateFormat.parse(time);
			}
		}
		return feedMessage;
	}

	/**
	 * Builds the like state of one object. appId comes from the local preferences, not from the
	 * reply. The users list is created only for a non-empty users array. An embedded feedMessage
	 * goes through parseOneFeed and can end up null if its type is rejected; an embedded topic
	 * goes through parseOneTopic.
	 */
	private ValvobexLikeObject parseOneLike(JSONObject dataJson) throws ParseException, JSONException {
		ValvobexLikeObject likeObject = new ValvobexLikeObject();
		likeObject.appId = ValvobexPreferences.appId;
		JSONArray usersJson = dataJson.optJSONArray("users");

		if (usersJson != null) {
			int nUsers = usersJson.length();
			if (nUsers > 0) {
				likeObject.users = new ArrayList<ValvobexUser>();
			}

			for (int i = 0; i < nUsers; i++) {
				JSONObject userJson = (JSONObject) usersJson.get(i);
				ValvobexUser u = parseUser(userJson);
				likeObject.users.add(u);
			}
		}
		JSONObject feedMessageJson = dataJson.optJSONObject("feedMessage");
		if (feedMessageJson != null) {
			likeObject.feedMessage = parseOneFeed(feedMessageJson);
		}
		JSONObject topicJson = dataJson.optJSONObject("topic");
		if (topicJson != null) {
			likeObject.topic = parseOneTopic(topicJson);
		}
		likeObject.data = dataJson.optString("object");
		likeObject.description = dataJson.optString("desc");
		// Only these six names are mapped. Any other text, including the empty optString default,
		// leaves type as the new object had it.
		String type = dataJson.optString("type");
		if (type != null) {
			if (type.equals("VIDEO")) {
				likeObject.type = ValvobexLikeObjectType.VIDEO;
			} else if (type.equals("IMAGE")) {
				likeObject.type = ValvobexLikeObjectType.IMAGE;
			} else if (type.equals("OTHER")) {
				likeObject.type = ValvobexLikeObjectType.OTHER;
			} else if (type.equals("POST")) {
				likeObject.type = ValvobexLikeObjectType.POST;
			} else if (type.equals("TOPIC")) {
				likeObject.type = ValvobexLikeObjectType.TOPIC;
			} else if (type.equals("COMMENT")) {
				likeObject.type = ValvobexLikeObjectType.COMMENT;
			}
		}
		String time = dataJson.optString("time");
		if (time != null && !time.equals("")) {
			likeObject.time = simpleDateFormat.parse(time);
		}
		// The UPDATE branch uses changeNumber to compute maxLikeChangeNumber. A missing number
		// reads as 0.
		likeObject.changeNumber = dataJson.optInt("changeNumber");
		likeObject.objectId = dataJson.optInt("objectId");
		likeObject.numLikes = dataJson.optInt("numLikes");
		likeObject.isLike = dataJson.optBoolean("isLike");
		return likeObject;
	}

	/**
	 * Builds one inbox message, or returns null so the caller skips it. sender and message are
	 * required. Four content types are accepted, and a missing type counts as text/plain.
	 */
	private ValvobexMessage parseOneMessage(JSONObject dataJson) throws ParseException, JSONException {
		ValvobexMessage message = new ValvobexMessage();
		JSONObject senderJson = dataJson.getJSONObject("sender");
		message.sender = parseUser(senderJson);
		message.message = dataJson.getString("message");
		message.contentType = dataJson.optString("contentType");
		if (message.contentType == null || message.contentType.equals("null")) {
			message.contentType = "text/plain";
		}
		if (!message.contentType.equals("text/plain") && !message.contentType.equals("text/image") && !message.contentType.equals("text/html")
				&& !message.contentType.equals("text/link")) {
			message = null;
		} else {
			// The server's changeNumber is kept as messageId. The UPDATE branch reports the
			// largest messageId as the message change number.
			message.messageId = dataJson.optInt("changeNumber");
			message.messageType = dataJson.optInt("messageType");
			message.isSystem = dataJson.optBoolean("isSystem");
			// The null fallback makes an absent messageName or extraData become Java null rather
			// than empty text, which the check below relies on.
			message.messageName = dataJson.optString("messageName", null);
			message.extraData = dataJson.optString("extraData", null);

			// A system message is kept only if it has extraData or message text other than the
			// word null. A system message with neither is dropped. Non-system messages of an
			// accepted type are always kept and get their time parsed when present.
			if (!message.isSystem || message.extraData != null || (message.message != null && !message.message.equals("null"))) {
				String time = dataJson.optString("time");
				if (time != null && !time.equals("")) {
					message.time = simpleDateFormat.parse(time);
				}
			} else {
				message = null;
			}
		}
		return message;
	}

	/**
	 * Builds one topic with its comments; no key is required. Counts default to 0, removed to
	 * false and changeNumber to -1, which the UPDATE branch passes on as the single topic's change
	 * number. A literal null title, text or photoUrl becomes Java null, while a missing content
	 * type becomes text/plain. Comments without a user are skipped.
	 */
	private ValvobexTopic parseOneTopic(JSONObject dataJson) throws ParseException, JSONException {
		ValvobexTopic topic = new ValvobexTopic();
		topic.id = dataJson.optInt("id");
		topic.nComments = dataJson.optInt("nComments", 0);
		topic.nLikes = dataJson.optInt("nLikes", 0);
		topic.removed = dataJson.optBoolean("removed", false);
		topic.changeNumber = dataJson.optInt("changeNumber", -1);
		JSONObject userJson = dataJson.optJSONObject("user");
		if (userJson != null) {
			topic.user = parseUser(userJson);
		}
		topic.text = dataJson.optString("text");
		if (topic.text == null || topic.text.equals("null")) {
			topic.text = null;
		}
		String time = dataJson.optString("time");
		if (time != null && !time.equals("")) {
			topic.time = simpleDateFormat.parse(time);
		}
		topic.title = dataJson.optString("title");
		if (topic.title == null || topic.title.equals("null")) {
			topic.title = null;
		}
		topic.photoUrl = dataJson.optString("photoUrl");
		if (topic.photoUrl == null || topic.photoUrl.equals("null")) {
			topic.photoUrl = null;
		}
		topic.contentType = dataJson.optString("contentType");
		if (topic.contentType == null || topic.contentType.equals("null")) {
			topic.contentType = "text/plain";
		}
		JSONArray commentsJson = dataJson.optJSONArray("comments");
		if (commentsJson != null) {
			int nComments = commentsJson.length();
			for (int i = 0; i < nComments; i++) {
				JSONObject commentJson = (JSONObject) commentsJson.get(i);
				Comment comment = parseOneComment(commentJson);
				if (comment != null) {
					topic.comments.add(comment);
				}
			}
		}
		return topic;
	}

	/**
	 * Answers are parsed first and appended to the list the new question already holds. After
	 * that, id and question are required, and the level, score and timing numbers default to 0.
	 */
	private ValvobexQuestion parseQuestion(JSONObject dataJson) throws JSONException {
		ValvobexQuestion question = new ValvobexQuestion();
		JSONArray answersJson = dataJson.optJSONArray("answers");
		if (answersJson != null) {
			for (int i = 0; i < answersJson.length(); i++) {
				JSONObject answerJson = (JSONObject) answersJson.get(i);
				ValvobexAnswer answer = parseAnswer(answerJson);
				question.answers.add(answer);
			}
		}
		question.id = dataJson.getInt("id");
		question.question = dataJson.getString("question");
		question.level = dataJson.optInt("level");
		question.score = dataJson.optInt("score");
		question.timeBonus = dataJson.optInt("timeBonus");
		question.timeLimit = dataJson.optInt("timeLimit");
		return question;
	}

	/**
	 * questions and reserves get a new list only when their array is present. A present but empty
	 * array yields an empty list, while a missing one leaves the field as the new quiz had it. id
	 * is required, the locked key sets isLocked, and coins defaults to 0.
	 */
	private ValvobexQuiz parseQuiz(JSONObject quizJson) throws JSONException {
		ValvobexQuiz quiz = new ValvobexQuiz();
		JSONArray questionsJson = quizJson.optJSONArray("questions");
		if (questionsJson != null) {
			quiz.questions = new ArrayList<ValvobexQuestion>();
			for (int i = 0; i < questionsJson.length(); i++) {
				JSONObject questionJson = (JSONObject) questionsJson.get(i);
				ValvobexQuestion question = parseQuestion(questionJson);
				quiz.questions.add(question);
			}
		}
		JSONArray reservesJson = quizJson.optJSONArray("reserves");
		if (reservesJson != null) {
			quiz.reserves = new ArrayList<ValvobexQuestion>();
			for (int i = 0; i < reservesJson.length(); i++) {
				JSONObject questionJson = (JSONObject) reservesJson.get(i);
				ValvobexQuestion question = parseQuestion(questionJson);
				quiz.reserves.add(question);
			}
		}
		quiz.id = quizJson.getInt("id");
		quiz.name = quizJson.optString("name");
		quiz.description = quizJson.optString("description");
		quiz.level = quizJson.optInt("level");
		quiz.isLocked = quizJson.optBoolean("locked", false);
		quiz.coins = quizJson.optInt("coins", 0);
		return quiz;
	}

	/**
	 * position, score and user are all required. getJSONObject throws JSONException when user is
	 * missing, so one bad entry aborts the whole GET_SCORES reply.
	 */
	private ValvobexScore parseScore(JSONObject scoreJson) throws JSONException {
		ValvobexScore score = new ValvobexScore();
		score.position = scoreJson.getInt("position");
		score.score = (float) scoreJson.getDouble("score");
		JSONObject userJson = scoreJson.getJSONObject("user");
		if (userJson != null) {
			score.user = parseUser(userJson);
		}
		return score;
	}

	/**
	 * Gets the user object from ValvobexUserRepository and overwrites its fields in place, so
	 * callers receive the repository's instance rather than a fresh copy. appId and userId are
	 * required. For an entry flagged isIdentifier, a user the repository already holds is returned
	 * untouched, keeping its profile. In every other case each profile field is rewritten from the
	 * JSON: absent ints and longs read as 0, absent custom doubles as NaN through optDouble, and
	 * absent text as optString's default.
	 */
	private ValvobexUser parseUser(JSONObject dataJson) throws JSONException {
		ValvobexUser user = null;
		String appId = dataJson.getString("appId");
		String userId = dataJson.getString("userId");
		if (appId == null || userId == null) {
			user = null;
			ValvobexLogger.e("Valvobex - parse user failed. appId or userId is null");
			return user;
		}
		boolean isIdentifier = dataJson.optBoolean("isIdentifier", false);
		if (isIdentifier) {
			user = ValvobexUserRepository.instance.getUser(appId, userId);
			if (user != null) {
				return user;
			}
			user = ValvobexUserRepository.instance.getOrCreateUser(appId, userId);
		}
		user = ValvobexUserRepository.instance.getOrCreateUser(appId, userId);
		user.appId = appId;
		user.userId = userId;
		user.firstName = dataJson.optString("firstName");
		user.lastName = dataJson.optString("lastName");
		user.photoUrl = dataJson.optString("photoUrl");
		user.email = dataJson.optString("email");
		user.city = dataJson.optString("city");
		user.state = dataJson.optString("state");
		user.country = dataJson.optString("country");
		user.zipcode = dataJson.optString("zipcode");
		user.numFollowers = dataJson.optInt("followers");
		user.numFollowing = dataJson.optInt("following");
		user.numFeeds = dataJson.optInt("feeds");
		user.customString1 = dataJson.optString("customString1");
		user.customString2 = dataJson.optString("customString2");
		user.customString3 = dataJson.optString("customString3");
		user.facebookId = dataJson.optLong("facebookId");
		user.twitterId = dataJson.optLong("twitterId");
		user.customFloat1 = dataJson.optDouble("customFloat1");
		user.customFloat2 = dataJson.optDouble("customFloat2");
		user.customFloat3 = dataJson.optDouble("customFloat3");
		user.age = dataJson.optInt("age");
		user.gender = dataJson.optString("gender");
		user.data = dataJson.optString("data");
		// When a location object is present, longitude and latitude inside it are required and
		// distance is optional.
		JSONObject locationJson = dataJson.optJSONObject("location");
		if (locationJson != null) {
			user.location = new ValvobexLocation();
			user.location.longitude = locationJson.getDouble("longitude");
			user.location.latitude = locationJson.getDouble("latitude");
			user.location.distance = locationJson.optDouble("distance");
		}
		user.isReported = dataJson.optBoolean("isReported");
		user.isBlocked = dataJson.optBoolean("isBlocked");
		user.isFavorite = dataJson.optBoolean("isFavorite");
		// coins and score fall back to 0 when absent.
		user.coins = dataJson.optInt("coins", 0);
		user.score = dataJson.optInt("score", 0);
		return user;
	}

	/**
	 * Posts a comment on a topic. Like most request methods here, it returns without sending
	 * anything, and without any callback, when appId or the current userId is null or empty. The
	 * reply is handled as NONE and reported through onDone. text must not be null, because
	 * URLEncoder.encode throws NullPointerException on null.
	 */
	public void addComment(int topicId, final String text) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null
				|| ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("addComment: appId or userId not set");
			return;
		}
		type = ResponseType.NONE;
		String encodedText = "";
		try {
			// Encoding keeps the text inside one parameter: a comment a&b=c is sent as a%26b%3Dc,
			// and spaces become +.
			encodedText = URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// This should never happen
			ValvobexLogger.e("addComment: cannot encode message");
			return;
		}
		// The command name follows getServerAddress() directly, then come the fixed clientType and
		// build parameters that every request to that server carries.
		url = ValvobexConstants.getServerAddress() + "addComment&clientType=2&build=2.3.5&appId=" + ValvobexPreferences.appId + "&userId="
				+ ValvobexPreferences.instance.userInfo.userId + "&topicId=" + topicId + "&text=" + encodedText;
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		// Retry-and-warn mode, which deleteComment, resendFeed, sendFeed and sendMessage also use.
		// Network warnings from the fetcher reach the listener through handleNetworkWarning.
		jsonFetcher.retryType = ValvobexRetryType.VALVOBEX_RETRY_TYPE_RETRY_AND_WARN;
		jsonFetcher.start();
	}

	/**
	 * Follows the given user, named by their appId and userId. publish is 1 only when the user
	 * shares activities and the app data enables auto-posting of follows. applicationData is read
	 * only when shareActivities is true.
	 */
	public void addFollowing(ValvobexUser user) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null
				|| ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("addFollowing: appId or userId not set");
			return;
		}
		type = ResponseType.NONE;
		url = ValvobexConstants.getServerAddress() + "favoriteAdd&clientType=2&build=2.3.5&appId=" + ValvobexPreferences.appId + "&userId="
				+ ValvobexPreferences.instance.userInfo.userId + "&otherAppId=" + user.appId + "&otherUserId=" + user.userId + "&publish="
				+ (ValvobexPreferences.instance.shareActivities && ValvobexPreferences.instance.applicationData.autoPostFollow ? "1" : "0");
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}

	/**
	 * Reports a coin purchase through the updateQuizProduct command with a positive coin count,
	 * unlike the spending methods further down, which send a minus sign. priceString is encoded
	 * and must not be null. A value of -1 leaves out quizId or questionId: buyCoins(100, -1, 7, p)
	 * sends coins=100 and questionId=7 without a quizId.
	 */
	public void buyCoins(int coins, int quizId, int questionId, String priceString) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null
				|| ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("buyCoins: appId or userId not set");
			return;
		}
		String encodedPriceString = "";
		try {
			encodedPriceString = URLEncoder.encode(priceString, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			ValvobexLogger.e("buyCoins: cannot encode price");
			return;
		}
		type = ResponseType.NONE;
		url = ValvobexConstants.getServerAddress() + "updateQuizProduct&clientType=2&build=2.3.5&appId=" + ValvobexPreferences.appId + "&userId="
				+ ValvobexPreferences.instance.userInfo.userId + "&coins=" + coins + "&priceString=" + encodedPriceString;
		if (quizId != -1) {
			url += "&quizId=" + quizId;
		}
		if (questionId != -1) {
			url += "&questionId=" + questionId;
		}
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}

	/**
	 * Sets a new password for the current user. The password is encoded and must not be null; the
	 * reply is handled as NONE.
	 */
	public void changePassword(String password) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null
				|| ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("change password: appId or userId not set");
			return;
		}
		type = ResponseType.NONE;
		try {
			url = ValvobexConstants.getServerAddress() + "changePassword&clientType=2&build=2.3.5&appId=" + ValvobexPreferences.appId + "&userId="
					+ ValvobexPreferences.instance.userInfo.userId + "&password=" + URLEncoder.encode(password, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			ValvobexLogger.e("change password: cannot encode password");
			return;
		}
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}

	/**
	 * Links a social account to the current user. method and value identify the account, and both
	 * booleans are sent as 1 or 0. Profile fields of user are appended only when non-null, so a
	 * user with only firstName and city set adds just those two parameters. user itself must not
	 * be null.
	 */
	public void connectSocial(long value, int method, ValvobexUser user, boolean replaceUserData, boolean overrideOtherUser) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null
				|| ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("connectSocial: appId or userId not set");
			return;
		}
		type = ResponseType.NONE;
		url = ValvobexConstants.getServerAddress() + "connectSocial&clientType=2&build=2.3.5&appId=" + ValvobexPreferences.appId + "&userId="
				+ ValvobexPreferences.instance.userInfo.userId + "&method=" + method + "&value=" + value + "&replaceUserData="
				+ (replaceUserData ? 1 : 0) + "&overrideOtherUser=" + (overrideOtherUser ? 1 : 0);
		try {
			if (user.firstName != null) {
				url += "&firstName=" + URLEncoder.encode(user.firstName, "UTF-8");
			}
			if (user.lastName != null) {
				url += "&lastName=" + URLEncoder.encode(user.lastName, "UTF-8");
			}
			if (user.gender != null) {
				url += "&gender=" + user.gender;
			}
			if (user.city != null) {
				url += "&city=" + URLEncoder.encode(user.city, "UTF-8");
			}
			if (user.state != null) {
				url += "&state=" + URLEncoder.encode(user.state, "UTF-8");
			}
			if (user.country != null) {
				url += "&country=" + URLEncoder.encode(user.country, "UTF-8");
			}
			if (user.photoUrl != null) {
				url += "&photoUrl=" + URLEncoder.encode(user.photoUrl, "UTF-8");
			}
		} catch (UnsupportedEncodingException e) {
			ValvobexLogger.e("connectSocial: cannot encode data" + e);
			return;
		}
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}

	/**
	 * Asks the server for a new userId and needs only appId. A retry of 0 leaves out the retry
	 * parameter, and a null lastError leaves out lastError; a lastError that cannot be encoded is
	 * sent empty. The reply goes through the CREATE_USER branch to onUserCreated.
	 */
	public void createUser(int retry, String lastError) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("")) {
			ValvobexLogger.e("createUser: appId not set");
			return;
		}
		type = ResponseType.CREATE_USER;
		if (lastError != null) {
			try {
				lastError = URLEncoder.encode(lastError, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				lastError = "";
			}
		}

		// In debug mode with retry 2 and no lastError, the tail of the URL reads
		// clientVersion=14&test=1&retry=2.
		url = ValvobexConstants.getServerAddress() + "createUser&clientType=2&build=2.3.5&appId=" + ValvobexPreferences.appId + "&clientVersion="
				+ VALVOBEX_CLIENT_VERSION + "&test=" + (ValvobexController.instance.debugMode ? "1" : "0") + (retry == 0 ? "" : ("&retry=" + retry))
				+ (lastError == null ? "" : ("&lastError=" + lastError));

		jsonFetcher = new ValvobexJsonFetcher(url, this);
		// Error retry mode, which getApplicationData and getUserData also use.
		jsonFetcher.retryType = ValvobexRetryType.VALVOBEX_RETRY_TYPE_ERROR;
		jsonFetcher.start();
	}

	/**
	 * Removes one comment from a topic, using retry-and-warn like addComment.
	 */
	public void deleteComment(int topicId, int commentId) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null
				|| ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("deleteComment: appId or userId not set");
			return;
		}
		type = ResponseType.NONE;
		url = ValvobexConstants.getServerAddress() + "deleteComment&clientType=2&build=2.3.5&appId=" + ValvobexPreferences.appId + "&userId="
				+ ValvobexPreferences.instance.userInfo.userId + "&topicId=" + topicId + "&commentId=" + commentId;

		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.retryType = ValvobexRetryType.VALVOBEX_RETRY_TYPE_RETRY_AND_WARN;
		jsonFetcher.start();
	}

	/**
	 * Deletes one of the user's feed posts by id through the deleteFeed2 command; the reply is
	 * handled as NONE.
	 */
	public void deleteFeed(int feedId) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null
				|| ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("deleteFeed: appId or userId not set");
			return;
		}
		type = ResponseType.NONE;
		url = ValvobexConstants.getServerAddress() + "deleteFeed2&clientType=2&build=2.3.5&appId=" + ValvobexPreferences.appId + "&userId="
				+ ValvobexPreferences.instance.userInfo.userId + "&feedId=" + feedId;

		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}

	/**
	 * Undoes a resend of the given post. The request has the same shape as deleteFeed but uses a
	 * different command.
	 */
	public void deleteResend(int feedId) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null
				|| ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("deleteResend: appId or userId not set");
			return;
		}
		type = ResponseType.NONE;
		url = ValvobexConstants.getServerAddress() + "deleteResend&clientType=2&build=2.3.5&appId=" + ValvobexPreferences.appId + "&userId="
				+ ValvobexPreferences.instance.userInfo.userId + "&feedId=" + feedId;

		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}

	/**
	 * Unlinks the social account of the given method; the counterpart of connectSocial.
	 */
	public void disconnectSocial(int method) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null
				|| ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("disconnectSocial: appId or userId not set");
			return;
		}
		type = ResponseType.NONE;
		url = ValvobexConstants.getServerAddress() + "disconnectSocial&clientType=2&build=2.3.5&appId=" + ValvobexPreferences.appId + "&userId="
				+ ValvobexPreferences.instance.userInfo.userId + "&method=" + method;
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}

	/**
	 * Checks deviceId instead of userId and sends it with the encoded email, which must not be
	 * null.
	 */
	public void forgotPassword(String email) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.deviceId == null
				|| ValvobexPreferences.instance.userInfo.deviceId.equals("")) {
			ValvobexLogger.e("forgot password: appId or userId not set");
			return;
		}
		type = ResponseType.NONE;
		try {
			url = ValvobexConstants.getServerAddress() + "forgotPassword&clientType=2&build=2.3.5&appId=" + ValvobexPreferences.appId + "&deviceId="
					+ ValvobexPreferences.instance.userInfo.deviceId + "&email=" + URLEncoder.encode(email, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			ValvobexLogger.e("forgot password: cannot encode email");
			return;
		}
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}

	/**
	 * Get the latest application data from the server based on the change
	 * number.
	 */
	public void getApplicationData() {
		// Sends the change number of the app data already held, so
		// ValvobexPreferences.instance.applicationData must be set. A reply whose appData is null
		// or missing reaches the listener as gotApplicationData(null).
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("")) {
			ValvobexLogger.e("getApplicationData: appId not set");
			return;
		}
		type = ResponseType.GET_APPLICATION_DATA;
		url = ValvobexConstants.getServerAddress() + "getAppData&clientType=2&build=2.3.5&appId=" + ValvobexPreferences.appId + "&changeNumber="
				+ ValvobexPreferences.instance.applicationData.changeNumber + "&v=" + VALVOBEX_CLIENT_VERSION;
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.retryType = ValvobexRetryType.VALVOBEX_RETRY_TYPE_ERROR;
		jsonFetcher.start();
	}

	/**
	 * Requests the app list from the main server, passing the vendor number taken from the app
	 * data; entries are parsed by parseAppAd. Returns false without a request when ids are
	 * missing, and true once the fetch has started.
	 */
	public boolean getApps() {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null
				|| ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("getApps: appId or userId not set");
			return false;
		}
		type = ResponseType.GET_APPS;
		url = ValvobexConstants.getServerAddress() + "getApps&clientType=2&build=2.3.5&appId=" + ValvobexPreferences.appId + "&userId="
				+ ValvobexPreferences.instance.userInfo.userId + "&vendor=" + ValvobexPreferences.instance.applicationData.appVendor;
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
		return true;
	}

	/**
	 * Fetches app ads from a separate ad exchange instead of the main server; the reply is parsed
	 * under GET_APPS_1 by parseAppAd1. The query describes the device: package name, model,
	 * manufacturer, SDK level, screen size and the Android ID, plus optional gender, location and
	 * SIM operator. Returns false when ids are missing or encoding fails.
	 */
	public boolean getApps1(Context context, Double longitude, Double latitude) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null
				|| ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("getApps1: appId or userId not set");
			return false;
		}
		type = ResponseType.GET_APPS_1;
		// If no TelephonyManager is available no isp parameter is sent, and an empty operator
		// string is left out as well.
		TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String simOperator = null;
		if (manager != null) {
			simOperator = manager.getSimOperator();
		}
		String userId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		ValvobexUser user = ValvobexPreferences.instance.user;
		// Gender is sent only when the stored user has a non-empty value.
		String gender = null;
		if (user != null && user.gender != null && !user.gender.equals("")) {
			gender = user.gender;
		}
		try {
			// A coordinate that is null or exactly 0 is left out, so longitude 0 with latitude
			// 12.5 sends only latitude=12.5. Screen width and height are in pixels from the
			// display metrics, and at most 10 ads are asked for.
			url = "http://www.startappexchange.com/1.1/getads?publisherId=YOUR_PUBLISHER_ID&productId=YOUR_PRODUCT_ID&type=VALVOBEX_TOOLBAR&os=ANDROID&subPublisherId="
					+ ValvobexPreferences.appId
					+ "&subProductId="
					+ ValvobexPreferences.appId
					+ "&packageId="
					+ context.getPackageName()
					+ "&model="
					+ URLEncoder.encode(Build.MODEL, "UTF-8")
					+ "&manufacturer="
					+ Build.MANUFACTURER
					+ "&deviceVersion="
					+ Build.VERSION.SDK_INT
					+ (gender == null ? "" : ("&gender=" + gender))
					+ (longitude != null && longitude.doubleValue() != 0 ? ("&longitude=" + longitude) : "")
					+ (latitude != null && latitude.doubleValue() != 0 ? ("&latitude=" + latitude) : "")
					+ "&userId="
					+ userId
					+ "&testMode="
					+ (ValvobexController.getDebugMode() ? "true" : "false")
					+ "&width="
					+ context.getResources().getDisplayMetrics().widthPixels
					+ "&height="
					+ context.getResources().getDisplayMetrics().heightPixels
					+ (simOperator != null && !simOperator.equals("") ? ("&isp=" + simOperator) : "")
					+ "&adsNumber=10";
		} catch (UnsupportedEncodingException e) {
			ValvobexLogger.e("getApps1: Cannot encode");
			return false;
		}
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
		return true;
	}

	/**
	 * Loads the conversation with user, starting at offset; the reply is parsed by parseOneChat
	 * under GET_CHAT. user must not be null.
	 */
	public void getChat(ValvobexUser user, int offset) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null
				|| ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("getChat: appId or userId not set");
			return;
		}
		type = ResponseType.GET_CHAT;
		url = ValvobexConstants.getServerAddress() + "getChat&clientType=2&build=2.3.5&appId=" + ValvobexPreferences.appId + "&userId="
				+ ValvobexPreferences.instance.userInfo.userId + "&otherAppId=" + user.appId + "&otherUserId=" + user.userId + "&offset="
				+ offset;
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}

	/**
	 * Needs only appId: when no user is signed in, userId is sent empty. objectId, objectTitle and
	 * objectText are all encoded and must be non-null. The type parameter shadows the field, hence
	 * this.type. A null type leaves out objectType; otherwise the enum name is sent. The reply
	 * yields topicId and nComments.
	 */
	public boolean getChatroomData(String objectId, ValvobexCommentObjectType type, String objectTitle, String objectText) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("")) {
			ValvobexLogger.e("getChatroomData: appId or userId not set");
			return false;
		}
		this.type = ResponseType.GET_CHATROOM_DATA;
		String objectIdE = "";
		String objectTitleE = "";
		String objectTextE = "";
		try {
			objectIdE = URLEncoder.encode(objectId, "UTF-8");
			objectTitleE = URLEncoder.encode(objectTitle, "UTF-8");
			objectTextE = URLEncoder.encode(objectText, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			ValvobexLogger.e("getChatroomData: cannot encode");
			return false;
		}
		String userId = "";
		if (ValvobexPreferences.instance.userInfo != null && ValvobexPreferences.instance.userInfo.userId != null) {
			userId = ValvobexPreferences.instance.userInfo.userId;
		}
		url = ValvobexConstants.getServerAddress() + "getChatroomData&clientType=2&build=2.3.5&appId=" + ValvobexPreferences.appId + "&userId="
				+ userId + "&object=" + objectIdE + (type == null ? "" : ("&objectType=" + type)) + "&title=" + objectTitleE + "&text=" + objectTextE;
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
		return true;
	}

	/**
	 * Loads the user's feed with likes included, and sends test=1 in debug mode. The reply is
	 * parsed under GET_FEED into posts and likes.
	 */
	public boolean getFeed() {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null
				|| ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("getFeed: appId or userId not set");
			return false;
		}
		type = ResponseType.GET_FEED;
		url = ValvobexConstants.getServerAddress() + "getFeed2&clientType=2&build=2.3.5&appId=" + ValvobexPreferences.appId + "&userId="
				+ ValvobexPreferences.instance.userInfo.userId + "&wantLikes=1&test=" + (ValvobexController.instance.debugMode ? "1" : "0")
				+ "&protocolVersion=" + VALVOBEX_CLIENT_VERSION;

		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
		return true;
	}

	/**
	 * Loads the list of conversations. The reply is handled under GET_CHATS, which drops chats
	 * with no usable messages.
	 */
	public boolean getInbox() {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null
				|| ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("getInbox: appId or userId not set");
			return false;
		}
		type = ResponseType.GET_CHATS;
		url = ValvobexConstants.getServerAddress() + "getChats&clientType=2&build=2.3.5&appId=" + ValvobexPreferences.appId + "&userId="
				+ ValvobexPreferences.instance.userInfo.userId;
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
		return true;
	}

	/**
	 * Like getChatroomData, needs only appId and sends an empty userId when none is set. objectId
	 * is encoded and must not be null; the whole reply is parsed as one like object.
	 */
	public boolean getLikes(String objectId) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("")) {
			ValvobexLogger.e("getLikes: appId or userId not set");
			return false;
		}
		type = ResponseType.GET_LIKES;
		String objectIdE = "";
		try {
			objectIdE = URLEncoder.encode(objectId, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			ValvobexLogger.e("getLikes: cannot encode objectId");
			return false;
		}
		String userId = "";
		if (ValvobexPreferences.instance.userInfo != null && ValvobexPreferences.instance.userInfo.userId != null) {
			userId = ValvobexPreferences.instance.userInfo.userId;
		}
		url = ValvobexConstants.getServerAddress() + "getLikes&clientType=2&build=2.3.5&appId=" + ValvobexPreferences.appId + "&userId=" + userId
				+ "&object=" + objectIdE;
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
		return true;
	}

	/**
	 * Asks for users within meters of the given point. Coordinates are appended in Java's default
	 * double text, for example 34.5; the reply is a users list.
	 */
	public void getNearbyUsers(double longitude, double latitude, long meters) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null
				|| ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("getNearbyUsers: appId or userId not set");
			return;
		}
		type = ResponseType.GET_USERS;
		url = ValvobexConstants.getServerAddress() + "getNearbyUsers&clientType=2&build=2.3.5&appId=" + ValvobexPreferences.appId + "&userId="
				+ ValvobexPreferences.instance.userInfo.userId + "&longitude=" + longitude + "&latitude=" + latitude + "&meters="
				+ meters + "&test=" + (ValvobexController.instance.debugMode ? "1" : "0");

		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}

	/**
	 * Loads one feed post by id. A post whose content type parseOneFeed rejects reaches gotOneFeed
	 * as null.
	 */
	public void getOneFeed(int feedId) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null
				|| ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("getOneFeed: appId or userId not set");
			return;
		}
		type = ResponseType.GET_ONE_FEED;
		url = ValvobexConstants.getServerAddress() + "getOneFeed2&clientType=2&build=2.3.5&appId=" + ValvobexPreferences.appId + "&userId="
				+ ValvobexPreferences.instance.userInfo.userId + "&feedId=" + feedId;
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}

	/**
	 * Loads another user's feed. It shares GET_FEED with getFeed, so the listener receives it
	 * through the same gotFeedMessages callback.
	 */
	public void getOtherFeed(String otherAppId, String otherUserId) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null
				|| ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("getOtherFeed: appId or userId not set");
			return;
		}
		type = ResponseType.GET_FEED;
		url = ValvobexConstants.getServerAddress() + "getOtherFeed2&clientType=2&build=2.3.5&appId=" + ValvobexPreferences.appId + "&userId="
				+ ValvobexPreferences.instance.userInfo.userId + "&otherAppId=" + otherAppId + "&otherUserId=" + otherUserId
				+ "&wantLikes=1&protocolVersion=" + VALVOBEX_CLIENT_VERSION;

		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}

	/**
	 * direction=0 asks for the other user's followers; getOtherFollowings sends 1 on the same
	 * command. Both replies arrive through gotUsers.
	 */
	public void getOtherFollowers(ValvobexUser user) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null
				|| ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("getOtherFollowers: appId or userId not set");
			return;
		}
		type = ResponseType.GET_USERS;
		url = ValvobexConstants.getServerAddress() + "getOtherFavorites&clientType=2&build=2.3.5&appId=" + ValvobexPreferences.appId + "&userId="
				+ ValvobexPreferences.instance.userInfo.userId + "&otherAppId=" + user.appId + "&otherUserId=" + user.userId
				+ "&direction=0";
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}

	public void getOtherFollowings(ValvobexUser user) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null
				|| ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("getOtherFollowings: appId or userId not set");
			return;
		}
		type = ResponseType.GET_USERS;
		url = ValvobexConstants.getServerAddress() + "getOtherFavorites&clientType=2&build=2.3.5&appId=" + ValvobexPreferences.appId + "&userId="
				+ ValvobexPreferences.instance.userInfo.userId + "&otherAppId=" + user.appId + "&otherUserId=" + user.userId
				+ "&direction=1";
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}

	/**
	 * Looks up a user of the same app: otherAppId is always this app's own appId. It shares
	 * GET_USER with getUserData, so the reply arrives through gotUser.
	 */
	public void getOtherUserData(String otherUserId) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null
				|| ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("getOtherUserData: appId or userId not set");
			return;
		}
		type = ResponseType.GET_USER;
		url = ValvobexConstants.getServerAddress() + "getOtherUserData&clientType=2&build=2.3.5&appId=" + ValvobexPreferences.appId + "&userId="
				+ ValvobexPreferences.instance.userInfo.userId + "&otherAppId=" + ValvobexPreferences.appId + "&otherUserId="
				+ otherUserId;
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}

	/**
	 * Loads one quiz with its questions and reserve questions under GET_QUIZ.
	 */
	public void getQuiz(int quizId) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null
				|| ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("getQuiz: appId or userId not set");
			return;
		}
		type = ResponseType.GET_QUIZ;
		url = ValvobexConstants.getServerAddress() + "getQuiz&clientType=2&build=2.3.5&appId=" + ValvobexPreferences.appId + "&userId="
				+ ValvobexPreferences.instance.userInfo.userId + "&quizId=" + quizId;
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}

	/**
	 * Loads all quizzes, plus the coin cost of unlocking every quiz, which defaults to 0 when
	 * absent.
	 */
	public boolean getQuizzes() {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null
				|| ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("getQuizzes: appId or userId not set");
			return false;
		}
		type = ResponseType.GET_QUIZZES;
		url = ValvobexConstants.getServerAddress() + "getQuizzes&clientType=2&build=2.3.5&appId=" + ValvobexPreferences.appId + "&userId="
				+ ValvobexPreferences.instance.userInfo.userId;
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
		return true;
	}

	/**
	 * A null level leaves out the level parameter, and interval is sent as intervalType. The reply
	 * must hold both the top scores and the scores around the user.
	 */
	public boolean getScores(String level, int interval) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null
				|| ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("getScores: appId or userId not set");
			return false;
		}
		type = ResponseType.GET_SCORES;
		url = ValvobexConstants.getServerAddress() + "getScores&clientType=2&build=2.3.5&appId=" + ValvobexPreferences.appId + "&userId="
				+ ValvobexPreferences.instance.userInfo.userId + (level == null ? "" : ("&level=" + level)) + "&intervalType=" + interval;
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
		return true;
	}

	/**
	 * Sends the network name and the friend id list as given; the matching users arrive through
	 * gotUsers.
	 */
	public void getSocialNetworkFriends(String friendNetwork, String friendIds) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null
				|| ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("getSocialNetworkFriends: appId or userId not set");
			return;
		}
		type = ResponseType.GET_USERS;
		url = ValvobexConstants.getServerAddress() + "getSocialNetworkFriends&clientType=2&build=2.3.5&appId=" + ValvobexPreferences.appId + "&userId="
				+ ValvobexPreferences.instance.userInfo.userId + "&network=" + friendNetwork + "&friendIds=" + friendIds;

		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}

	/**
	 * Get the latest suggestions of following based on the number of followings
	 * the user already has.
	 * 
	 * @return true if an event will be sent to the listener.
	 */
	public boolean getSuggestions(boolean force) {
		// Also requires the user object, because its following count is sent as followings.
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null
				|| ValvobexPreferences.instance.userInfo.userId.equals("") || ValvobexPreferences.instance.user == null) {
			ValvobexLogger.e("getSuggestions: appId or userId or user not set");
			return false;
		}
		type = ResponseType.GET_USERS;
		url = ValvobexConstants.getServerAddress() + "getSuggestions&clientType=2&build=2.3.5&appId=" + ValvobexPreferences.appId + "&userId="
				+ ValvobexPreferences.instance.userInfo.userId + "&force=" + (force ? 1 : 0) + "&followings="
				+ ValvobexPreferences.instance.user.numFollowing + "&test=" + (ValvobexController.instance.debugMode ? "1" : "0");
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
		return true;
	}

	/**
	 * clean is sent as 1 or 0; the topic object in the reply goes through parseOneTopic.
	 */
	public boolean getTopic(int topicId, boolean clean) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null
				|| ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("getTopic: appId or userId not set");
			return false;
		}
		type = ResponseType.GET_TOPIC;
		url = ValvobexConstants.getServerAddress() + "getTopic&clientType=2&build=2.3.5&appId=" + ValvobexPreferences.appId + "&userId="
				+ ValvobexPreferences.instance.userInfo.userId + "&topicId=" + topicId + "&clean=" + (clean ? 1 : 0);
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
		return true;
	}

	/**
	 * The reply must contain changeNumber and topics, and both are passed to gotTopics.
	 */
	public boolean getTopics() {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null
				|| ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("getTopics: appId or userId not set");
			return false;
		}
		type = ResponseType.GET_TOPICS;
		url = ValvobexConstants.getServerAddress() + "getTopics&clientType=2&build=2.3.5&appId=" + ValvobexPreferences.appId + "&userId="
				+ ValvobexPreferences.instance.userInfo.userId;
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
		return true;
	}

	/**
	 * Requests the current user's data from the server.
	 */
	public void getUserData() {
		// Sends device details with the request: client version, SDK level, the encoded device and
		// model names, and the package name. Uses error retry mode; the GET_USER reply can also
		// carry an optional server time.
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null
				|| ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("getUserData: appId or userId not set");
			return;
		}
		type = ResponseType.GET_USER;
		try {
			url = ValvobexConstants.getServerAddress() + "getUserData&clientType=2&build=2.3.5&appId=" + ValvobexPreferences.appId + "&userId="
					+ ValvobexPreferences.instance.userInfo.userId + "&clientV=" + VALVOBEX_CLIENT_VERSION + "&osV="
					+ Build.VERSION.SDK_INT + "&platform=" + URLEncoder.encode(Build.DEVICE, "UTF-8") + "&model=" + URLEncoder.encode(Build.MODEL, "UTF-8")
					+ "&packageName=" + ValvobexPreferences.packageName;
		} catch (UnsupportedEncodingException e) {
			ValvobexLogger.e("getUserData: Cannot encode");
			return;
		}
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.retryType = ValvobexRetryType.VALVOBEX_RETRY_TYPE_ERROR;
		jsonFetcher.start();
	}

	/**
	 * Passes the failure's message to onError. The message is null when no exception is given or
	 * when it has none. handleResponse also calls this for JSON and time parse failures.
	 */
	@Override
	public void handleError(ValvobexJsonFetcher fetcher, Exception e) {
		ValvobexLogger.e("Error fetching", e);
		if (listener != null) {
			String error = e != null ? e.getMessage() : null;
			listener.onError(error);
		}
	}

	/**
	 * Forwards fetcher network warnings to the listener without changing any state.
	 */
	@Override
	public void handleNetworkWarning(ValvobexJsonFetcher fetcher) {
		if (listener != null) {
			listener.onNetworkWarning();
		}
	}

	/**
	 * Dispatches a reply on the type set by the last request method. A non-empty error field in
	 * any reply ends in onError before any parsing. A missing required key throws JSONException
	 * and a bad timestamp throws ParseException; both end in handleError, so the listener gets
	 * onError instead of the success callback and no partial result.
	 */
	@Override
	public void handleResponse(ValvobexJsonFetcher fetcher, JSONObject dataJson) {
		// A null reply, or a missing listener, is ignored without any callback.
		if (dataJson == null || listener == null) {
			return;
		}
		String error = dataJson.optString("error");
		if (error != null && error.length() > 0) {
			ValvobexLogger.e("Got error from server: " + error);
			listener.onError(error);
			return;
		}
		try {
			ValvobexMessage inboxMessage;
			ValvobexFeedMessage feedMessage;
			JSONArray messagesJson;
			// Posts and likes are collected separately. Rejected posts are skipped, and a missing
			// likes array yields an empty list rather than null.
			if (type == ResponseType.GET_FEED) {
				messagesJson = dataJson.getJSONArray("messages");
				List<ValvobexFeedMessage> messages = new ArrayList<ValvobexFeedMessage>();
				for (int i = 0; i < messagesJson.length(); i++) {
					JSONObject dataJson2 = (JSONObject) messagesJson.get(i);
					feedMessage = parseOneFeed(dataJson2);
					if (feedMessage != null) {
						messages.add(feedMessage);
					}
				}
				JSONArray likesJson = dataJson.optJSONArray("likes");
				List<ValvobexLikeObject> likes = new ArrayList<ValvobexLikeObject>();
				if (likesJson != null) {
					for (int i = 0; i < likesJson.length(); i++) {
						JSONObject dataJson2 = (JSONObject) likesJson.get(i);
						ValvobexLikeObject o = parseOneLike(dataJson2);
						if (o != null) {
							likes.add(o);
						}
					}
				}
				listener.gotFeedMessages(messages, likes);
			} else if (type == ResponseType.CREATE_USER) {
				// Shared by createUser, both login forms and both signUp forms; userId is
				// required.
				String userId = dataJson.getString("userId");
				listener.onUserCreated(userId);
			} else if (type == ResponseType.SIGN_UP_BACK_COMP) {
				// userId takes precedence over deviceId. When neither is present, no callback is
				// made.
				String userId = dataJson.optString("userId", null);
				String deviceId = dataJson.optString("deviceId", null);
				if (userId != null) {
					listener.onUserCreated(userId);
				} else if (deviceId != null) {
					listener.onDeviceCreated(deviceId);
				}
			} else if (type == ResponseType.GET_APPLICATION_DATA) {
				JSONObject applicationDataJson;
				// isNull is true both for a JSON null and for a missing appData key.
				if (dataJson.isNull("appData")) {
					listener.gotApplicationData(null);
				} else {
					applicationDataJson = dataJson.getJSONObject("appData");
					ValvobexApplicationData applicationData = new ValvobexApplicationData();
					// From here to pushSenderId every value is read with a required getter, so one
					// missing key fails the whole app data update.
					applicationData.facebookInviteCaption = applicationDataJson.getString("facebookInviteCaption");
					applicationData.theme = applicationDataJson.getString("theme");
					applicationData.twitterInviteDescription = applicationDataJson.getString("twitterInviteDescription");
					applicationData.facebookInviteDescription = applicationDataJson.getString("facebookInviteDescription");
					applicationData.facebookInvitePicture = applicationDataJson.getString("facebookInvitePicture");
					applicationData.mailInviteSubject = applicationDataJson.getString("mailInviteSubject");
					applicationData.mailInviteText = applicationDataJson.getString("mailInviteText");
					applicationData.facebookInviteTitleLink = applicationDataJson.getString("facebookInviteTitleLink");
					applicationData.facebookInviteTitle = applicationDataJson.getString("facebookInviteTitle");
					applicationData.facebookAppId = applicationDataJson.getString("facebookAppId");
					applicationData.twitterInviteLink = applicationDataJson.getString("twitterInviteLink");
					applicationData.appName = applicationDataJson.getString("appName");
					applicationData.smsText = applicationDataJson.getString("smsText");
					applicationData.rateUrl = applicationDataJson.getString("rateUrl");
					applicationData.twitterAppAccount = applicationDataJson.getString("twitterAppAccount");
					applicationData.actionOnIncomingMessage = applicationDataJson.getInt("actionOnIncomingMessage");
					// The server keys showTab and autoHideTab fill the pulley fields.
					applicationData.showPulley = applicationDataJson.getBoolean("showTab");
					applicationData.autoHidePulley = applicationDataJson.getBoolean("autoHideTab");
					applicationData.autoHidePulleyDuration = applicationDataJson.getDouble("autoHideTabDuration");
					applicationData.welcomePopupMode = applicationDataJson.getInt("welcomePopupMode");
					applicationData.welcomePopupType = applicationDataJson.optInt("welcomePopupType", 0);
					applicationData.welcomePopupDuration = applicationDataJson.getDouble("welcomePopupDuration");
					applicationData.welcomePopupDelay = applicationDataJson.getDouble("welcomePopupDelay");
					applicationData.panelColorType = applicationDataJson.getInt("panelColorType");
					applicationData.changeNumber = applicationDataJson.getInt("changeNumber");
					applicationData.displayTestUsers = applicationDataJson.getBoolean("displayTestUsers");
					applicationData.displayAge = applicationDataJson.getBoolean("displayAge");
					applicationData.disableValvobex = applicationDataJson.getBoolean("disableValvobex");
					applicationData.showPanel = applicationDataJson.getBoolean("showPanel");
					applicationData.pushSenderId = applicationDataJson.getString("pushSenderId");
					// The features array is required. Each entry is parsed by parseOneFeature
					// before the filter below.
					JSONArray featuresJson = applicationDataJson.getJSONArray("features");
					for (int i = 0; i < featuresJson.length(); i++) {
						JSONObject featureJson = (JSONObject) featuresJson.get(i);
						ValvobexFeature feature = ValvobexFeature.parseOneFeature(featureJson);
						// Built-in features are accepted only from the known set; custom ones always
						if (!feature.custom) {
							if (feature.id.equals("feed") || feature.id.equals("inbox") || feature.id.equals("apps") || feature.id.equals("feedback")
									|| feature.id.equals("invite") || feature.id.equals("blog") || feature.id.equals("quiz") || feature.id.equals("leaderboard")
									|| feature.id.equals("radar")) {
								applicationData.enabledFeatures.add(feature);
							}
						} else {
							applicationData.enabledFeatures.add(feature);
						}
					}

					// The product id list is optional, and entries with an empty key or product id
					// are skipped.
					JSONArray productIdsJson = applicationDataJson.optJSONArray("productIds");
					if (productIdsJson != null) {
						for (int i = 0; i < productIdsJson.length(); i++) {
							JSONObject productIdJson = (JSONObject) productIdsJson.get(i);
							String key = productIdJson.getString("key");
							String productId = productIdJson.getString("productId");
							if (key != null && !key.equals("") && productId != null && !productId.equals("")) {
								applicationData.productIds.put(key, productId);
							}
						}
					}

					applicationData.enableFacebook = applicationDataJson.getBoolean("enableFacebook");
					applicationData.enableTwitter = applicationDataJson.getBoolean("enableTwitter");
					applicationData.enableInviteFacebook = applicationDataJson.getBoolean("enableInviteFacebook");
					applicationData.enableInviteTwitter = applicationDataJson.getBoolean("enableInviteTwitter");
					applicationData.enableInviteEmail = applicationDataJson.getBoolean("enableInviteEmail");
					applicationData.enableInviteSms = applicationDataJson.getBoolean("enableInviteSms");
					applicationData.opensRight = applicationDataJson.optBoolean("opensRight", true);
					applicationData.emailSignUpEnabled = applicationDataJson.optBoolean("emailSignUpEnabled", true);
					applicationData.showPoweredBy = applicationDataJson.optBoolean("showPoweredBy", true);
					// Only K selects kilometres; the default M and any other text select miles.
					String distanceUnitsStr = applicationDataJson.optString("distanceUnits", "M");
					if (distanceUnitsStr.equals("K")) {
						applicationData.distanceUnits = DistanceUnits.KM;
					} else {
						applicationData.distanceUnits = DistanceUnits.MILES;
					}
					applicationData.opensRight = applicationDataJson.optBoolean("opensRight", true);
					Long leadingColorNum = applicationDataJson.optLong("leadingColor");
					if (leadingColorNum == null) {
						applicationData.leadingColor = -1L;
					} else {
						applicationData.leadingColor = leadingColorNum;
					}
					applicationData.appImage = applicationDataJson.optString("appImage");
					// maxMessagesPerUpdate defaults to 10 when absent.
					applicationData.maxMessagesPerUpdate = applicationDataJson.optInt("maxMessagesPerUpdate", 10);
					applicationData.autoPostJoined = applicationDataJson.optBoolean("autoPostJoined", true);
					applicationData.autoPostFollow = applicationDataJson.optBoolean("autoPostFollow", true);
					applicationData.enableRateUs = applicationDataJson.optBoolean("enableRateUs", true);
					applicationData.enableShareFacebook = applicationDataJson.optBoolean("enableShareFacebook", true);
					applicationData.enableShareTwitter = applicationDataJson.optBoolean("enableShareTwitter", true);
					// appVendor is the value getApps later sends as vendor; both vendor numbers
					// default to 0.
					applicationData.appVendor = applicationDataJson.optInt("androidAppVendor");
					applicationData.bannerVendor = applicationDataJson.optInt("androidBannerVendor");
					applicationData.kiipEnabled = applicationDataJson.optBoolean("kiipEnabled", false);
					// The reward-data object is required only when its enabled flag is true, and
					// its five flags default to false.
					if (applicationData.kiipEnabled) {
						applicationData.kiipData = new ValvobexKiipData();
						JSONObject kiipDataJson = applicationDataJson.getJSONObject("kiipData");
						applicationData.kiipData.feedback = kiipDataJson.optBoolean("feedback", false);
						applicationData.kiipData.like = kiipDataJson.optBoolean("like", false);
						applicationData.kiipData.connect = kiipDataJson.optBoolean("connect", false);
						applicationData.kiipData.follow = kiipDataJson.optBoolean("follow", false);
						applicationData.kiipData.rate = kiipDataJson.optBoolean("rate", false);
					}

					// A bannerData object on its own turns banners on. Its intervals default to
					// 1000, 8, 7 and 3 and its position to 1; without the object, banners are off.
					JSONObject bannerDataJson = applicationDataJson.optJSONObject("bannerData");
					if (bannerDataJson != null) {
						applicationData.bannerEnabled = true;
						applicationData.bannerData = new ValvobexBannerData();
						applicationData.bannerData.showInterval = (float) bannerDataJson.optDouble("showInterval", 1000);
						applicationData.bannerData.changeInterval = (float) bannerDataJson.optDouble("changeInterval", 8);
						applicationData.bannerData.closeInterval = (float) bannerDataJson.optDouble("closeInterval", 7);
						applicationData.bannerData.entry = bannerDataJson.optBoolean("entry", false);
						applicationData.bannerData.entryInterval = (float) bannerDataJson.optDouble("entryInterval", 3);
						applicationData.bannerData.position = bannerDataJson.optInt("position", 1);
					} else {
						applicationData.bannerEnabled = false;
					}

					// The reward thresholds default to 40 and 25 when absent.
					applicationData.overrideStrings = applicationDataJson.optBoolean("overrideStrings", false);
					applicationData.chatroomTopNewest = applicationDataJson.optBoolean("chatroomTopNewest", true);
					applicationData.limitRadarZoom = applicationDataJson.optBoolean("limitRadarZoom", false);
					applicationData.fixedTopicsOrder = applicationDataJson.optBoolean("fixedTopicsOrder", false);
					applicationData.physicalReward = applicationDataJson.optBoolean("physicalReward", true);
					applicationData.physicalRewardThreshold = applicationDataJson.optInt("physicalRewardThreshold", 40);
					applicationData.appReward = applicationDataJson.optBoolean("appReward", true);
					applicationData.appRewardQuizThreshold = applicationDataJson.optInt("appRewardQuizThreshold", 25);

					listener.gotApplicationData(applicationData);
				}
			} else if (type == ResponseType.GET_ONE_FEED) {
				JSONObject dataJson2 = dataJson.getJSONObject("feed");
				ValvobexFeedMessage message = parseOneFeed(dataJson2);
				listener.gotOneFeed(message);
			} else if (type == ResponseType.GET_CHATROOM_DATA) {
				// Both topicId and nComments are required.
				int topicId = dataJson.getInt("topicId");
				int nComments = dataJson.getInt("nComments");
				listener.gotChatroomData(topicId, nComments);
			} else if (type == ResponseType.GET_LIKES) {
				// The whole reply is read as a single like object.
				ValvobexLikeObject likeObject = parseOneLike(dataJson);
				listener.gotLikes(likeObject);
			} else if (type == ResponseType.GET_USERS) {
				// Shared by nearby users, suggestions, followers, followings and social friends.
				// Users that parseUser returns as null are skipped.
				JSONArray usersJson = dataJson.getJSONArray("users");
				List<ValvobexUser> users = new ArrayList<ValvobexUser>();
				for (int i = 0; i < usersJson.length(); i++) {
					JSONObject userJson = (JSONObject) usersJson.get(i);
					ValvobexUser user = parseUser(userJson);
					if (user != null) {
						users.add(user);
					}
				}
				listener.gotUsers(users);
			} else if (type == ResponseType.GET_SCORES) {
				// Both score arrays are required, and entries keep the order the server sent.
				JSONArray topUsersJson = dataJson.getJSONArray("topScores");
				List<ValvobexScore> topScores = new ArrayList<ValvobexScore>();
				for (int i = 0; i < topUsersJson.length(); i++) {
					JSONObject userJson = (JSONObject) topUsersJson.get(i);
					ValvobexScore score = parseScore(userJson);
					topScores.add(score);
				}
				JSONArray userAreaJson = dataJson.getJSONArray("userArea");
				List<ValvobexScore> userAreaScores = new ArrayList<ValvobexScore>();
				for (int i = 0; i < userAreaJson.length(); i++) {
					JSONObject userJson = (JSONObject) userAreaJson.get(i);
					ValvobexScore score = parseScore(userJson);
					userAreaScores.add(score);
				}
				listener.gotScores(topScores, userAreaScores);
			} else if (type == ResponseType.GET_APPS) {
				JSONArray appsJson = dataJson.getJSONArray("apps");
				List<ValvobexAppAd> appAds = new ArrayList<ValvobexAppAd>();
				for (int i = 0; i < appsJson.length(); i++) {
					JSONObject dataJson2 = (JSONObject) appsJson.get(i);
					ValvobexAppAd appAd = parseAppAd(dataJson2);
					if (appAd != null) {
						appAds.add(appAd);
					}
				}
				listener.gotAppAds(appAds);
			} else if (type == ResponseType.GET_APPS_1) {
				// When validResponse is missing or false nothing reaches the listener, not even
				// onError.
				boolean validResponse = dataJson.optBoolean("validResponse", false);
				if (validResponse) {
					JSONArray adsJson = dataJson.getJSONArray("adsDetails");
					List<ValvobexAppAd> appAds = new ArrayList<ValvobexAppAd>();
					for (int i = 0; i < adsJson.length(); i++) {
						JSONObject dataJson2 = (JSONObject) adsJson.get(i);
						ValvobexAppAd appAd = parseAppAd1(dataJson2);
						if (appAd != null) {
							appAds.add(appAd);
						}
					}
					listener.gotAppAds(appAds);
				}
			} else if (type == ResponseType.GET_USER) {
				// serverTime is optional and is passed as null when absent; user is required.
				Date serverTime = null;
				String serverTimeStr = dataJson.optString("serverTime");
				if (serverTimeStr != null && !serverTimeStr.equals("")) {
					serverTime = simpleDateFormat.parse(serverTimeStr);
				}
				JSONObject userJson = dataJson.getJSONObject("user");
				ValvobexUser user = parseUser(userJson);
				listener.gotUser(user, serverTime);
			} else if (type == ResponseType.NONE) {
				if (listener != null) {
					listener.onDone();
				}
			} else if (type == ResponseType.GET_ID) {
				// The reply to setScore: id is required and goes to gotId.
				int id = dataJson.getInt("id");
				if (listener != null) {
					listener.gotId(id);
				}
			} else if (type == ResponseType.GET_URL) {
				// The reply to uploadPhoto; url is required.
				listener.gotUrl(dataJson.getString("url"));
			} else if (type == ResponseType.GET_CHATS) {
				// Chats with no kept messages are dropped.
				messagesJson = dataJson.getJSONArray("chats");
				List<ValvobexChat> messages = new ArrayList<ValvobexChat>();
				for (int i = 0; i < messagesJson.length(); i++) {
					JSONObject dataJson2 = (JSONObject) messagesJson.get(i);
					ValvobexChat chat = parseOneChat(dataJson2);
					if (chat != null && chat.messages.size() != 0) {
						messages.add(chat);
					}
				}
				listener.gotChats(messages);
			} else if (type == ResponseType.GET_QUIZZES) {
				// unlockAllQuizzesCoins defaults to 0 when absent.
				JSONArray quizzesJson = dataJson.optJSONArray("quizzes");
				List<ValvobexQuiz> quizzes = new ArrayList<ValvobexQuiz>();
				for (int i = 0; i < quizzesJson.length(); i++) {
					JSONObject quizJson = (JSONObject) quizzesJson.get(i);
					ValvobexQuiz quiz = parseQuiz(quizJson);
					quizzes.add(quiz);
				}
				Integer unlockAllQuizzesCoins = dataJson.optInt("unlockAllQuizzesCoins");
				listener.gotQuizzes(quizzes, unlockAllQuizzesCoins);
			} else if (type == ResponseType.GET_QUIZ) {
				JSONObject quizJson = dataJson.getJSONObject("quiz");
				ValvobexQuiz quiz = parseQuiz(quizJson);
				listener.gotQuiz(quiz);
			} else if (type == ResponseType.GET_TOPICS) {
				// changeNumber and topics are both required here, unlike in the UPDATE branch.
				int changeNumber = dataJson.getInt("changeNumber");
				JSONArray topicsJson = dataJson.getJSONArray("topics");
				List<ValvobexTopic> topics = new ArrayList<ValvobexTopic>();
				for (int i = 0; i < topicsJson.length(); i++) {
					JSONObject topicJson = (JSONObject) topicsJson.get(i);
					ValvobexTopic topic = parseOneTopic(topicJson);
					topics.add(topic);
				}
				listener.gotTopics(changeNumber, topics);
			} else if (type == ResponseType.GET_CHAT) {
				JSONObject dataJson2 = dataJson.getJSONObject("chat");
				ValvobexChat chat = parseOneChat(dataJson2);
				listener.gotChat(chat);
			} else if (type == ResponseType.GET_TOPIC) {
				JSONObject dataJson2 = dataJson.getJSONObject("topic");
				ValvobexTopic topic = parseOneTopic(dataJson2);
				listener.gotTopic(topic);
			} else if (type == ResponseType.UPDATE) {
				// Every section of an update reply is optional. A missing array leaves its list
				// null with change number -1, while a present but empty array gives an empty list
				// and -1. numFollowers and coins default to 0 and score to 0.0.
				Integer numFollowers = dataJson.optInt("numFollowers");
				Float score = (float) dataJson.optDouble("score", 0);
				Integer coins = dataJson.optInt("coins", 0);

				messagesJson = dataJson.optJSONArray("messages");
				List<ValvobexMessage> messages = null;
				int maxMessageChangeNumber = -1;
				if (messagesJson != null) {
					messages = new ArrayList<ValvobexMessage>();
					for (int i = 0; i < messagesJson.length(); i++) {
						JSONObject dataJson2 = (JSONObject) messagesJson.get(i);
						inboxMessage = parseOneMessage(dataJson2);
						if (inboxMessage != null) {
							// Tracks the highest messageId among kept messages: for change numbers
							// 12, 15 and 9 the result is 15. Rejected messages do not count.
							if (maxMessageChangeNumber < inboxMessage.messageId) {
								maxMessageChangeNumber = inboxMessage.messageId;
							}
							messages.add(inboxMessage);
						}
					}
				}

				JSONArray feedsJson = dataJson.optJSONArray("feed2");
				List<ValvobexFeedMessage> feeds = null;
				int maxFeedResendId = -1;
				if (feedsJson != null) {
					feeds = new ArrayList<ValvobexFeedMessage>();
					for (int i = 0; i < feedsJson.length(); i++) {
						JSONObject dataJson2 = (JSONObject) feedsJson.get(i);
						feedMessage = parseOneFeed(dataJson2);
						if (feedMessage != null) {
							// Same maximum for feed posts, using resendId. Posts parseOneFeed
							// rejects do not count.
							if (maxFeedResendId < feedMessage.resendId) {
								maxFeedResendId = feedMessage.resendId;
							}
							feeds.add(feedMessage);
						}
					}
				}

				JSONArray likesJson = dataJson.optJSONArray("likes");
				List<ValvobexLikeObject> likes = null;
				int maxLikeChangeNumber = -1;
				if (likesJson != null) {
					likes = new ArrayList<ValvobexLikeObject>();
					for (int i = 0; i < likesJson.length(); i++) {
						JSONObject dataJson2 = (JSONObject) likesJson.get(i);
						ValvobexLikeObject like = parseOneLike(dataJson2);
						if (like != null) {
							// Same maximum for likes, using changeNumber.
							if (maxLikeChangeNumber < like.changeNumber) {
								maxLikeChangeNumber = like.changeNumber;
							}
							likes.add(like);
						}
					}
				}

				// Topics come wrapped in an object that carries its own changeNumber, which reads
				// as 0 when the wrapper lacks it and -1 when there is no wrapper.
				JSONObject topicsJson = dataJson.optJSONObject("topics");
				List<ValvobexTopic> topics = null;
				int topicsChangeNumber = -1;
				if (topicsJson != null) {
					topicsChangeNumber = topicsJson.optInt("changeNumber");
					JSONArray topicsArrayJson = topicsJson.optJSONArray("topics");
					if (topicsArrayJson != null) {
						topics = new ArrayList<ValvobexTopic>();
						for (int i = 0; i < topicsArrayJson.length(); i++) {
							JSONObject topicJson = (JSONObject) topicsArrayJson.get(i);
							ValvobexTopic topic = parseOneTopic(topicJson);
							if (topic != null) {
								topics.add(topic);
							}
						}
					}
				}

				// The single topic is nested one level deeper, under topic inside topic. Its
				// change number is the topic's own, which is -1 when absent.
				JSONObject topicJson = dataJson.optJSONObject("topic");
				ValvobexTopic topic = null;
				int topicChangeNumber = -1;
				if (topicJson != null) {
					topicJson = topicJson.optJSONObject("topic");
					if (topicJson != null) {
						topic = parseOneTopic(topicJson);
						topicChangeNumber = topic.changeNumber;
					}
				}

				listener.gotUpdate(messages, maxMessageChangeNumber, feeds, maxFeedResendId, likes, maxLikeChangeNumber, topics, topicsChangeNumber, topic,
						topicChangeNumber, numFollowers, coins, score);
			}
		} catch (JSONException e) {
			// JSON and time parse failures end the whole reply in handleError, so the listener
			// gets onError.
			ValvobexLogger.e("Cannot parse response");
			handleError(fetcher, e);
		} catch (ParseException e) {
			ValvobexLogger.e("Cannot parse response (time)");
			handleError(fetcher, e);
		}
	}

	/**
	 * Likes a feed post: the id goes out both as object and as feedId, with the POST type.
	 */
	public void like(int objectId) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null
				|| ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("like: appId or userId not set");
			return;
		}
		type = ResponseType.NONE;
		url = ValvobexConstants.getServerAddress() + "like&clientType=2&build=2.3.5&appId=" + ValvobexPreferences.appId + "&userId="
				+ ValvobexPreferences.instance.userInfo.userId + "&object=" + objectId + "&objectType=" + ValvobexLikeObjectType.POST
				+ "&feedId=" + objectId;
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}

	/**
	 * Likes any object by id. The type parameter shadows the field. A null type leaves out
	 * objectType and a null objectDesc leaves out objectDesc; objectId must not be null.
	 */
	public void like(String objectId, ValvobexLikeObjectType type, String objectDesc) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null
				|| ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("like: appId or userId not set");
			return;
		}
		this.type = ResponseType.NONE;
		String objectIdE = null;
		String objectDescE = null;
		try {
			objectIdE = URLEncoder.encode(objectId, "UTF-8");
			objectDescE = objectDesc != null ? URLEncoder.encode(objectDesc, "UTF-8") : null;
		} catch (UnsupportedEncodingException e) {
			ValvobexLogger.e("like: cannot encode objectId");
			return;
		}

		url = ValvobexConstants.getServerAddress() + "like&clientType=2&build=2.3.5&appId=" + ValvobexPreferences.appId + "&userId="
				+ ValvobexPreferences.instance.userInfo.userId + "&object=" + objectIdE + (type == null ? "" : ("&objectType=" + type))
				+ (objectDesc == null ? "" : ("&objectDesc=" + objectDescE));
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}

	/**
	 * Topic likes send topicId instead of object, with objectType TOPIC.
	 */
	public void likeTopic(int topicId) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null
				|| ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("likeTopic: appId or userId not set");
			return;
		}
		type = ResponseType.NONE;
		url = ValvobexConstants.getServerAddress() + "like&clientType=2&build=2.3.5&appId=" + ValvobexPreferences.appId + "&userId="
				+ ValvobexPreferences.instance.userInfo.userId + "&topicId=" + topicId + "&objectType=" + ValvobexLikeObjectType.TOPIC;

		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}

	/**
	 * Comment likes send the topic and comment ids with objectType COMMENT.
	 */
	public void likeTopicComment(int topicId, int commentId) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null
				|| ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("likeTopicComment: appId or userId not set");
			return;
		}
		type = ResponseType.NONE;
		url = ValvobexConstants.getServerAddress() + "like&clientType=2&build=2.3.5&appId=" + ValvobexPreferences.appId + "&userId="
				+ ValvobexPreferences.instance.userInfo.userId + "&topicId=" + topicId + "&commentId=" + commentId + "&objectType="
				+ ValvobexLikeObjectType.COMMENT;

		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}

	/**
	 * Signs in by social id and needs deviceId, not userId. The reply is handled as CREATE_USER,
	 * so success arrives as onUserCreated with the userId.
	 */
	public void login(long value, int method) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.deviceId == null
				|| ValvobexPreferences.instance.userInfo.deviceId.equals("")) {
			ValvobexLogger.e("login: appId or userId not set");
			return;
		}
		type = ResponseType.CREATE_USER;
		url = ValvobexConstants.getServerAddress() + "login&clientType=2&build=2.3.5&appId=" + ValvobexPreferences.appId + "&deviceId="
				+ ValvobexPreferences.instance.userInfo.deviceId + "&method=" + method + "&value=" + value;
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}

	/**
	 * Email login uses method 1, with the encoded email as value and the encoded password; both
	 * must be non-null.
	 */
	public void login(String email, String password) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.deviceId == null
				|| ValvobexPreferences.instance.userInfo.deviceId.equals("")) {
			ValvobexLogger.e("login: appId or userId not set");
			return;
		}
		type = ResponseType.CREATE_USER;
		try {
			url = ValvobexConstants.getServerAddress() + "login&clientType=2&build=2.3.5&appId=" + ValvobexPreferences.appId + "&deviceId="
					+ ValvobexPreferences.instance.userInfo.deviceId + "&method=1&value=" + URLEncoder.encode(email, "UTF-8") + "&password="
					+ URLEncoder.encode(password, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			ValvobexLogger.e("login: cannot encode data" + e);
			return;
		}
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}

	/**
	 * Counterpart of addFollowing, sent without the publish flag.
	 */
	public void removeFollowing(ValvobexUser user) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null
				|| ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("removeFollowing: appId or userId not set");
			return;
		}
		type = ResponseType.NONE;
		url = ValvobexConstants.getServerAddress() + "favoriteRemove&clientType=2&build=2.3.5&appId=" + ValvobexPreferences.appId + "&userId="
				+ ValvobexPreferences.instance.userInfo.userId + "&otherAppId=" + user.appId + "&otherUserId=" + user.userId;
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}

	/**
	 * Sends an encoded report text for a quiz; message must not be null.
	 */
	public void reportQuiz(int quizId, String message) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null
				|| ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("reportQuiz: appId or userId not set");
			return;
		}
		String messageE = "";
		try {
			messageE = URLEncoder.encode(message, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			ValvobexLogger.e("reportQuiz: cannot encode report string");
			return;
		}
		type = ResponseType.NONE;
		url = ValvobexConstants.getServerAddress() + "reportQuiz&clientType=2&build=2.3.5&appId=" + ValvobexPreferences.appId + "&userId="
				+ ValvobexPreferences.instance.userInfo.userId + "&quizId=" + quizId + "&report=" + messageE;
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}

	/**
	 * Resends a feed post with retry-and-warn; the reply is handled as NONE.
	 */
	public void resendFeed(int feedId) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null
				|| ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("resendFeed: appId or userId not set");
			return;
		}
		type = ResponseType.NONE;
		url = ValvobexConstants.getServerAddress() + "resendFeed2&clientType=2&build=2.3.5&appId=" + ValvobexPreferences.appId + "&userId="
				+ ValvobexPreferences.instance.userInfo.userId + "&feedId=" + feedId;
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.retryType = ValvobexRetryType.VALVOBEX_RETRY_TYPE_RETRY_AND_WARN;
		jsonFetcher.start();
	}

	/**
	 * Asks the server to post a feed entry about a topic comment; the reply is handled as NONE.
	 */
	public void sendCommentFeed(int topicId) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null
				|| ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("sendCommentFeed: appId or userId not set");
			return;
		}
		type = ResponseType.NONE;
		url = ValvobexConstants.getServerAddress() + "sendCommentFeed&clientType=2&build=2.3.5&appId=" + ValvobexPreferences.appId + "&userId="
				+ ValvobexPreferences.instance.userInfo.userId + "&topicId=" + topicId;
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}

	/**
	 * Posts to the feed. A null content type becomes text/plain. The description and action fields
	 * are sent empty when null, so every parameter is always present. message must not be null.
	 */
	public void sendFeed(String message, String descImageUrl, int replyTo, String contentType, String descText, String descSubText, String actionVerb,
			String actionId) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null
				|| ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("sendFeed: appId or userId not set");
			return;
		}
		type = ResponseType.NONE;
		String messageE = "";
		String descImageUrlE = "";
		String descTextE = "";
		String descSubTextE = "";
		String actionVerbE = "";
		String actionIdE = "";
		if (contentType == null) {
			contentType = "text/plain";
		}
		try {
			if (descImageUrl != null) {
				descImageUrlE = URLEncoder.encode(descImageUrl, "UTF-8");
			}
			if (descText != null) {
				descTextE = URLEncoder.encode(descText, "UTF-8");
			}
			if (descSubText != null) {
				descSubTextE = URLEncoder.encode(descSubText, "UTF-8");
			}
			if (actionVerb != null) {
				actionVerbE = URLEncoder.encode(actionVerb, "UTF-8");
			}
			if (actionId != null) {
				actionIdE = URLEncoder.encode(actionId, "UTF-8");
			}

			messageE = URLEncoder.encode(message, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			ValvobexLogger.e("sendFeed: cannot encode message or url");
			return;
		}
		url = ValvobexConstants.getServerAddress() + "sendFeed2&clientType=2&build=2.3.5&appId=" + ValvobexPreferences.appId + "&userId="
				+ ValvobexPreferences.instance.userInfo.userId + "&message=" + messageE + "&replyTo=" + replyTo + "&contentType="
				+ contentType + "&descImageUrl=" + descImageUrlE + "&descText=" + descTextE + "&descSubText=" + descSubTextE + "&actionVerb=" + actionVerbE
				+ "&actionId=" + actionIdE;

		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.retryType = ValvobexRetryType.VALVOBEX_RETRY_TYPE_RETRY_AND_WARN;
		jsonFetcher.start();
	}

	/**
	 * Asks the server to post the joined entry for the current user.
	 */
	public void sendJoinedFeed() {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null
				|| ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("sendJoinedFeed: appId or userId not set");
			return;
		}
		type = ResponseType.NONE;
		url = ValvobexConstants.getServerAddress() + "sendJoinedFeed&clientType=2&build=2.3.5&appId=" + ValvobexPreferences.appId + "&userId="
				+ ValvobexPreferences.instance.userInfo.userId;
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}

	/**
	 * Sends log events to the server.
	 * 
	 * @param logs
	 *            the event string.
	 */
	public void sendLogEvent(ValvobexLogType logType, final String logs) {
		// A null log type sends an empty type name; logs must not be null. clientType=2 appears
		// twice in the query.
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null
				|| ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("sendLogEvent: appId or userId not set");
			return;
		}
		type = ResponseType.NONE;
		String typeName = "";
		if (logType == ValvobexLogType.VALVOBEX_LOG_TYPE_IMPRESS) {
			typeName = "adImpress";
		} else if (logType == ValvobexLogType.VALVOBEX_LOG_TYPE_CLICK) {
			typeName = "adClick";
		}
		String logsE = "";
		try {
			logsE = URLEncoder.encode(logs, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			ValvobexLogger.e("sendLogEvent: cannot encode log");
			return;
		}
		url = ValvobexConstants.getServerAddress() + "reportEvent&clientType=2&build=2.3.5&appId=" + ValvobexPreferences.appId + "&userId="
				+ ValvobexPreferences.instance.userInfo.userId + "&deviceId=" + ValvobexPreferences.instance.userInfo.deviceId
				+ "&type=" + typeName + "&logs=" + logsE + "&clientType=2";
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}

	/**
	 * The current user goes out as senderAppId and senderUserId, while appId and userId carry the
	 * recipient. The content type is fixed to text/plain, and message must not be null.
	 */
	public void sendMessage(ValvobexUser recipient, final String message, int messageType, int rating) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null
				|| ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("sendMessage: appId or userId not set");
			return;
		}
		type = ResponseType.NONE;
		String messageE = "";
		try {
			messageE = URLEncoder.encode(message, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			ValvobexLogger.e("sendMessage: cannot encode message");
			return;
		}
		url = ValvobexConstants.getServerAddress() + "sendMessage&clientType=2&build=2.3.5&senderAppId=" + ValvobexPreferences.appId + "&senderUserId="
				+ ValvobexPreferences.instance.userInfo.userId + "&appId=" + recipient.appId + "&userId=" + recipient.userId + "&contentType=text/plain" + "&message="
				+ messageE + "&messageType=" + messageType + "&rating=" + rating;

		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.retryType = ValvobexRetryType.VALVOBEX_RETRY_TYPE_RETRY_AND_WARN;
		jsonFetcher.start();
	}

	/**
	 * Registers the push token for this device using the plain retry mode.
	 */
	public void setDeviceToken(String deviceToken) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null
				|| ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("setDeviceToken: appId or userId not set");
			return;
		}
		type = ResponseType.NONE;
		url = ValvobexConstants.getServerAddress() + "setDeviceToken&clientType=2&build=2.3.5&appId=" + ValvobexPreferences.appId + "&userId="
				+ ValvobexPreferences.instance.userInfo.userId + "&deviceId=" + ValvobexPreferences.instance.userInfo.deviceId
				+ "&deviceToken=" + deviceToken;
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.retryType = ValvobexRetryType.VALVOBEX_RETRY_TYPE_RETRY;
		jsonFetcher.start();
	}

	/**
	 * A positive previousScoreId is sent as scoreId, and 0 or less leaves it out; a null level
	 * leaves out level. The reply returns a score id through gotId.
	 */
	public void setScore(int score, String level, int previousScoreId) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null
				|| ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("setScore: appId or userId not set");
			return;
		}
		type = ResponseType.GET_ID;
		url = ValvobexConstants.getServerAddress() + "setScore&clientType=2&build=2.3.5&appId=" + ValvobexPreferences.appId + "&userId="
				+ ValvobexPreferences.instance.userInfo.userId + (level == null ? "" : ("&level=" + level)) + "&score=" + score
				+ (previousScoreId > 0 ? ("&scoreId=" + previousScoreId) : "");
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}

	/**
	 * Only non-null fields are sent. Unlike connectSocial, this request also includes
	 * customString1 and the two social ids, which are appended when non-null.
	 */
	public void setUserData(ValvobexUser user) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null
				|| ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("setUserData: appId or userId not set");
			return;
		}
		type = ResponseType.NONE;
		url = ValvobexConstants.getServerAddress() + "setUserData&clientType=2&build=2.3.5&appId=" + ValvobexPreferences.appId + "&userId="
				+ ValvobexPreferences.instance.userInfo.userId;
		try {
			if (user.firstName != null) {
				url += "&firstName=" + URLEncoder.encode(user.firstName, "UTF-8");
			}
			if (user.lastName != null) {
				url += "&lastName=" + URLEncoder.encode(user.lastName, "UTF-8");
			}
			if (user.customString1 != null) {
				url += "&customString1=" + URLEncoder.encode(user.customString1, "UTF-8");
			}
			if (user.gender != null) {
				url += "&gender=" + user.gender;
			}
			if (user.city != null) {
				url += "&city=" + URLEncoder.encode(user.city, "UTF-8");
			}
			if (user.state != null) {
				url += "&state=" + URLEncoder.encode(user.state, "UTF-8");
			}
			if (user.country != null) {
				url += "&country=" + URLEncoder.encode(user.country, "UTF-8");
			}
			if (user.photoUrl != null) {
				url += "&photoUrl=" + URLEncoder.encode(user.photoUrl, "UTF-8");
			}
			if (user.facebookId != null) {
				url += "&facebookId=" + user.facebookId;
			}
			if (user.twitterId != null) {
				url += "&twitterId=" + user.twitterId;
			}
		} catch (UnsupportedEncodingException e) {
			ValvobexLogger.e("setUserData: cannot encode data" + e);
			return;
		}
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}

	/**
	 * A local String named type shadows the field, so the response type is set through this.type.
	 * add true sends value=1 and false sends 0. Any relationType other than REPORT, null included,
	 * sends b.
	 */
	public void setUserRelation(ValvobexUser user, ValvobexUserRelation relationType, boolean add) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null
				|| ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("blockUser: appId or userId not set");
			return;
		}
		String type = "b";
		if (relationType == ValvobexUserRelation.VALVOBEX_USER_RELATION_BLOCK) {
			type = "b";
		} else if (relationType == ValvobexUserRelation.VALVOBEX_USER_RELATION_REPORT) {
			type = "r";
		}
		this.type = ResponseType.NONE;
		url = ValvobexConstants.getServerAddress() + "setUserRelation&clientType=2&build=2.3.5&appId=" + ValvobexPreferences.appId + "&userId="
				+ ValvobexPreferences.instance.userInfo.userId + "&otherAppId=" + user.appId + "&otherUserId=" + user.userId
				+ "&type=" + type + "&value=" + (add ? "1" : "0");
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}

	/**
	 * Checks deviceId instead of userId and sends only appId and deviceId.
	 */
	public void signOut() {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.deviceId == null
				|| ValvobexPreferences.instance.userInfo.deviceId.equals("")) {
			ValvobexLogger.e("signOut: appId or deviceId not set");
			return;
		}
		type = ResponseType.NONE;
		url = ValvobexConstants.getServerAddress() + "signOut&clientType=2&build=2.3.5&appId=" + ValvobexPreferences.appId + "&deviceId="
				+ ValvobexPreferences.instance.userInfo.deviceId;
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}

	/**
	 * Creates an account tied to a social id, with the same optional profile parameters as
	 * connectSocial; user must not be null.
	 */
	public void signUp(long value, int method, ValvobexUser user) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.deviceId == null
				|| ValvobexPreferences.instance.userInfo.deviceId.equals("")) {
			ValvobexLogger.e("signUp: appId or userId not set");
			return;
		}
		type = ResponseType.CREATE_USER;
		url = ValvobexConstants.getServerAddress() + "signUp&clientType=2&build=2.3.5&appId=" + ValvobexPreferences.appId + "&deviceId="
				+ ValvobexPreferences.instance.userInfo.deviceId + "&method=" + method + "&value=" + value;
		try {
			if (user.firstName != null) {
				url += "&firstName=" + URLEncoder.encode(user.firstName, "UTF-8");
			}
			if (user.lastName != null) {
				url += "&lastName=" + URLEncoder.encode(user.lastName, "UTF-8");
			}
			if (user.gender != null) {
				url += "&gender=" + user.gender;
			}
			if (user.city != null) {
				url += "&city=" + URLEncoder.encode(user.city, "UTF-8");
			}
			if (user.state != null) {
				url += "&state=" + URLEncoder.encode(user.state, "UTF-8");
			}
			if (user.country != null) {
				url += "&country=" + URLEncoder.encode(user.country, "UTF-8");
			}
			if (user.photoUrl != null) {
				url += "&photoUrl=" + URLEncoder.encode(user.photoUrl, "UTF-8");
			}
		} catch (UnsupportedEncodingException e) {
			ValvobexLogger.e("signUp: cannot encode data" + e);
			return;
		}
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}

	/**
	 * Email sign-up uses method 1. email and password are encoded and must be non-null, as must
	 * user.
	 */
	public void signUp(String email, String password, ValvobexUser user) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.deviceId == null
				|| ValvobexPreferences.instance.userInfo.deviceId.equals("")) {
			ValvobexLogger.e("signUp: appId or userId not set");
			return;
		}
		type = ResponseType.CREATE_USER;
		try {
			url = ValvobexConstants.getServerAddress() + "signUp&clientType=2&build=2.3.5&appId=" + ValvobexPreferences.appId + "&deviceId="
					+ ValvobexPreferences.instance.userInfo.deviceId + "&method=1&value=" + URLEncoder.encode(email, "UTF-8") + "&password="
					+ URLEncoder.encode(password, "UTF-8");
			if (user.firstName != null) {
				url += "&firstName=" + URLEncoder.encode(user.firstName, "UTF-8");
			}
			if (user.lastName != null) {
				url += "&lastName=" + URLEncoder.encode(user.lastName, "UTF-8");
			}
			if (user.gender != null) {
				url += "&gender=" + user.gender;
			}
			if (user.city != null) {
				url += "&city=" + URLEncoder.encode(user.city, "UTF-8");
			}
			if (user.state != null) {
				url += "&state=" + URLEncoder.encode(user.state, "UTF-8");
			}
			if (user.country != null) {
				url += "&country=" + URLEncoder.encode(user.country, "UTF-8");
			}
			if (user.photoUrl != null) {
				url += "&photoUrl=" + URLEncoder.encode(user.photoUrl, "UTF-8");
			}
		} catch (UnsupportedEncodingException e) {
			ValvobexLogger.e("signUp: cannot encode data" + e);
			return;
		}
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}

	/**
	 * Sends the social ids of ValvobexPreferences.instance.user, which must be set; the reply is
	 * handled under SIGN_UP_BACK_COMP.
	 */
	public void signUpBackComp() {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null
				|| ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("signUpBackComp: appId or userId not set");
			return;
		}
		type = ResponseType.SIGN_UP_BACK_COMP;
		url = ValvobexConstants.getServerAddress() + "signUpBackComp&clientType=2&build=2.3.5&appId=" + ValvobexPreferences.appId + "&userId="
				+ ValvobexPreferences.instance.userInfo.userId + "&facebookId=" + ValvobexPreferences.instance.user.facebookId
				+ "&twitterId=" + ValvobexPreferences.instance.user.twitterId;

		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}

	/**
	 * All five texts are encoded and must be non-null.
	 */
	public void suggestQuizQuestion(int quizId, String question, String correct, String wrong1, String wrong2, String wrong3) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null
				|| ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("suggestQuestion: appId or userId not set");
			return;
		}
		type = ResponseType.NONE;
		String questionE = "";
		String correctE = "";
		String wrong1E = "";
		String wrong2E = "";
		String wrong3E = "";
		try {
			questionE = URLEncoder.encode(question, "UTF-8");
			correctE = URLEncoder.encode(correct, "UTF-8");
			wrong1E = URLEncoder.encode(wrong1, "UTF-8");
			wrong2E = URLEncoder.encode(wrong2, "UTF-8");
			wrong3E = URLEncoder.encode(wrong3, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			ValvobexLogger.e("sendMessage: cannot encode message");
			return;
		}
		url = ValvobexConstants.getServerAddress() + "suggestQuizQuestion&clientType=2&build=2.3.5&appId=" + ValvobexPreferences.appId + "&userId="
				+ ValvobexPreferences.instance.userInfo.userId + "&quizId=" + quizId + "&question=" + questionE
				+ "&correct=" + correctE + "&wrong1=" + wrong1E + "&wrong2=" + wrong2E + "&wrong3=" + wrong3E;

		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}

	/**
	 * Sends the numeric id as object, with no objectType.
	 */
	public void unlike(int objectId) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null
				|| ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("unlike: appId or userId not set");
			return;
		}
		type = ResponseType.NONE;

		url = ValvobexConstants.getServerAddress() + "unlike&clientType=2&build=2.3.5&appId=" + ValvobexPreferences.appId + "&userId="
				+ ValvobexPreferences.instance.userInfo.userId + "&object=" + objectId;
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();

	}

	/**
	 * String-id form of unlike. objectId is encoded and must not be null.
	 */
	public void unlike(String objectId) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null
				|| ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("unlike: appId or userId not set");
			return;
		}
		type = ResponseType.NONE;
		String objectIdE = "";
		try {
			objectIdE = URLEncoder.encode(objectId, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			ValvobexLogger.e("unlike: cannot encode objectId");
			return;
		}
		url = ValvobexConstants.getServerAddress() + "unlike&clientType=2&build=2.3.5&appId=" + ValvobexPreferences.appId + "&userId="
				+ ValvobexPreferences.instance.userInfo.userId + "&object=" + objectIdE;
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}

	/**
	 * Unlikes a topic by topicId, with no objectType.
	 */
	public void unlikeTopic(int topicId) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null
				|| ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("unlikeTopic: appId or userId not set");
			return;
		}
		type = ResponseType.NONE;
		url = ValvobexConstants.getServerAddress() + "unlike&clientType=2&build=2.3.5&appId=" + ValvobexPreferences.appId + "&userId="
				+ ValvobexPreferences.instance.userInfo.userId + "&topicId=" + topicId;

		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}

	/**
	 * Unlikes a topic comment, identified by both ids.
	 */
	public void unlikeTopicComment(int topicId, int commentId) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null
				|| ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("unlikeTopicComment: appId or userId not set");
			return;
		}
		type = ResponseType.NONE;
		url = ValvobexConstants.getServerAddress() + "unlike&clientType=2&build=2.3.5&appId=" + ValvobexPreferences.appId + "&userId="
				+ ValvobexPreferences.instance.userInfo.userId + "&topicId=" + topicId + "&commentId=" + commentId;

		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}

	/**
	 * Coins are spent here, so the count goes out negated: 30 becomes coins=-30.
	 */
	public void unlockAllQuizzes(int coins) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null
				|| ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("unlockAllQuizzes: appId or userId not set");
			return;
		}
		type = ResponseType.NONE;
		url = ValvobexConstants.getServerAddress() + "updateQuizProduct&clientType=2&build=2.3.5&appId=" + ValvobexPreferences.appId + "&userId="
				+ ValvobexPreferences.instance.userInfo.userId + "&unlockAllQuizzes=1&coins=-" + coins;
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}

	/**
	 * Unlocks one quiz, also sending the coin count negated.
	 */
	public void unlockQuiz(int coins, int quizId) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null
				|| ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("unlockQuiz: appId or userId not set");
			return;
		}
		type = ResponseType.NONE;
		url = ValvobexConstants.getServerAddress() + "updateQuizProduct&clientType=2&build=2.3.5&appId=" + ValvobexPreferences.appId + "&userId="
				+ ValvobexPreferences.instance.userInfo.userId + "&unlockQuizId=" + quizId + "&coins=-" + coins;
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}

	/**
	 * Polls for everything that changed since the given change numbers and sends the pending event
	 * log with the request. topicsChangeNumber -1 skips topics and topicId -1 skips the single
	 * topic; otherwise wantTopics or wantTopic is added. A null longitude leaves out both
	 * coordinates. The UPDATE branch reports back the highest change numbers found in the reply.
	 */
	public void update(int messageChangeNumber, int feedResendChangeNumber, int likesChangeNumber, int topicsChangeNumber, int topicId, int topicChangeNumber,
			Double longitude, Double latitude) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null
				|| ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("update: appId or userId not set");
			return;
		}
		String logs = "";
		try {
			// The pending events are read as one string and encoded. An encoding failure aborts
			// the whole update.
			logs = ValvobexEventLogger.instance.getEventsString();
			logs = URLEncoder.encode(logs, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			ValvobexLogger.e("update: cannot encode event log");
			return;
		}
		type = ResponseType.UPDATE;
		url = ValvobexConstants.getServerAddress() + "update&clientType=2&build=2.3.5&appId=" + ValvobexPreferences.appId + "&userId="
				+ ValvobexPreferences.instance.userInfo.userId + "&deviceId=" + ValvobexPreferences.instance.userInfo.deviceId
				+ "&wantMessages=1&changeNumber=" + messageChangeNumber + "&wantFeed2=1" + "&feedChangeNumber=" + feedResendChangeNumber + "&wantLikes=1&likesChangeNumber="
				+ likesChangeNumber + "&logs=" + logs + "&protocolVersion=" + VALVOBEX_CLIENT_VERSION;
		if (topicsChangeNumber != -1) {
			url += "&wantTopics=1&topicsChangeNumber=" + topicsChangeNumber;
		}
		if (topicId != -1) {
			url += "&wantTopic=1&topicChangeNumber=" + topicChangeNumber + "&topicId=" + topicId;
		}
		if (longitude != null) {
			url += "&longitude=" + longitude + "&latitude=" + latitude;
		}
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}

	/**
	 * Sends the photo string in a form body, posted to the server address cut off at its first
	 * question mark, with the command placed in the body. The anonymous handler forwards replies
	 * to handleResponse, where GET_URL yields gotUrl. It drops errors and network warnings, so a
	 * failed upload produces no callback. The body bytes use the platform default charset.
	 */
	public void uploadPhoto(final String photoStr) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null
				|| ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("sendLogEvent: appId or userId not set");
			return;
		}
		type = ResponseType.GET_URL;
		final String body = "command=savePhoto&clientType=2&build=2.3.5&appId=" + ValvobexPreferences.appId + "&deviceId="
				+ ValvobexPreferences.instance.userInfo.deviceId + "&image=" + photoStr;
		ValvobexPostJsonFetcher fetcher = new ValvobexPostJsonFetcher(ValvobexConstants.getServerAddress().split("\\?")[0], new ValvobexJsonResponseHandler() {
			@Override
			public void handleResponse(ValvobexJsonFetcher fetcher, JSONObject dataJson) {
				ValvobexProtocolWrapper.this.handleResponse(fetcher, dataJson);
			}

			@Override
			public void handleNetworkWarning(ValvobexJsonFetcher fetcher) {
			}

			@Override
			public void handleError(ValvobexJsonFetcher fetcher, Exception e) {
			}
		}, body.getBytes());
		fetcher.start();
	}

	/**
	 * Spends coins on a quiz, sending the count negated. A null questionId leaves that parameter
	 * out.
	 */
	public void useCoins(int coins, int quizId, Integer questionId) {
		if (ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("") || ValvobexPreferences.instance.userInfo.userId == null
				|| ValvobexPreferences.instance.userInfo.userId.equals("")) {
			ValvobexLogger.e("useCoins: appId or userId not set");
			return;
		}
		type = ResponseType.NONE;

		url = ValvobexConstants.getServerAddress() + "updateQuizProduct&clientType=2&build=2.3.5&appId=" + ValvobexPreferences.appId + "&userId="
				+ ValvobexPreferences.instance.userInfo.userId + "&quizId=" + quizId + (questionId == null ? "" : ("&questionId=" + questionId)) + "&coins=-" + coins;
		jsonFetcher = new ValvobexJsonFetcher(url, this);
		jsonFetcher.start();
	}
}
