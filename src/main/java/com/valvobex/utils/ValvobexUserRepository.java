package com.valvobex.utils;

import com.valvobex.api.ValvobexUser;

import java.util.HashMap;
import java.util.Map;

/**
 * One ValvobexUser object per user (appId, userId), so every screen shows the same, latest
 * data of a user the server has sent.
 */
public class ValvobexUserRepository {

	public static ValvobexUserRepository instance = new ValvobexUserRepository();

	private Map<String, ValvobexUser> users = new HashMap<String, ValvobexUser>();

	private ValvobexUserRepository() {
	}

	private static String key(String appId, String userId) {
		// E.g. appId "app1" and userId "42" give "app1:42".
		return appId + ":" + userId;
	}

	/**
	 * The known user, or null.
	 */
	public synchronized ValvobexUser getUser(String appId, String userId) {
		return users.get(key(appId, userId));
	}

	/**
	 * The new object holds only the ids for callers to fill in; later calls return this same
	 * object.
	 */
	public synchronized ValvobexUser getOrCreateUser(String appId, String userId) {
		ValvobexUser user = users.get(key(appId, userId));
		if (user == null) {
			user = new ValvobexUser();
			user.appId = appId;
			user.userId = userId;
			users.put(key(appId, userId), user);
		}
		return user;
	}

	/**
	 * Objects still held elsewhere are no longer shared with users created after this.
	 */
	public synchronized void clear() {
		users.clear();
	}
}
