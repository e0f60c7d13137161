// Stands in for Twitter's OAuth 1.0a endpoints and the REST API 1.1 calls that twitter4j 3.0.6 makes
// for com.valvobex.twitter.ValvobexTwitterAgent/ValvobexTwitterActivity: request token, the
// authenticate page (which sends the browser on to the callback with a verifier), access token,
// friends/ids, users/lookup and users/show. Its accounts and their friends come from twitter.json:
// {"accounts":[{"id":..,"name":..,"screen_name":..,"location":..,"friends":[ids]}]}.
// twitter4j is pointed here by its own settings (twitter4j.restBaseURL, twitter4j.oauth.*URL).
package server;

import com.sun.net.httpserver.HttpExchange;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class TwitterApi {

	private final String base;
	private final Map<Long, JSONObject> accounts = new HashMap<>();
	private final JSONArray accountList;
	/** request token -> {secret, callback, verifier, account id} */
	private final Map<String, String[]> requestTokens = new HashMap<>();
	/** access token -> account id */
	private final Map<String, Long> accessTokens = new HashMap<>();

	TwitterApi(String base, JSONObject data) throws Exception {
		this.base = base;
		accountList = data.optJSONArray("accounts") != null ? data.getJSONArray("accounts") : new JSONArray();
		for (int i = 0; i < accountList.length(); i++) {
			accounts.put(accountList.getJSONObject(i).getLong("id"), accountList.getJSONObject(i));
		}
	}

	synchronized void handle(HttpExchange ex, String path) throws Exception {
		Map<String, String> p = StubServers.params(ex);
		p.putAll(oauthParams(ex.getRequestHeaders().getFirst("Authorization")));
		// Unlike Twitter, which rejects requests that are badly signed, no OAuth signature,
		// consumer key or nonce is checked anywhere here, and oauth_callback_confirmed is always
		// true.
		if (path.equals("oauth/request_token")) {
			String token = "rt" + UUID.randomUUID().toString().replace("-", "");
			requestTokens.put(token, new String[] { UUID.randomUUID().toString(), p.getOrDefault("oauth_callback", "oob"), null, null });
			form(ex, "oauth_token=" + token + "&oauth_token_secret=" + requestTokens.get(token)[0] + "&oauth_callback_confirmed=true");
		} else if (path.equals("oauth/authenticate") || path.equals("oauth/authorize")) {
			String[] rt = requestTokens.get(p.get("oauth_token"));
			JSONObject account = null;
			// Unlike Twitter, no login or consent page is shown. The account is the last one whose
			// screen_name equals the screen_name parameter, or the first in twitter.json when none
			// matches.
			for (int i = 0; i < accountList.length(); i++) {
				if (account == null || accountList.getJSONObject(i).optString("screen_name").equals(p.get("screen_name"))) {
					account = accountList.getJSONObject(i);
				}
			}
			if (rt == null || account == null) {
				error(ex, 401, 89, "Invalid or expired token");
				return;
			}
			rt[2] = UUID.randomUUID().toString().replace("-", "");
			rt[3] = "" + account.getLong("id");
			String target = rt[1] + (rt[1].contains("?") ? "&" : "?") + "oauth_token=" + p.get("oauth_token") + "&oauth_verifier=" + rt[2];
			ex.getResponseHeaders().set("Location", target);
			StubServers.send(ex, 302, "text/html; charset=utf-8",
					("<html><body><a href=\"" + target + "\">Sign in as @" + account.optString("screen_name") + "</a></body></html>").getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("oauth/access_token")) {
			String[] rt = requestTokens.get(p.get("oauth_token"));
			if (rt == null || rt[2] == null || !rt[2].equals(p.get("oauth_verifier"))) {
				error(ex, 401, 89, "Invalid or expired token");
				return;
			}
			requestTokens.remove(p.get("oauth_token"));
			String token = rt[3] + "-" + UUID.randomUUID().toString().replace("-", "");
			accessTokens.put(token, Long.parseLong(rt[3]));
			form(ex, "oauth_token=" + token + "&oauth_token_secret=" + UUID.randomUUID() + "&user_id=" + rt[3] + "&screen_name="
					+ URLEncoder.encode(accounts.get(Long.parseLong(rt[3])).optString("screen_name"), StandardCharsets.UTF_8));
		} else {
			Long me = accessTokens.get(p.get("oauth_token"));
			if (me == null) {
				error(ex, 401, 32, "Could not authenticate you");
			} else if (path.equals("1.1/friends/ids.json")) {
				// The whole friends list comes back in one page with zero cursors, and cursor and
				// count are ignored, unlike Twitter, which pages the ids.
				JSONArray friends = accounts.get(me).optJSONArray("friends");
				json(ex, new JSONObject().put("ids", friends == null ? new JSONArray() : friends).put("next_cursor", 0).put("previous_cursor", 0)
						.put("next_cursor_str", "0").put("previous_cursor_str", "0").toString());
			} else if (path.equals("1.1/users/lookup.json")) {
				JSONArray users = new JSONArray();
				// Only user_id is read here, although Twitter also accepts screen_name for this
				// call.
				for (String id : p.getOrDefault("user_id", "").split(",")) {
					if (id.matches("\\d+") && accounts.containsKey(Long.parseLong(id))) {
						users.put(user(accounts.get(Long.parseLong(id))));
					}
				}
				json(ex, users.toString());
			} else if (path.equals("1.1/users/show.json")) {
				JSONObject account = null;
				for (JSONObject a : accounts.values()) {
					// The screen_name comparison is case-sensitive, unlike Twitter's handling of
					// screen names. When several accounts match, the last one in the map's
					// iteration order wins.
					if (a.optString("id").equals(p.get("user_id")) || a.optString("screen_name").equals(p.get("screen_name"))) {
						account = a;
					}
				}
				if (account == null) {
					error(ex, 404, 50, "User not found.");
				} else {
					json(ex, user(account).toString());
				}
			} else {
				error(ex, 404, 34, "Sorry, that page does not exist");
			}
		}
	}

	private JSONObject user(JSONObject a) throws Exception {
		int followers = 0;
		for (JSONObject other : accounts.values()) {
			JSONArray f = other.optJSONArray("friends");
			for (int i = 0; f != null && i < f.length(); i++) {
				followers += f.getLong(i) == a.getLong("id") ? 1 : 0;
			}
		}
		String image = base + "/files/" + a.optString("photo", "icon.png");
		// description, created_at, protected and lang are fixed values. followers_count is not
		// stored but counted from the friends lists in twitter.json.
		return new JSONObject().put("id", a.getLong("id")).put("id_str", "" + a.getLong("id")).put("name", a.optString("name"))
				.put("screen_name", a.optString("screen_name")).put("location", a.optString("location")).put("description", "")
				.put("profile_image_url", image).put("profile_image_url_https", image).put("followers_count", followers)
				.put("friends_count", a.optJSONArray("friends") == null ? 0 : a.getJSONArray("friends").length())
				.put("created_at", "Mon Jan 07 12:00:00 +0000 2013").put("protected", false).put("lang", "en");
	}

	/** The oauth_* values of an "OAuth k="v", ..." header. */
	private static Map<String, String> oauthParams(String header) {
		Map<String, String> p = new HashMap<>();
		if (header != null && header.startsWith("OAuth ")) {
			Matcher m = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(header);
			while (m.find()) {
				p.put(m.group(1), URLDecoder.decode(m.group(2), StandardCharsets.UTF_8));
			}
		}
		return p;
	}

	private static void form(HttpExchange ex, String body) throws Exception {
		StubServers.send(ex, 200, "application/x-www-form-urlencoded", body.getBytes(StandardCharsets.UTF_8));
	}

	private static void json(HttpExchange ex, String body) throws Exception {
		StubServers.send(ex, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	private static void error(HttpExchange ex, int status, int code, String message) throws Exception {
		StubServers.send(ex, status, "application/json; charset=utf-8", new JSONObject()
				.put("errors", new JSONArray().put(new JSONObject().put("code", code).put("message", message))).toString().getBytes(StandardCharsets.UTF_8));
	}
}
