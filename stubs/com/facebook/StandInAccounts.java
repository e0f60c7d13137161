// Stand-in for the Facebook SDK 3.x: the accounts of the stand-in sign-in service.
// They are read from a JSON file, by default stubs/facebook-accounts.json relative to the
// working directory, or the file named by the system property "facebook.accounts":
// {"login": id of the account a login signs in, "accounts": [{"id", "first_name", "last_name",
// "gender", "location", "picture" (optional URL), "app_user" (true if the account uses this app),
// "friends": [ids]}]}.
package com.facebook;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class StandInAccounts {
	static final String TOKEN_PREFIX = "stand-in-token-";

	static JSONObject load() throws IOException, JSONException {
		String path = System.getProperty("facebook.accounts", "stubs/facebook-accounts.json");
		InputStream in = new FileInputStream(path);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			return new JSONObject(out.toString("UTF-8"));
		} finally {
			in.close();
		}
	}

	static JSONObject find(JSONObject data, String id) throws JSONException {
		JSONArray accounts = data.getJSONArray("accounts");
		for (int i = 0; i < accounts.length(); i++) {
			JSONObject account = accounts.getJSONObject(i);
			if (account.getString("id").equals(id)) {
				return account;
			}
		}
		return null;
	}

	/** The account a session's token belongs to, or null. */
	static JSONObject forSession(JSONObject data, Session session) throws JSONException {
		if (session == null || !session.isOpened() || session.token == null) {
			return null;
		}
		String token = session.token.token;
		if (!token.startsWith(TOKEN_PREFIX)) {
			return null;
		}
		return find(data, token.substring(TOKEN_PREFIX.length()));
	}

	static boolean isFriend(JSONObject account, String id) {
		JSONArray friends = account.optJSONArray("friends");
		for (int i = 0; friends != null && i < friends.length(); i++) {
			if (id.equals(friends.optString(i))) {
				return true;
			}
		}
		return false;
	}

	static String picture(JSONObject account) {
		return account.optString("picture", "http://graph.facebook.com/" + account.optString("id") + "/picture");
	}
}
