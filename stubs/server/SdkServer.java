// Stands in for the SDK's server: the JSON API at <address>?command=<name>&... that
// com.valvobex.api.ValvobexProtocolWrapper calls, and its one POST (savePhoto), whose photos it
// serves back. It keeps users and devices, follows, blocks and reports, messages, feed items,
// likes, topics and comments, quiz unlocks, coins, scores and feedback in memory and answers every
// command from what was sent before. App data, quizzes and the app list come from the data files
// app.json, quizzes.json and apps.json. Errors are answered as {"status":"ERROR","error":CODE}.
package server;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class SdkServer {

	static final String OWNER = "_OWNER";
	static final int PAGE = 20;

	static class Fail extends Exception {
		Fail(String code) {
			super(code);
		}
	}

	static class User {
		String id, appId, firstName, lastName, photoUrl, email, password, city, state, country, gender, customString1;
		long facebookId, twitterId;
		int coins;
		Double longitude, latitude;
		Set<String> following = new LinkedHashSet<>(), blocked = new HashSet<>(), reported = new HashSet<>();
		Set<Integer> unlockedQuizzes = new HashSet<>();
		Map<String, String> client = new HashMap<>();
	}

	static class Device {
		String id, anonymous, current, token;
	}

	static class Message {
		int changeNumber, messageType, rating;
		String from, to, text, messageName, extraData;
		Date time = new Date();
	}

	static class Feed {
		int id, messageType, replyTo, originalId, topicId;
		String author, sender, otherUser, message, contentType, descImageUrl, descText, descSubText, actionVerb, actionId, topicTitle;
		boolean deleted;
		Date time = new Date();
	}

	static class Like {
		int objectId, changeNumber;
		String type, object, desc;
		int feedId, topicId, commentId;
		Map<String, Integer> users = new LinkedHashMap<>();
		Date time = new Date();
	}

	static class Topic {
		int id, changeNumber, listChangeNumber;
		String object, title, text, photoUrl, contentType, userId;
		List<Comment> comments = new ArrayList<>();
		Date time = new Date();
	}

	static class Comment {
		int id;
		String userId, text;
		Date time = new Date();
	}

	static class Score {
		int id, score;
		String userId, level;
		Date time = new Date();
	}

	final String base;
	final JSONObject appData;
	final int initialCoins;
	final JSONArray apps = new JSONArray();
	final JSONObject quizzes;
	String appId = "";
	int seq;
	final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	final Map<String, User> users = new LinkedHashMap<>();
	final Map<String, Device> devices = new HashMap<>();
	final List<Message> messages = new ArrayList<>();
	final List<Feed> feed = new ArrayList<>();
	final Map<String, Like> likes = new LinkedHashMap<>();
	final Map<Integer, Topic> topics = new LinkedHashMap<>();
	final List<Score> scores = new ArrayList<>();
	final Map<Integer, byte[]> photos = new HashMap<>();
	final Map<String, Integer> answerHits = new HashMap<>();
	/** What was reported: "adImpress|log", "adClick|log", "update|log", "purchase|...", "quizReport|...", "question|...", "forgotPassword|email". */
	private final List<String> events = new ArrayList<>();

	SdkServer(String base, JSONObject app, JSONObject quizzes, JSONArray appList) throws Exception {
		this.base = base;
		this.quizzes = quizzes;
		appData = app.optJSONObject("appData") != null ? app.getJSONObject("appData") : new JSONObject();
		Object[] defaults = { "appName", "", "theme", "", "facebookInviteCaption", "", "twitterInviteDescription", "", "facebookInviteDescription", "",
				"facebookInvitePicture", "", "mailInviteSubject", "", "mailInviteText", "", "facebookInviteTitleLink", "", "facebookInviteTitle", "",
				"facebookAppId", "", "twitterInviteLink", "", "smsText", "", "rateUrl", "", "twitterAppAccount", "", "pushSenderId", "",
				"actionOnIncomingMessage", 0, "showTab", true, "autoHideTab", true, "autoHideTabDuration", 7.0, "welcomePopupMode", 0,
				"welcomePopupDuration", 3.0, "welcomePopupDelay", 3.0, "panelColorType", 2, "displayTestUsers", false, "displayAge", false,
				"disableValvobex", false, "showPanel", true, "features", new JSONArray(), "enableFacebook", true, "enableTwitter", true,
				"enableInviteFacebook", true, "enableInviteTwitter", true, "enableInviteEmail", true, "enableInviteSms", true,
				"changeNumber", Math.abs(app.toString().hashCode() % 1000000) + 1 };
		for (int i = 0; i < defaults.length; i += 2) {
			if (!appData.has((String) defaults[i])) {
				appData.put((String) defaults[i], defaults[i + 1]);
			}
		}
		if (appData.optBoolean("kiipEnabled") && !appData.has("kiipData")) {
			appData.put("kiipData", new JSONObject());
		}
		initialCoins = app.optInt("initialCoins", 0);
		for (int i = 0; i < appList.length(); i++) {
			JSONObject a = new JSONObject(appList.getJSONObject(i).toString());
			if (!a.optString("icon").isEmpty() && !a.optString("icon").contains("://")) {
				a.put("icon", base + "/files/" + a.getString("icon"));
			}
			a.put("price", a.optString("price", "0")).put("rating", a.optDouble("rating", 0));
			a.put("isFree", a.optBoolean("isFree", a.getString("price").matches("[0.]*")));
			apps.put(a);
		}
		User owner = user(OWNER, null);
		owner.firstName = appData.getString("appName");
		JSONArray seeds = app.optJSONArray("topics");
		for (int i = 0; seeds != null && i < seeds.length(); i++) {
			JSONObject s = seeds.getJSONObject(i);
			Topic t = newTopic(null, s.optString("title"), s.optString("text", null), s.optString("contentType", "text/plain"));
			t.photoUrl = s.optString("photoUrl", null);
		}
	}

	public synchronized List<String> events() {
		return new ArrayList<>(events);
	}

	/** Changes one app-data value, as the app's owner would; clients get it with the next changeNumber. */
	public synchronized void setAppData(String key, Object value) throws Exception {
		appData.put(key, value).put("changeNumber", appData.getInt("changeNumber") + 1);
	}

	void handle(HttpExchange ex, String path) throws Exception {
		if (path.startsWith("/server/photos/")) {
			String name = path.substring("/server/photos/".length()).replaceAll("\\.jpg$", "");
			byte[] photo;
			synchronized (this) {
				photo = name.matches("\\d+") ? photos.get(Integer.valueOf(name)) : null;
			}
			StubServers.send(ex, photo == null ? 404 : 200, "image/jpeg", photo == null ? new byte[0] : photo);
			return;
		}
		Map<String, String> p = StubServers.params(ex);
		JSONObject res;
		synchronized (this) {
			if (p.get("appId") != null && !p.get("appId").isEmpty() && !p.get("appId").equals(appId) && !p.containsKey("senderAppId")) {
				appId = p.get("appId");
			}
			try {
				res = command(p.getOrDefault("command", ""), p);
				res.put("status", "OK");
			} catch (Fail f) {
				res = new JSONObject().put("status", "ERROR").put("error", f.getMessage());
			} catch (RuntimeException e) {
				e.printStackTrace();
				res = new JSONObject().put("status", "ERROR").put("error", "BAD_REQUEST");
			}
		}
		StubServers.send(ex, 200, "application/json; charset=utf-8", res.toString().getBytes(StandardCharsets.UTF_8));
	}

	JSONObject command(String command, Map<String, String> p) throws Exception {
		JSONObject res = new JSONObject();
		User me;
		switch (command) {
		case "getAppData":
			return res.put("appData", num(p, "changeNumber", -1) == appData.getInt("changeNumber") ? JSONObject.NULL : appData);
		case "createUser": {
			String id = "" + next();
			device(id);
			return res.put("userId", id);
		}
		case "getUserData":
			me = me(p);
			for (String k : new String[] { "clientV", "osV", "platform", "model", "packageName" }) {
				me.client.put(k, p.get(k));
			}
			return res.put("user", userJson(me, me)).put("serverTime", dateFormat.format(new Date()));
		case "getOtherUserData":
			me = me(p);
			return res.put("user", userJson(other(p.get("otherUserId")), me));
		case "setUserData":
			me = me(p);
			setDetails(me, p, true);
			if (p.containsKey("customString1")) {
				me.customString1 = p.get("customString1");
			}
			for (String k : new String[] { "facebookId", "twitterId" }) {
				if (p.containsKey(k) && !p.get(k).equals("null")) {
					setSocial(me, k.equals("facebookId") ? 2 : 3, Long.parseLong(p.get(k)));
				}
			}
			return res;
		case "signUp":
			return signUp(p);
		case "login":
			return login(p);
		case "signOut": {
			Device d = devices.get(p.get("deviceId"));
			if (d == null) {
				throw new Fail("USER_NOT_FOUND");
			}
			d.current = d.anonymous;
			return res;
		}
		case "signUpBackComp": {
			me = me(p);
			for (User u : users.values()) {
				if (u != me && ((me.facebookId == 0 && u.facebookId != 0 && ("" + u.facebookId).equals(p.get("facebookId")))
						|| (me.twitterId == 0 && u.twitterId != 0 && ("" + u.twitterId).equals(p.get("twitterId"))))) {
					return res.put("userId", u.id);
				}
			}
			Device d = device("" + next());
			d.current = me.id;
			return res.put("deviceId", d.id);
		}
		case "forgotPassword":
			if (byEmail(p.get("email")) == null) {
				throw new Fail("USER_NOT_FOUND");
			}
			events.add("forgotPassword|" + p.get("email"));
			return res;
		case "changePassword":
			me(p).password = p.get("password");
			return res;
		case "connectSocial": {
			me = me(p);
			int method = num(p, "method", 0);
			long value = Long.parseLong(p.get("value"));
			User other = bySocial(method, value);
			if (other != null && other != me) {
				if (!"1".equals(p.get("overrideOtherUser"))) {
					throw new Fail("USER_ALREADY_SIGNED_UP");
				}
				setSocial(other, method, 0);
			}
			setSocial(me, method, value);
			setDetails(me, p, "1".equals(p.get("replaceUserData")));
			return res;
		}
		case "disconnectSocial":
			setSocial(me(p), num(p, "method", 0), 0);
			return res;
		case "savePhoto": {
			device(p.get("deviceId"));
			int id = next();
			photos.put(id, Base64.getUrlDecoder().decode(p.getOrDefault("image", "").trim()));
			return res.put("url", base + "/server/photos/" + id + ".jpg");
		}
		case "setDeviceToken":
			device(p.get("deviceId")).token = p.get("deviceToken");
			return res;
		case "reportEvent":
			me(p);
			events.add(p.get("type") + "|" + p.get("logs"));
			return res;
		case "update":
			return update(me(p), p);
		case "favoriteAdd": {
			me = me(p);
			User other = other(p.get("otherUserId"));
			if (other != me && me.following.add(other.id) && "1".equals(p.get("publish"))) {
				Feed f = newFeed(me, 1, "");
				f.otherUser = other.id;
			}
			return res;
		}
		case "favoriteRemove":
			me(p).following.remove(other(p.get("otherUserId")).id);
			return res;
		case "getOtherFavorites": {
			me = me(p);
			User other = other(p.get("otherUserId"));
			List<User> list = new ArrayList<>();
			if ("1".equals(p.get("direction"))) {
				for (String id : other.following) {
					list.add(users.get(id));
				}
			} else {
				list = followers(other);
			}
			return users(res, list, me);
		}
		case "setUserRelation": {
			me = me(p);
			Set<String> set = "r".equals(p.get("type")) ? me.reported : me.blocked;
			String other = other(p.get("otherUserId")).id;
			if ("1".equals(p.get("value"))) {
				set.add(other);
			} else {
				set.remove(other);
			}
			return res;
		}
		case "getSuggestions": {
			me = me(p);
			List<User> list = new ArrayList<>();
			for (User u : users.values()) {
				if (u != me && !u.id.equals(OWNER) && !anonymous(u) && !me.following.contains(u.id) && !me.blocked.contains(u.id)) {
					list.add(0, u);
				}
			}
			// the most followed first; among equals, the newest
			list.sort(Comparator.comparingInt(u -> -followers(u).size()));
			return users(res, list.subList(0, Math.min(PAGE, list.size())), me);
		}
		case "getSocialNetworkFriends": {
			me = me(p);
			List<User> list = new ArrayList<>();
			Set<String> ids = new HashSet<>(List.of(p.getOrDefault("friendIds", "").split(",")));
			for (User u : users.values()) {
				long social = "twitter".equals(p.get("network")) ? u.twitterId : u.facebookId;
				if (u != me && social != 0 && ids.contains("" + social)) {
					list.add(u);
				}
			}
			return users(res, list, me);
		}
		case "getNearbyUsers": {
			me = me(p);
			double lon = Double.parseDouble(p.get("longitude")), lat = Double.parseDouble(p.get("latitude"));
			List<JSONObject> list = new ArrayList<>();
			for (User u : users.values()) {
				if (u != me && u.latitude != null && !me.blocked.contains(u.id)) {
					double d = distance(lat, lon, u.latitude, u.longitude);
					if (d <= Double.parseDouble(p.get("meters"))) {
						list.add(userJson(u, me).put("location", new JSONObject().put("longitude", u.longitude).put("latitude", u.latitude).put("distance", d)));
					}
				}
			}
			list.sort(Comparator.comparingDouble(j -> j.optJSONObject("location").optDouble("distance")));
			return res.put("users", new JSONArray(list));
		}
		case "sendMessage": {
			if (p.get("senderUserId") == null || p.get("senderUserId").isEmpty()) {
				throw new Fail("USER_NOT_FOUND");
			}
			User from = user(p.get("senderUserId"), p.get("senderAppId"));
			User to = other(p.get("userId"));
			if (!to.blocked.contains(from.id)) {
				Message m = new Message();
				m.changeNumber = next();
				m.from = from.id;
				m.to = to.id;
				m.text = p.get("message");
				m.messageType = num(p, "messageType", 0);
				m.rating = num(p, "rating", 0);
				m.messageName = p.get("messageName");
				m.extraData = p.get("extraData");
				messages.add(m);
			}
			return res;
		}
		case "getChats": {
			me = me(p);
			Map<String, List<Message>> chats = new LinkedHashMap<>();
			for (int i = messages.size() - 1; i >= 0; i--) {
				Message m = messages.get(i);
				if (m.to.equals(me.id) || m.from.equals(me.id)) {
					chats.computeIfAbsent(m.to.equals(me.id) ? m.from : m.to, k -> new ArrayList<>()).add(m);
				}
			}
			JSONArray list = new JSONArray();
			for (Map.Entry<String, List<Message>> e : chats.entrySet()) {
				list.put(chatJson(me, users.get(e.getKey()), e.getValue(), 0));
			}
			return res.put("chats", list);
		}
		case "getChat": {
			me = me(p);
			User other = other(p.get("otherUserId"));
			List<Message> list = new ArrayList<>();
			for (int i = messages.size() - 1; i >= 0; i--) {
				Message m = messages.get(i);
				if ((m.to.equals(me.id) && m.from.equals(other.id)) || (m.from.equals(me.id) && m.to.equals(other.id))) {
					list.add(m);
				}
			}
			return res.put("chat", chatJson(me, other, list, num(p, "offset", 0)));
		}
		case "sendFeed2": {
			me = me(p);
			Feed f = newFeed(me, 0, p.getOrDefault("message", ""));
			f.contentType = p.getOrDefault("contentType", "text/plain");
			f.descImageUrl = p.get("descImageUrl");
			f.descText = p.get("descText");
			f.descSubText = p.get("descSubText");
			f.actionVerb = p.get("actionVerb");
			f.actionId = p.get("actionId");
			f.replyTo = num(p, "replyTo", 0);
			return res;
		}
		case "sendJoinedFeed":
			newFeed(me(p), 2, "");
			return res;
		case "sendCommentFeed": {
			Topic t = topic(num(p, "topicId", 0));
			Feed f = newFeed(me(p), 3, "");
			f.topicId = t.id;
			f.topicTitle = t.title;
			return res;
		}
		case "resendFeed2": {
			me = me(p);
			Feed original = post(num(p, "feedId", 0));
			Feed f = newFeed(me, original.messageType, original.message);
			f.sender = original.sender;
			f.originalId = original.originalId != 0 ? original.originalId : original.id;
			f.otherUser = original.otherUser;
			f.contentType = original.contentType;
			f.descImageUrl = original.descImageUrl;
			f.descText = original.descText;
			f.descSubText = original.descSubText;
			f.actionVerb = original.actionVerb;
			f.actionId = original.actionId;
			return res;
		}
		case "deleteFeed2": {
			me = me(p);
			Feed f = post(num(p, "feedId", 0));
			if (!f.author.equals(me.id)) {
				throw new Fail("NOT_OWNER");
			}
			for (Feed g : feed) {
				g.deleted |= g == f || g.originalId == f.id;
			}
			return res;
		}
		case "deleteResend": {
			me = me(p);
			int id = num(p, "feedId", 0);
			for (Feed g : feed) {
				g.deleted |= g.originalId != 0 && g.author.equals(me.id) && (g.id == id || g.originalId == id);
			}
			return res;
		}
		case "getFeed2":
			return feedJson(me(p), null, res);
		case "getOtherFeed2":
			return feedJson(me(p), other(p.get("otherUserId")), res);
		case "getOneFeed2":
			me = me(p);
			return res.put("feed", feedItemJson(post(num(p, "feedId", 0)), me));
		case "like":
		case "unlike":
			return like(me(p), p, command.equals("like"));
		case "getLikes": {
			me = users.get(p.get("userId"));
			Like l = likes.get("obj:" + p.get("object"));
			if (l == null) {
				return res.put("object", p.get("object")).put("numLikes", 0).put("isLike", false).put("users", new JSONArray());
			}
			return likeJson(l, me, new ArrayList<>(l.users.keySet()));
		}
		case "getChatroomData": {
			Topic t = null;
			for (Topic x : topics.values()) {
				if (p.get("object").equals(x.object)) {
					t = x;
				}
			}
			if (t == null) {
				String text = p.get("text");
				String type = p.get("objectType") != null && text != null && text.startsWith("http") ? p.get("objectType").toLowerCase() : "text/plain";
				t = newTopic(p.get("object"), p.getOrDefault("title", p.get("object")), text, type);
			}
			return res.put("topicId", t.id).put("nComments", t.comments.size());
		}
		case "getTopics": {
			me = me(p);
			List<Topic> list = new ArrayList<>(topics.values());
			list.sort((a, b) -> b.time.compareTo(a.time));
			JSONArray array = new JSONArray();
			int changeNumber = 0;
			for (Topic t : list) {
				array.put(topicJson(t, me, -1, false));
				changeNumber = Math.max(changeNumber, t.listChangeNumber);
			}
			return res.put("changeNumber", changeNumber).put("topics", array);
		}
		case "getTopic":
			me = me(p);
			return res.put("topic", topicJson(topic(num(p, "topicId", 0)), me, 0, true));
		case "addComment": {
			me = me(p);
			Topic t = topic(num(p, "topicId", 0));
			Comment c = new Comment();
			c.id = next();
			c.userId = me.id;
			c.text = p.getOrDefault("text", "");
			t.comments.add(c);
			t.changeNumber = t.listChangeNumber = c.id;
			return res;
		}
		case "deleteComment": {
			me = me(p);
			Topic t = topic(num(p, "topicId", 0));
			Comment c = comment(t, num(p, "commentId", 0));
			if (!c.userId.equals(me.id)) {
				throw new Fail("NOT_OWNER");
			}
			t.comments.remove(c);
			t.listChangeNumber = next();
			return res;
		}
		case "getQuizzes": {
			me = me(p);
			JSONArray list = new JSONArray();
			JSONArray all = quizzes.optJSONArray("quizzes");
			for (int i = 0; all != null && i < all.length(); i++) {
				list.put(quizJson(all.getJSONObject(i), me, false));
			}
			return res.put("quizzes", list).put("unlockAllQuizzesCoins", quizzes.optInt("unlockAllQuizzesCoins", 0));
		}
		case "getQuiz": {
			me = me(p);
			JSONObject quiz = quizJson(quiz(num(p, "quizId", 0)), me, true);
			if (quiz.getBoolean("locked")) {
				throw new Fail("QUIZ_LOCKED");
			}
			return res.put("quiz", quiz);
		}
		case "updateQuizProduct": {
			me = me(p);
			int coins = num(p, "coins", 0);
			if (me.coins + coins < 0) {
				throw new Fail("NOT_ENOUGH_COINS");
			}
			if (p.containsKey("unlockQuizId")) {
				me.unlockedQuizzes.add(quiz(num(p, "unlockQuizId", 0)).getInt("id"));
			}
			JSONArray all = quizzes.optJSONArray("quizzes");
			for (int i = 0; "1".equals(p.get("unlockAllQuizzes")) && all != null && i < all.length(); i++) {
				me.unlockedQuizzes.add(all.getJSONObject(i).getInt("id"));
			}
			me.coins += coins;
			if (p.containsKey("priceString")) {
				events.add("purchase|" + me.id + "|" + coins + "|" + p.get("priceString"));
			}
			return res;
		}
		case "reportQuiz":
			me(p);
			quiz(num(p, "quizId", 0));
			for (String answer : p.getOrDefault("report", "").split("\\|")) {
				if (answer.matches("\\d+,\\d+")) {
					answerHits.merge(answer, 1, Integer::sum);
				}
			}
			events.add("quizReport|" + p.get("quizId") + "|" + p.get("report"));
			return res;
		case "suggestQuizQuestion":
			me = me(p);
			quiz(num(p, "quizId", 0));
			events.add("question|" + me.id + "|" + p.get("quizId") + "|" + p.get("question") + "|" + p.get("correct") + "|" + p.get("wrong1") + "|"
					+ p.get("wrong2") + "|" + p.get("wrong3"));
			return res;
		case "setScore": {
			me = me(p);
			Score s = null;
			for (Score x : scores) {
				if (("" + x.id).equals(p.get("scoreId")) && x.userId.equals(me.id)) {
					s = x;
				}
			}
			if (s == null) {
				s = new Score();
				s.id = next();
				s.userId = me.id;
				s.level = p.get("level");
				scores.add(s);
			}
			s.score = num(p, "score", 0);
			s.time = new Date();
			return res.put("id", s.id);
		}
		case "getScores":
			return scores(me(p), p.get("level"), num(p, "intervalType", 3), res);
		case "getApps":
			me(p);
			return res.put("apps", apps);
		default:
			throw new Fail("UNKNOWN_COMMAND");
		}
	}

	// Accounts

	JSONObject signUp(Map<String, String> p) throws Exception {
		int method = num(p, "method", 1);
		Device d = device(p.get("deviceId"));
		if (method == 1 ? byEmail(p.get("value")) != null : bySocial(method, Long.parseLong(p.get("value"))) != null) {
			throw new Fail("USER_ALREADY_SIGNED_UP");
		}
		if (!d.current.equals(d.anonymous)) {
			throw new Fail("DEVICE_ALREADY_SIGNED_IN");
		}
		User u = user("" + next(), p.get("appId"));
		if (method == 1) {
			u.email = p.get("value");
			u.password = p.get("password");
		} else {
			setSocial(u, method, Long.parseLong(p.get("value")));
		}
		setDetails(u, p, true);
		d.current = u.id;
		return new JSONObject().put("userId", u.id);
	}

	JSONObject login(Map<String, String> p) throws Exception {
		int method = num(p, "method", 1);
		Device d = device(p.get("deviceId"));
		User u = method == 1 ? byEmail(p.get("value")) : bySocial(method, Long.parseLong(p.get("value")));
		if (u == null || (method == 1 && !String.valueOf(p.get("password")).equals(u.password))) {
			throw new Fail("USER_NOT_FOUND");
		}
		if (!d.current.equals(d.anonymous) && !d.current.equals(u.id)) {
			throw new Fail("DEVICE_ALREADY_SIGNED_IN");
		}
		d.current = u.id;
		return new JSONObject().put("userId", u.id);
	}

	void setDetails(User u, Map<String, String> p, boolean replace) {
		if (replace || u.firstName == null || u.firstName.isEmpty()) {
			u.firstName = p.getOrDefault("firstName", u.firstName);
			u.lastName = p.getOrDefault("lastName", u.lastName);
			u.photoUrl = p.getOrDefault("photoUrl", u.photoUrl);
		}
		if (replace) {
			u.gender = p.getOrDefault("gender", u.gender);
			u.city = p.getOrDefault("city", u.city);
			u.state = p.getOrDefault("state", u.state);
			u.country = p.getOrDefault("country", u.country);
		}
	}

	void setSocial(User u, int method, long value) {
		if (method == 2) {
			u.facebookId = value;
		} else if (method == 3) {
			u.twitterId = value;
		}
	}

	User byEmail(String email) {
		for (User u : users.values()) {
			if (u.email != null && email != null && u.email.equalsIgnoreCase(email)) {
				return u;
			}
		}
		return null;
	}

	User bySocial(int method, long value) {
		for (User u : users.values()) {
			if (value != 0 && (method == 2 ? u.facebookId : method == 3 ? u.twitterId : 0) == value) {
				return u;
			}
		}
		return null;
	}

	boolean anonymous(User u) {
		return (u.firstName == null || u.firstName.isEmpty()) && u.email == null && u.facebookId == 0 && u.twitterId == 0;
	}

	// State lookups

	int next() {
		return ++seq;
	}

	User user(String id, String app) {
		return users.computeIfAbsent(id, k -> {
			User u = new User();
			u.id = k;
			u.appId = app;
			u.coins = initialCoins;
			return u;
		});
	}

	/** The user a request comes from: an id the server has not seen is a new anonymous user. */
	User me(Map<String, String> p) throws Fail {
		if (p.get("userId") == null || p.get("userId").isEmpty()) {
			throw new Fail("USER_NOT_FOUND");
		}
		return user(p.get("userId"), p.get("appId"));
	}

	User other(String id) throws Fail {
		if (id == null || !users.containsKey(id)) {
			throw new Fail("USER_NOT_FOUND");
		}
		return users.get(id);
	}

	Device device(String id) throws Fail {
		if (id == null || id.isEmpty()) {
			throw new Fail("DEVICE_NOT_FOUND");
		}
		Device d = devices.computeIfAbsent(id, k -> {
			Device x = new Device();
			x.id = x.anonymous = x.current = k;
			return x;
		});
		user(d.anonymous, appId);
		return d;
	}

	List<User> followers(User u) {
		List<User> list = new ArrayList<>();
		for (User x : users.values()) {
			if (x.following.contains(u.id)) {
				list.add(x);
			}
		}
		return list;
	}

	Feed post(int id) throws Fail {
		for (Feed f : feed) {
			if (f.id == id && !f.deleted) {
				return f;
			}
		}
		throw new Fail("NOT_FOUND");
	}

	Topic topic(int id) throws Fail {
		if (!topics.containsKey(id)) {
			throw new Fail("NOT_FOUND");
		}
		return topics.get(id);
	}

	Comment comment(Topic t, int id) throws Fail {
		for (Comment c : t.comments) {
			if (c.id == id) {
				return c;
			}
		}
		throw new Fail("NOT_FOUND");
	}

	JSONObject quiz(int id) throws Exception {
		JSONArray all = quizzes.optJSONArray("quizzes");
		for (int i = 0; all != null && i < all.length(); i++) {
			if (all.getJSONObject(i).getInt("id") == id) {
				return all.getJSONObject(i);
			}
		}
		throw new Fail("NOT_FOUND");
	}

	Feed newFeed(User author, int type, String message) {
		Feed f = new Feed();
		f.id = next();
		f.author = f.sender = author.id;
		f.messageType = type;
		f.message = message;
		f.contentType = "text/plain";
		feed.add(f);
		return f;
	}

	Topic newTopic(String object, String title, String text, String contentType) {
		Topic t = new Topic();
		t.id = t.changeNumber = t.listChangeNumber = next();
		t.object = object;
		t.title = title;
		t.text = text;
		t.contentType = contentType;
		// the app's own topics (seeded, or made for a commented object) are posted by its owner
		t.userId = OWNER;
		topics.put(t.id, t);
		return t;
	}

	static int num(Map<String, String> p, String key, int missing) {
		String v = p.get(key);
		return v == null || v.isEmpty() ? missing : Integer.parseInt(v);
	}

	static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	int score(User u) {
		Map<String, Integer> best = new HashMap<>();
		for (Score s : scores) {
			if (s.userId.equals(u.id)) {
				best.merge(String.valueOf(s.level), s.score, Math::max);
			}
		}
		return best.values().stream().mapToInt(Integer::intValue).sum();
	}

	// The poll

	JSONObject update(User me, Map<String, String> p) throws Exception {
		JSONObject res = new JSONObject();
		if (p.get("longitude") != null && p.get("latitude") != null) {
			me.longitude = Double.parseDouble(p.get("longitude"));
			me.latitude = Double.parseDouble(p.get("latitude"));
		}
		if (p.get("logs") != null && !p.get("logs").isEmpty()) {
			events.add("update|" + p.get("logs"));
		}
		if ("1".equals(p.get("wantMessages"))) {
			JSONArray list = new JSONArray();
			for (int i = messages.size() - 1; i >= 0; i--) {
				Message m = messages.get(i);
				if (m.to.equals(me.id) && m.changeNumber > num(p, "changeNumber", 0)) {
					list.put(messageJson(m, me));
				}
			}
			if (list.length() > 0) {
				res.put("messages", list);
			}
		}
		if ("1".equals(p.get("wantFeed2"))) {
			JSONArray list = new JSONArray();
			for (int i = feed.size() - 1; i >= 0; i--) {
				if (feed.get(i).id > num(p, "feedChangeNumber", 0) && sees(me, feed.get(i))) {
					list.put(feedItemJson(feed.get(i), me));
				}
			}
			if (list.length() > 0) {
				res.put("feed2", list);
			}
		}
		if ("1".equals(p.get("wantLikes"))) {
			JSONArray list = likesJson(me, num(p, "likesChangeNumber", 0));
			if (list.length() > 0) {
				res.put("likes", list);
			}
		}
		if ("1".equals(p.get("wantTopics"))) {
			JSONArray list = new JSONArray();
			int changeNumber = num(p, "topicsChangeNumber", 0);
			for (Topic t : topics.values()) {
				if (t.listChangeNumber > num(p, "topicsChangeNumber", 0)) {
					list.put(topicJson(t, me, -1, false));
					changeNumber = Math.max(changeNumber, t.listChangeNumber);
				}
			}
			if (list.length() > 0) {
				res.put("topics", new JSONObject().put("changeNumber", changeNumber).put("topics", list));
			}
		}
		if ("1".equals(p.get("wantTopic")) && topics.containsKey(num(p, "topicId", -1)) && num(p, "topicChangeNumber", -1) >= 0) {
			Topic t = topics.get(num(p, "topicId", -1));
			if (t.changeNumber > num(p, "topicChangeNumber", -1)) {
				res.put("topic", new JSONObject().put("topic", topicJson(t, me, num(p, "topicChangeNumber", -1), true)));
			}
		}
		return res.put("numFollowers", followers(me).size()).put("coins", me.coins).put("score", score(me));
	}

	// JSON in the shapes ValvobexProtocolWrapper parses

	JSONObject userJson(User u, User viewer) throws Exception {
		JSONObject j = new JSONObject().put("appId", u.appId != null ? u.appId : appId).put("userId", u.id).put("firstName", u.firstName)
				.put("lastName", u.lastName).put("photoUrl", u.photoUrl).put("city", u.city).put("state", u.state).put("country", u.country)
				.put("gender", u.gender).put("customString1", u.customString1).put("followers", followers(u).size())
				.put("following", u.following.size()).put("coins", u.coins).put("score", score(u));
		int posts = 0;
		for (Feed f : feed) {
			posts += f.author.equals(u.id) && f.messageType == 0 && f.originalId == 0 && !f.deleted ? 1 : 0;
		}
		j.put("feeds", posts);
		if (u.facebookId != 0) {
			j.put("facebookId", u.facebookId);
		}
		if (u.twitterId != 0) {
			j.put("twitterId", u.twitterId);
		}
		if (viewer == u) {
			j.put("email", u.email);
		} else if (viewer != null) {
			j.put("isFavorite", viewer.following.contains(u.id)).put("isBlocked", viewer.blocked.contains(u.id)).put("isReported", viewer.reported.contains(u.id));
		}
		return j;
	}

	JSONObject users(JSONObject res, List<User> list, User viewer) throws Exception {
		JSONArray array = new JSONArray();
		for (User u : list) {
			array.put(userJson(u, viewer));
		}
		return res.put("users", array);
	}

	JSONObject messageJson(Message m, User viewer) throws Exception {
		return new JSONObject().put("changeNumber", m.changeNumber).put("sender", userJson(users.get(m.from), viewer)).put("message", m.text)
				.put("contentType", "text/plain").put("messageType", m.messageType).put("rating", m.rating).put("isSystem", m.from.equals(OWNER))
				.put("messageName", m.messageName).put("extraData", m.extraData).put("time", dateFormat.format(m.time));
	}

	/** messages: newest first; a page of PAGE from offset. */
	JSONObject chatJson(User me, User other, List<Message> list, int offset) throws Exception {
		JSONArray array = new JSONArray();
		for (int i = offset; i < list.size() && i < offset + PAGE; i++) {
			array.put(messageJson(list.get(i), me));
		}
		return new JSONObject().put("user", userJson(other, me)).put("isSystem", other.id.equals(OWNER) && !me.id.equals(OWNER)).put("messages", array);
	}

	boolean sees(User viewer, Feed f) {
		return !f.deleted && (f.author.equals(viewer.id) || viewer.following.contains(f.author)) && !viewer.blocked.contains(f.author);
	}

	JSONObject feedItemJson(Feed f, User viewer) throws Exception {
		JSONObject j = new JSONObject().put("id", f.id).put("sender", userJson(users.get(f.sender), viewer)).put("message", f.message)
				.put("contentType", f.contentType).put("messageType", f.messageType).put("descImageUrl", f.descImageUrl).put("descText", f.descText)
				.put("descSubText", f.descSubText).put("actionVerb", f.actionVerb).put("actionId", f.actionId).put("replyTo", f.replyTo)
				.put("originalId", f.originalId).put("time", dateFormat.format(f.time));
		if (f.otherUser != null) {
			j.put("otherUser", userJson(users.get(f.otherUser), viewer));
		}
		if (f.topicId != 0) {
			j.put("topicId", f.topicId).put("topicTitle", f.topicTitle);
		}
		if (f.replyTo != 0) {
			for (Feed g : feed) {
				if (g.id == f.replyTo) {
					j.put("replyToUser", userJson(users.get(g.sender), viewer));
				}
			}
		}
		int original = f.originalId != 0 ? f.originalId : f.id;
		Like like = likes.get("post:" + original);
		j.put("numLikes", like == null ? 0 : like.users.size());
		int resends = 0;
		for (Feed g : feed) {
			resends += g.originalId == original && !g.deleted ? 1 : 0;
		}
		j.put("resends", resends);
		if (f.originalId != 0) {
			j.put("resenders", new JSONArray().put(userJson(users.get(f.author), viewer)));
		}
		return j;
	}

	/** getFeed2 (other == null: what the viewer sees) and getOtherFeed2 (what other wrote): newest first. */
	JSONObject feedJson(User viewer, User other, JSONObject res) throws Exception {
		JSONArray list = new JSONArray();
		for (int i = feed.size() - 1; i >= 0; i--) {
			Feed f = feed.get(i);
			if (other == null ? sees(viewer, f) : !f.deleted && f.author.equals(other.id)) {
				list.put(feedItemJson(f, viewer));
			}
		}
		res.put("messages", list);
		if (other == null) {
			res.put("likes", likesJson(viewer, 0));
		}
		return res;
	}

	/** The like records with likes the viewer may see (by himself, by those he follows, or on his posts) after a change number. */
	JSONArray likesJson(User viewer, int after) throws Exception {
		List<Like> list = new ArrayList<>(likes.values());
		list.sort((a, b) -> b.changeNumber - a.changeNumber);
		JSONArray array = new JSONArray();
		for (Like l : list) {
			boolean mine = false;
			if (l.type.equals("POST")) {
				for (Feed f : feed) {
					mine |= f.id == l.feedId && f.author.equals(viewer.id) && !f.deleted;
				}
			}
			List<String> visible = new ArrayList<>();
			for (Map.Entry<String, Integer> e : l.users.entrySet()) {
				if (e.getValue() > after && (mine || e.getKey().equals(viewer.id) || viewer.following.contains(e.getKey()))) {
					visible.add(0, e.getKey());
				}
			}
			if (!visible.isEmpty() && l.changeNumber > after) {
				JSONObject j = likeJson(l, viewer, visible);
				if (j != null) {
					array.put(j);
				}
			}
		}
		return array;
	}

	/** One like record, null when what it likes is gone. */
	JSONObject likeJson(Like l, User viewer, List<String> likers) throws Exception {
		JSONArray array = new JSONArray();
		for (String id : likers) {
			array.put(userJson(users.get(id), viewer));
		}
		JSONObject j = new JSONObject().put("objectId", l.objectId).put("changeNumber", l.changeNumber).put("numLikes", l.users.size())
				.put("isLike", viewer != null && l.users.containsKey(viewer.id)).put("type", l.type).put("object", l.object).put("desc", l.desc)
				.put("time", dateFormat.format(l.time)).put("users", array);
		try {
			if (l.type.equals("POST")) {
				j.put("feedMessage", feedItemJson(post(l.feedId), viewer));
			} else if (l.type.equals("TOPIC")) {
				j.put("topic", topicJson(topic(l.topicId), viewer, -1, false));
			} else if (l.type.equals("COMMENT")) {
				Topic t = topic(l.topicId);
				j.put("topic", topicJson(t, viewer, -1, false).put("comments", new JSONArray().put(commentJson(comment(t, l.commentId), viewer))));
			}
		} catch (Fail gone) {
			return null;
		}
		return j;
	}

	JSONObject like(User me, Map<String, String> p, boolean add) throws Exception {
		String key;
		Like template = new Like();
		if (p.containsKey("topicId")) {
			Topic t = topic(num(p, "topicId", 0));
			template.topicId = t.id;
			if (p.containsKey("commentId")) {
				template.commentId = comment(t, num(p, "commentId", 0)).id;
				template.type = "COMMENT";
				key = "comment:" + template.commentId;
			} else {
				template.type = "TOPIC";
				key = "topic:" + t.id;
			}
			t.listChangeNumber = next();
		} else if ("POST".equals(p.get("objectType")) || p.containsKey("feedId")
				|| (!add && likes.containsKey("post:" + p.get("object")) && likes.get("post:" + p.get("object")).users.containsKey(me.id))) {
			Feed f = post(Integer.parseInt(p.get("object")));
			template.feedId = f.originalId != 0 ? f.originalId : f.id;
			template.type = "POST";
			key = "post:" + template.feedId;
		} else {
			template.object = p.get("object");
			template.type = p.get("objectType") != null ? p.get("objectType") : "OTHER";
			template.desc = p.get("objectDesc");
			key = "obj:" + template.object;
		}
		Like l = likes.get(key);
		if (add) {
			if (l == null) {
				l = template;
				l.objectId = next();
				likes.put(key, l);
			}
			if (template.desc != null) {
				l.desc = template.desc;
			}
			l.users.remove(me.id);
			l.users.put(me.id, l.changeNumber = next());
			l.time = new Date();
		} else if (l != null) {
			l.users.remove(me.id);
		}
		return new JSONObject();
	}

	JSONObject commentJson(Comment c, User viewer) throws Exception {
		Like like = likes.get("comment:" + c.id);
		return new JSONObject().put("id", c.id).put("user", userJson(users.get(c.userId), viewer)).put("text", c.text)
				.put("time", dateFormat.format(c.time)).put("nLikes", like == null ? 0 : like.users.size());
	}

	/** A topic; with its comments after a change number when withComments. */
	JSONObject topicJson(Topic t, User viewer, int after, boolean withComments) throws Exception {
		// an object's topic is liked as a topic (from the list) or as its object (from the object's screen)
		Set<String> likers = new HashSet<>();
		for (String key : new String[] { "topic:" + t.id, "obj:" + t.text }) {
			if (likes.containsKey(key) && (key.startsWith("topic:") || t.object != null)) {
				likers.addAll(likes.get(key).users.keySet());
			}
		}
		JSONObject j = new JSONObject().put("id", t.id).put("title", t.title).put("text", t.text).put("photoUrl", t.photoUrl)
				.put("contentType", t.contentType).put("nComments", t.comments.size()).put("nLikes", likers.size())
				.put("changeNumber", t.changeNumber).put("time", dateFormat.format(t.time));
		if (t.userId != null) {
			j.put("user", userJson(users.get(t.userId), viewer));
		}
		if (withComments) {
			JSONArray array = new JSONArray();
			for (Comment c : t.comments) {
				if (c.id > after) {
					array.put(commentJson(c, viewer));
				}
			}
			j.put("comments", array);
		}
		return j;
	}

	JSONObject quizJson(JSONObject quiz, User me, boolean withQuestions) throws Exception {
		JSONObject j = new JSONObject(quiz.toString());
		j.put("locked", quiz.optBoolean("locked") && !me.unlockedQuizzes.contains(quiz.getInt("id")));
		if (!withQuestions) {
			j.remove("questions");
			j.remove("reserves");
			return j;
		}
		for (String k : new String[] { "questions", "reserves" }) {
			JSONArray questions = j.optJSONArray(k);
			for (int i = 0; questions != null && i < questions.length(); i++) {
				JSONArray answers = questions.getJSONObject(i).optJSONArray("answers");
				int total = 0;
				for (int a = 0; answers != null && a < answers.length(); a++) {
					total += answerHits.getOrDefault(questions.getJSONObject(i).getInt("id") + "," + answers.getJSONObject(a).getInt("id"), 0);
				}
				// hits: the share of the players' answers to this question, in percent
				for (int a = 0; answers != null && a < answers.length(); a++) {
					String hit = questions.getJSONObject(i).getInt("id") + "," + answers.getJSONObject(a).getInt("id");
					answers.getJSONObject(a).put("hits", total == 0 ? 0 : answerHits.getOrDefault(hit, 0) * 100 / total);
				}
			}
		}
		return j;
	}

	/**
	 * Best score per user at the level (without a level: the sum of the user's best scores of all levels) in the interval
	 * (1 today, 2 this week, 3 all time): the top ten and the user's neighbourhood.
	 */
	JSONObject scores(User me, String level, int interval, JSONObject res) throws Exception {
		Calendar from = Calendar.getInstance();
		from.set(Calendar.HOUR_OF_DAY, 0);
		from.set(Calendar.MINUTE, 0);
		from.set(Calendar.SECOND, 0);
		if (interval == 2) {
			from.add(Calendar.DAY_OF_MONTH, -6);
		}
		Map<String, Integer> bestByLevel = new HashMap<>(), best = new HashMap<>();
		for (Score s : scores) {
			if ((level == null || level.equals(s.level)) && (interval == 3 || !s.time.before(from.getTime()))) {
				bestByLevel.merge(s.userId + "|" + s.level, s.score, Math::max);
			}
		}
		for (Map.Entry<String, Integer> e : bestByLevel.entrySet()) {
			best.merge(e.getKey().substring(0, e.getKey().indexOf('|')), e.getValue(), Integer::sum);
		}
		List<Map.Entry<String, Integer>> ranked = new ArrayList<>(best.entrySet());
		ranked.sort((a, b) -> b.getValue() - a.getValue());
		JSONArray top = new JSONArray(), area = new JSONArray();
		int mine = -1;
		for (int i = 0; i < ranked.size(); i++) {
			mine = ranked.get(i).getKey().equals(me.id) ? i : mine;
		}
		for (int i = 0; i < ranked.size(); i++) {
			JSONObject s = new JSONObject().put("position", i + 1).put("score", ranked.get(i).getValue())
					.put("user", userJson(users.get(ranked.get(i).getKey()), me));
			if (i < 10) {
				top.put(s);
			}
			if (mine >= 0 && Math.abs(i - mine) <= 2) {
				area.put(s);
			}
		}
		return res.put("topScores", top).put("userArea", area);
	}
}
