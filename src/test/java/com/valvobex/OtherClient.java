package com.valvobex;

import static org.junit.Assert.assertEquals;

import com.belriria.winningsportspicks.Host;
import com.valvobex.general.ValvobexPreferences;

import java.io.InputStream;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Another client of the SDK server replacement: an app on another device, calling it over HTTP. */
public final class OtherClient {
	private OtherClient() {
	}

	/** A new device whose user signs up with the method (1 email, 2 Facebook, 3 Twitter) and value; returns the user id. */
	public static String signUp(int method, String value, String firstName, String lastName) throws Exception {
		String device = call("createUser").getString("userId");
		return call("signUp", "deviceId", device, "method", "" + method, "value", value, "password", "pw", "firstName", firstName, "lastName",
				lastName).getString("userId");
	}

	/** One command with the parameter pairs, besides appId; its answer must be OK. */
	public static JSONObject call(String command, String... pairs) throws Exception {
		// The address must end in "command=", as the addresses set in these tests do, because the
		// command goes straight after it and every other parameter follows with '&'.
		StringBuilder url = new StringBuilder(Host.servers.serverAddress()).append(command).append("&appId=").append(ValvobexPreferences.appId);
		// The pairs come as name then value, and an odd count throws on the last name. Only values
		// are URL-encoded, so names must not need encoding.
		for (int i = 0; i < pairs.length; i += 2) {
			url.append('&').append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
		}
		// NO_PROXY makes the call go straight to the server, whatever proxy the system has set.
		try (InputStream in = new URL(url.toString()).openConnection(Proxy.NO_PROXY).getInputStream()) {
			JSONObject answer = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			// The message holds the command and the whole answer, so a failure shows what the
			// server said.
			assertEquals(command + " " + answer, "OK", answer.optString("status"));
			return answer;
		}
	}

	/** The server's record of a user, as another user sees it. */
	public static JSONObject user(String userId) throws Exception {
		// The record is read by a fresh user, so it is seen as another user sees it and not as the
		// user's own.
		String viewer = call("createUser").getString("userId");
		return call("getOtherUserData", "userId", viewer, "otherUserId", userId).getJSONObject("user");
	}
}
