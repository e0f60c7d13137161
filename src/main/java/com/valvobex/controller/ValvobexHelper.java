/*
 * Gives the host app static entry points. init links the activity to the main and store
 * controllers, sets up the welcome popup and the Kiip plugin, then loads every controller
 * singleton. The other methods pass their work straight to ValvobexController, ValvobexConstants
 * or a new protocol wrapper.
 */
package com.valvobex.controller;

import android.app.Activity;

import com.valvobex.ValvobexEventHandler;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.general.ValvobexConstants;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.plugins.kiip.ValvobexKiipPlugin;

public class ValvobexHelper{

	/**
	 * Internal initialize for developer initialize and developer handler for receive feedback from Valvobex.		 
	 * 
	 * 
	 * @see ValvobexEventHandler
	 * 
	 */
	private static void internalInit(Activity activity, ValvobexEventHandler handler) {
		// The activity is stored as the context before ValvobexController.init runs, so it is
		// already set during init.
		ValvobexController.instance.context = activity;
		ValvobexController.init(activity, false, handler);
		ValvobexStoreController.init(activity, false);

	}
	
	/**
	 * Used to initialize the SDK, and pass a handler  to receive event notifications from the SDK.
	 *	 
	 * @param activity
	 * @param handler
	 */
	public static void init(Activity activity, ValvobexEventHandler handler) {
		internalInit(activity, handler);
		ValvobexController.instance.initWelcomePopup(activity);
		ValvobexKiipPlugin.initAppWithValvobexCredentials(activity.getApplication());
		// Called last, after the controllers above have been initialized.
		initInstances();
		
		
	}
	
	public static void initInstances() {
		// touching each singleton forces its class to be initialized
		ValvobexController controllerInstance = ValvobexController.instance;
		ValvobexFeedController feedControllerInstance = ValvobexFeedController.instance;
		ValvobexChatroomController chatroomControllerInstance = ValvobexChatroomController.instance;
		ValvobexInboxController inboxControllerInstance = ValvobexInboxController.instance;
		ValvobexStoreController storeControllerInstance = ValvobexStoreController.instance;
		ValvobexFriendsController friendsControllerInstance = ValvobexFriendsController.instance;
		ValvobexAppAdsController appAdsControllerInstance = ValvobexAppAdsController.instance;
		ValvobexSuggestionsController suggestionsControllerInstance = ValvobexSuggestionsController.instance;
	}	
	
	public static void sendFeed(
			String post, 
			String linkToImage, 
			String title, 
			String caption, 
			String description, 
			String authUserId) {
		
		// Nothing is sent, and addFeed is not called, unless shareActivities is set. A non-null
		// image link sets the mime to "text/image"; without one, the mime stays null.
		if (ValvobexPreferences.instance.shareActivities) {
			String _mime = null;
			ValvobexController.instance.addFeed();
			if (linkToImage != null) {
				_mime = "text/image";
			}
			else {
				_mime = null;
			}
			new ValvobexProtocolWrapper(null).sendFeed(post, linkToImage, 0, _mime, title, caption, description, authUserId);
		}
	}
	
	public static void setDebugMode(boolean enable) {
		ValvobexController.setDebugMode(enable);
	}
	
	public static void setScore(int score, String leaderboardID) {
		new ValvobexProtocolWrapper(null).setScore(score, leaderboardID, 0);
	}
	
	public static void setServerAddress(String url) {
		ValvobexConstants.setServerAddress(url);
	}
}
