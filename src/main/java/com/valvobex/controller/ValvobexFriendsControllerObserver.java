package com.valvobex.controller;

/**
 * Notified by ValvobexFriendsController when the follower, nearby or unfollowed-friends data
 * changes.
 */
public interface ValvobexFriendsControllerObserver {
	/**
	 * Each callback covers one list, so observers can refresh just that one.
	 */
	void gotFollowers();

	void gotNearby();

	void gotUnfollowedFriends();
}
