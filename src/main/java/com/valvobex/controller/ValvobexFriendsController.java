/*
 * Keeps the shared lists of followers, followings and nearby users, and a count of Facebook and
 * Twitter app friends not yet marked favorite. Each fetch method starts an asynchronous request
 * through the protocol wrapper or a social agent. It returns whether a request was started, and
 * the listener callback later stores the result and notifies observers. Nearby and
 * unfollowed-friend notifications also send a badge broadcast. addFollowing and removeFollowing
 * change counts locally, then recount and notify.
 */
package com.valvobex.controller;

import android.content.Context;

import com.valvobex.Valvobex.ValvobexFeature;
import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexLocation;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexUser;
import com.valvobex.facebook.ValvobexFacebookAgent;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.twitter.ValvobexTwitterAgent;
import com.valvobex.utils.ValvobexLocationUtils;

import java.util.ArrayList;
import java.util.List;

public class ValvobexFriendsController{
	public static ValvobexFriendsController	instance = new ValvobexFriendsController();
	private List controllerObservers;
	public List	followers;
	public List	followings;
	public List	nearby;
	/**
	 * Only updateUnfollowedFriends sets this; it counts app users whose isFavorite is false.
	 */
	private int nUnfollowedUsers = 0;
	
	public ValvobexFriendsController() {
		controllerObservers = new ArrayList();
		followers = new ArrayList();
		followings = new ArrayList();
		nearby = new ArrayList();
	}
	
	public static void notifyFollowersObservers() {
		for (ValvobexFriendsControllerObserver observer: (List<ValvobexFriendsControllerObserver>)instance.controllerObservers) {
			observer.gotFollowers();
		}
	}
	
	public static void notifyNearbyObservers() {
		for (ValvobexFriendsControllerObserver observer: (List<ValvobexFriendsControllerObserver>)instance.controllerObservers) {
			observer.gotNearby();
		}
		ValvobexController.sendBadgeBroadcast(ValvobexFeature.RADAR);
	}
	
	public static void notifyUnfollowedFriendsObservers() {
		for (ValvobexFriendsControllerObserver observer: (List<ValvobexFriendsControllerObserver>)instance.controllerObservers) {
			observer.gotUnfollowedFriends();
		}
		ValvobexController.sendBadgeBroadcast(ValvobexFeature.FIND_FRIENDS);
	}
	
	@SuppressWarnings("unchecked")
	public static void registerObserver(ValvobexFriendsControllerObserver observer) {
		instance.controllerObservers.add(observer);
	}
	
	public static void unregisterObserver(ValvobexFriendsControllerObserver observer) {
		instance.controllerObservers.remove(observer);		
	}
	
	
	/**
	 * Counts change locally with no server call. removeFollowing mirrors this with decrements and
	 * does not stop at zero.
	 */
	public void addFollowing(ValvobexUser user) {
		user.numFollowers++;
		ValvobexPreferences.instance.user.numFollowing++;
		updateUnfollowedFriends();
		notifyFollowersObservers();
	}
	
	/**
	 * Returns true only when a user is stored in preferences; the callback later replaces
	 * followers with the received list.
	 */
	public boolean doGetFollowers() {
		boolean bRet = false;
		if(ValvobexPreferences.instance.user != null){
			
			new ValvobexProtocolWrapper(new ValvobexEventListener() { 
				@Override
				public void gotUsers(List users){			
					synchronized (followers) {
						followers = users;
					}
					notifyFollowersObservers();
				}
			}).getOtherFollowers(ValvobexPreferences.instance.user);		
			bRet = true;
		} 	
		return bRet;
	}
	
	public boolean doGetFollowings() {
		boolean bRet = false;
		if(ValvobexPreferences.instance.user != null){
			new ValvobexProtocolWrapper(new ValvobexEventListener() { 
				@Override
				public void gotUsers(List users){			
					synchronized (followings) {
						followings = users;
					}
					notifyFollowersObservers();
				}
			}).getOtherFollowings(ValvobexPreferences.instance.user);
			bRet = true;
		} 
		return bRet;
	}
	
	/**
	 * |= runs both calls even if the first returns true; the result is true if either request
	 * started.
	 */
	public boolean getAllFriends() {
		boolean bRet = false;
		bRet |= doGetFollowers();
		bRet |= doGetFollowings();	
		return bRet;
	}		
	
	/**
	 * Returns false with no request when nearby already holds users, so a filled list is not
	 * fetched again here, or when no location is available. Anonymous users are left out of the
	 * result.
	 */
	public boolean getNearByUsers(Context context){
		boolean bRet = false;
		synchronized (nearby) {
			if (nearby.size() != 0) {
				return bRet;
			}
		}
		
		ValvobexLocation location = ValvobexLocationUtils.getCurrentLocation(context);
		if(location != null){
			new ValvobexProtocolWrapper(new ValvobexEventListener() { 
				@Override
				public void gotUsers(List users){			
					synchronized (nearby) {
						nearby.clear();
						for(ValvobexUser user:(List<ValvobexUser>) users){
							if(!user.isAnonymous()){
								nearby.add(user);
							}
						}
					}
					notifyNearbyObservers();
				}
			}).getNearbyUsers(location.longitude, location.latitude, 10000L);
			bRet = true;
		}		
		return bRet;
	}
	
	public int getNearByUsersNumber(){
		
		if (nearby == null) {
			return 0;
		}
		synchronized (nearby) {
			return nearby.size();
		}
		
	}
	
	public void getUnfollowedFriends() {
		// The listener ignores its users argument and recounts from the agents' stored lists. With
		// both networks connected it may run once per network, notifying each time.
		ValvobexEventListener listener = new ValvobexEventListener() { 
			@Override
			public void gotUsers(List users){	
					updateUnfollowedFriends();
				}
			};
			if (ValvobexPreferences.isConnectedToFacebook()) {
				if (ValvobexFacebookAgent.instance.authenticate()) {
					ValvobexFacebookAgent.instance.getAppFriends(listener);
				}
			}
			
			if (ValvobexPreferences.isConnectedToTwitter() ) {
				if (ValvobexTwitterAgent.instance.authenticate()) {
					ValvobexTwitterAgent.instance.getAppFriends(listener);
				}
			}		
	}
	
	public int getUnfollowedUsersNumber() {
		return nUnfollowedUsers;
	}
	
	public void removeFollowing(ValvobexUser user) {
		user.numFollowers--;
		ValvobexPreferences.instance.user.numFollowing--;
		updateUnfollowedFriends();
		notifyFollowersObservers();
	}

	/**
	 * Example: three Facebook app users with one favorite plus two Twitter users with none give 4.
	 * A person in both lists is counted once per list.
	 */
	public void updateUnfollowedFriends() {
		nUnfollowedUsers = 0;
		if (ValvobexPreferences.isConnectedToFacebook()) {
			for (ValvobexUser user: (List<ValvobexUser>) ValvobexFacebookAgent.instance.getAppUsers()) {
				if (!user.isFavorite) {
					nUnfollowedUsers ++;
				}
			}
		}
	
		if (ValvobexPreferences.isConnectedToTwitter()) {
			for (ValvobexUser user: (List<ValvobexUser>) ValvobexTwitterAgent.instance.appUsers) {
				if (!user.isFavorite) {
					nUnfollowedUsers ++;
				}	
			}
		}
		
		notifyUnfollowedFriendsObservers();
	}

}
