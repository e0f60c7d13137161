package com.valvobex.general;

import com.valvobex.api.ValvobexUser;

import java.io.Serializable;

/**
 * The ids of a user, passed to screens in the "user" Intent extra; the screen looks the user up
 * in ValvobexUserRepository.
 */
public class ValvobexUserIdentifier implements Serializable {

	/**
	 * A fixed value keeps the class compatible across builds when an instance is serialized into
	 * an Intent extra.
	 */
	private static final long serialVersionUID = 1L;

	public String appId;
	public String userId;

	public ValvobexUserIdentifier(String appId, String userId) {
		this.appId = appId;
		this.userId = userId;
	}

	public ValvobexUserIdentifier(ValvobexUser user) {
		// Copies only the two ids and does not carry the user object itself.
		this(user.appId, user.userId);
	}
}
