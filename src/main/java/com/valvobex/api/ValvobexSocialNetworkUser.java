package com.valvobex.api;

/**
 * A friend on a social network (Facebook or Twitter); the same user is equal by network id.
 */
public class ValvobexSocialNetworkUser {

	/**
	 * The social networks; userInfo.useNetwork holds the ordinal.
	 */
	public enum Network {
		FACEBOOK, TWITTER
	}

	public long userId;
	public String firstName;
	public String lastName;
	public String screenName;
	public String photoUrl;

	public String getPhotoUrl() {
		return photoUrl;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ValvobexSocialNetworkUser && ((ValvobexSocialNetworkUser) o).userId == userId;
	}

	@Override
	public int hashCode() {
		// Folds the long the same way Long.hashCode does, so equal userIds hash alike; names take
		// no part in either method.
		return (int) (userId ^ (userId >>> 32));
	}
}
