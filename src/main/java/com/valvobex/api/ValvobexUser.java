package com.valvobex.api;

import com.valvobex.controller.ValvobexFriendsController;
import com.valvobex.general.ValvobexPreferences;

import java.io.Serializable;

/**
 * A user of the service. Two users are the same when their appId and userId are.
 */
public class ValvobexUser implements Serializable {

	private static final long serialVersionUID = 1L;

	public String appId;
	public String userId;
	public String firstName;
	public String lastName;
	public String photoUrl;
	public String email;
	public String city;
	public String state;
	public String country;
	public String zipcode;
	public int numFollowers;
	public int numFollowing;
	public int numFeeds;
	public String customString1;
	public String customString2;
	public String customString3;
	public Long facebookId;
	public Long twitterId;
	public double customFloat1;
	public double customFloat2;
	public double customFloat3;
	public int age;
	public String gender;
	public String data;
	public ValvobexLocation location;
	public boolean isReported;
	public boolean isBlocked;
	public boolean isFavorite;
	public int coins;
	public float score;

	/**
	 * A user who never gave a name (not signed up) is anonymous.
	 */
	public boolean isAnonymous() {
		// Null and empty names count the same; one non-empty name is enough to make the user not
		// anonymous.
		return (firstName == null || firstName.equals("")) && (lastName == null || lastName.equals(""));
	}

	/**
	 * True for the current user of this device.
	 */
	public boolean isMe() {
		// False while no user info is loaded; a match needs both the app id and the stored user
		// id.
		return ValvobexPreferences.instance.userInfo != null
				&& isEqualsTo(ValvobexPreferences.appId, ValvobexPreferences.instance.userInfo.userId);
	}

	/**
	 * The application's own reserved users (such as "_OWNER", who answers system messages).
	 */
	public boolean isSystem() {
		// A null userId is never a system user.
		return userId != null && userId.startsWith("_");
	}

	public boolean isEqualsTo(String appId, String userId) {
		// A null appId or userId on this side never matches, not even another null.
		return this.appId != null && this.appId.equals(appId) && this.userId != null && this.userId.equals(userId);
	}

	public String getPhotoUrl() {
		return photoUrl;
	}

	public String getPublicPhotoUrl() {
		return photoUrl;
	}

	/**
	 * Starts following this user; the counters are updated once the server has done it.
	 */
	public void follow() {
		final ValvobexUser user = this;
		new ValvobexProtocolWrapper(new ValvobexEventListener() {
			@Override
			public void onDone() {
				// The local following list changes only once the server reports done.
				ValvobexFriendsController.instance.addFollowing(user);
			}
		}).addFollowing(this);
	}

	public void unfollow() {
		final ValvobexUser user = this;
		new ValvobexProtocolWrapper(new ValvobexEventListener() {
			@Override
			public void onDone() {
				// As in follow, the local list changes only after the server is done.
				ValvobexFriendsController.instance.removeFollowing(user);
			}
		}).removeFollowing(this);
	}

	@Override
	public boolean equals(Object o) {
		// The identity check keeps a user with null ids equal to itself, which isEqualsTo alone
		// would deny.
		return o == this || o instanceof ValvobexUser && isEqualsTo(((ValvobexUser) o).appId, ((ValvobexUser) o).userId);
	}

	@Override
	public int hashCode() {
		// Null ids hash as 0, so users that are equal always hash alike.
		return (appId == null ? 0 : appId.hashCode()) * 31 + (userId == null ? 0 : userId.hashCode());
	}
}
