// Stand-in for the Facebook SDK 3.x Request: a Graph API call to the stand-in sign-in service,
// answered from the stand-in account list (see StandInAccounts) for the session's account.
// Paths: "me", "me/friends", "fql" (the friends who use this app) and a POST to "me/feed" (the
// feed dialog; "to" must be the account itself or one of its friends). Callbacks come on the
// main thread after the call returns, as the SDK's asynchronous requests do.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Request {
	private static int postCount;

	private final Session session;
	private final String graphPath;
	private Bundle parameters;
	private final HttpMethod method;
	private final Callback callback;

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	public interface GraphUserListCallback {
		void onCompleted(List<GraphUser> users, Response response);
	}

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters != null ? parameters : new Bundle();
		this.method = httpMethod != null ? httpMethod : HttpMethod.GET;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, final GraphUserCallback callback) {
		return new Request(session, "me", null, HttpMethod.GET, new Callback() {
			public void onCompleted(Response response) {
				GraphObject answer = response.getGraphObject();
				callback.onCompleted(answer == null ? null : new GraphUser(answer.getInnerJSONObject()), response);
			}
		});
	}

	public static Request newMyFriendsRequest(Session session, final GraphUserListCallback callback) {
		return new Request(session, "me/friends", null, HttpMethod.GET, new Callback() {
			public void onCompleted(Response response) {
				List<GraphUser> users = null;
				if (response.getGraphObject() != null) {
					users = new ArrayList<GraphUser>();
					JSONArray data = response.getGraphObject().getInnerJSONObject().optJSONArray("data");
					for (int i = 0; i < data.length(); i++) {
						users.add(new GraphUser(data.optJSONObject(i)));
					}
				}
				callback.onCompleted(users, response);
			}
		});
	}

	/**
	 * Each request runs on its own here, unlike the SDK, which sends the requests together as one
	 * batch call.
	 */
	public static void executeBatchAsync(Request... requests) {
		for (Request request : requests) {
			request.executeAsync();
		}
	}

	public void setParameters(Bundle parameters) {
		this.parameters = parameters;
	}

	/**
	 * Here both the answer and the callback run on the main looper, unlike the SDK, whose
	 * executeAsync does its network work on a background task and only calls back on the main
	 * thread.
	 */
	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Response response;
				try {
					response = new Response(new GraphObject(answer()), null);
				} catch (FacebookException e) {
					response = new Response(null, e);
				} catch (Exception e) {
					response = new Response(null, new FacebookException(e.toString()));
				}
				if (callback != null) {
					callback.onCompleted(response);
				}
			}
		});
	}

	private JSONObject answer() throws Exception {
		JSONObject data = StandInAccounts.load();
		JSONObject me = StandInAccounts.forSession(data, session);
		if (me == null) {
			throw new FacebookException(session == null || !session.isOpened() ? "No open session"
					: "Invalid access token: it names no stand-in account");
		}
		String path = graphPath.startsWith("/") ? graphPath.substring(1) : graphPath;
		if (path.equals("me") && method == HttpMethod.GET) {
			JSONObject user = new JSONObject();
			user.put("id", me.getString("id"));
			user.put("first_name", me.getString("first_name"));
			user.put("last_name", me.getString("last_name"));
			user.put("name", me.getString("first_name") + " " + me.getString("last_name"));
			user.putOpt("gender", me.optString("gender", null));
			if (me.has("location")) {
				user.put("location", new JSONObject().put("name", me.getString("location")));
			}
			return user;
		}
		if ((path.equals("me/friends") || path.equals("fql")) && method == HttpMethod.GET) {
			boolean fql = path.equals("fql");
			JSONArray friends = new JSONArray();
			JSONArray ids = me.optJSONArray("friends");
			for (int i = 0; ids != null && i < ids.length(); i++) {
				JSONObject account = StandInAccounts.find(data, ids.getString(i));
				if (account == null || (fql && !account.optBoolean("app_user"))) {
					continue;
				}
				JSONObject friend = new JSONObject();
				friend.put(fql ? "uid" : "id", account.getString("id"));
				friend.put("first_name", account.getString("first_name"));
				friend.put("last_name", account.getString("last_name"));
				if (!fql) {
					friend.put("picture", new JSONObject().put("data", new JSONObject().put("url", StandInAccounts.picture(account))));
				}
				friends.put(friend);
			}
			return new JSONObject().put("data", friends);
		}
		if (path.equals("me/feed") && method == HttpMethod.POST) {
			String to = parameters.getString("to", me.getString("id"));
			if (!to.equals(me.getString("id")) && !StandInAccounts.isFriend(me, to)) {
				throw new FacebookException("Account " + to + " is not a friend of " + me.getString("id"));
			}
			synchronized (Request.class) {
				postCount++;
				return new JSONObject().put("id", to + "_" + postCount);
			}
		}
		throw new FacebookException("Unknown path " + graphPath);
	}
}
