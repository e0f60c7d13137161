// Stand-in for the Facebook SDK 3.x AccessToken: the token of a stand-in session. A token the
// stand-in login gives names its account; any other token opens a session whose requests fail.
package com.facebook;

import java.util.Date;
import java.util.List;

public class AccessToken {
	final String token;

	private AccessToken(String token) {
		this.token = token;
	}

	public static AccessToken createFromExistingAccessToken(String accessToken, Date expirationTime,
			Date lastRefreshTime, AccessTokenSource accessTokenSource, List<String> permissions) {
		// Expiry, source and permissions are dropped here, unlike the SDK.
		return new AccessToken(accessToken);
	}
}
