package com.valvobex;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.valvobex.controller.ValvobexChatroomController;
import com.valvobex.controller.ValvobexController;
import com.valvobex.controller.ValvobexFeedController;
import com.valvobex.controller.ValvobexFriendsController;
import com.valvobex.controller.ValvobexHelper;
import com.valvobex.controller.ValvobexInboxController;
import com.valvobex.controller.ValvobexStoreController;
import com.valvobex.features.chatroom.ValvobexChatroomActivity;
import com.valvobex.features.feed.ValvobexFeedActivity;
import com.valvobex.features.feedback.ValvobexFeedbackRootActivity;
import com.valvobex.features.inbox.ValvobexChatActivity;
import com.valvobex.features.inbox.ValvobexInboxActivity;
import com.valvobex.features.invite.ValvobexFindFriendsRootActivity;
import com.valvobex.features.menu.ValvobexMenuActivity;
import com.valvobex.features.profile.ValvobexLoginRootActivity;
import com.valvobex.features.profile.ValvobexMyProfileActivity;
import com.valvobex.features.profile.ValvobexProfileActivity;
import com.valvobex.features.profile.ValvobexSignUpRootActivity;
import com.valvobex.features.quiz.ValvobexQuizIntroActivity;
import com.valvobex.features.radar.ValvobexRadarActivity;
import com.valvobex.features.scores.ValvobexScoresActivity;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexUserIdentifier;
import com.valvobex.panel.ValvobexPanel;
import com.valvobex.plugins.kiip.ValvobexKiipPlugin;
import com.valvobex.plugins.kiip.ValvobexKiipPluginChecker;
import com.valvobex.service.ValvobexAgent;
import com.valvobex.twitter.ValvobexTwitterAgent;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexLogger;
import com.valvobex.utils.ValvobexLogger.ValvobexLogLevel;

/**
 * Entry point for hosting Valvobex inside an app activity: static openers launch feature screens,
 * and an instance binds the sidebar panel, the agent and the optional Kiip plugin to one
 * activity's start and stop.
 */
public class Valvobex {
	
	/** Store which the app was built for */
	public enum ValvobexBuiltForStore {
		GOOGLE, AMAZON
	}
	
	/** Features visible on menu */
	public enum ValvobexFeature {
		ACTIVITY, INBOX, CHAT_ROOMS, FIND_FRIENDS, RADAR
	}
	
	/** Activation icons that can be configured */
	public enum ValvobexIcon{
		THREE_DOTS_IN_CIRCLE, THREE_LINES, THREE_DOTS, PERSON
	}

	/**
	 * Static, so the last init call of any instance decides what isWithSidebar reports for the
	 * whole process.
	 */
	private static boolean withPanel;
	private Activity activity;
	private ValvobexPanel panel;
	private ValvobexAgent valvobexAgent = new ValvobexAgent();
	private ValvobexKiipPlugin kiipPlugin;
	private ValvobexEventHandler eventHandler;
	
	/**
	 * The Kiip plugin is created only when the checker finds it valid; every later Kiip call tests
	 * kiipPlugin for null, so a missing plugin is a silent no-op.
	 */
	public Valvobex(Activity activity) {
		this.activity = activity;
		
		if (ValvobexKiipPluginChecker.isValid()) {
			kiipPlugin = new ValvobexKiipPlugin();
		}
	}
	
	/**
	 * Initializes the Kiip plugin for the application.
	 * Only needed if you're using Kiip plugin.
	 */
	public static void initApp(Application application) {
		if (ValvobexKiipPluginChecker.isValid()) ValvobexKiipPlugin.initApp(application);
	}
	
	/**
	 * Notifies where the app is built for.
	 */
	public static void builtForStore(ValvobexBuiltForStore store) {
		ValvobexPreferences.instance.builtForStore = store;
	}
	
	/**
	 * Runs r on the UI thread only once Valvobex data has ever been received; otherwise the
	 * initializing dialog is shown and handed r. Returns true when r was posted right away, false
	 * when it was deferred to the dialog.
	 */
	private static boolean checkInitialization(final Activity a, final Runnable r) {
		if (!ValvobexPreferences.instance.everGotValvobexData) {
			ValvobexDisplayUtils.displayInitializingDialog(a, r);
			return false;
		}
		a.runOnUiThread(r);
		return true;
	}
	
	public Activity getActivity() {
		return activity;
	}
	
	/**
	 * Gets the badge value for a given feature
	 * 
	 * @param feature in the menu - should be activity, inbox, chat rooms, find friends, radar
	 * @return the badge value, 0 for any other feature
	 */
	public static int getBadgeValue(ValvobexFeature feature) {
		int badgeValue = 0;
		if (feature == ValvobexFeature.ACTIVITY) {
			badgeValue = ValvobexFeedController.instance.getNewMessagesNumber();
		}
		else if (feature == ValvobexFeature.INBOX) {
			badgeValue = ValvobexInboxController.instance.getNewChatsNumber();
		}
		else if (feature == ValvobexFeature.FIND_FRIENDS) {
			badgeValue = ValvobexFriendsController.instance.getUnfollowedUsersNumber();
		}
		else if (feature == ValvobexFeature.RADAR) {
			badgeValue = ValvobexFriendsController.instance.getNearByUsersNumber();
		}
		else if (feature == ValvobexFeature.CHAT_ROOMS) {
			badgeValue = ValvobexChatroomController.instance.getNewTopicsNumber();
		}
		return badgeValue;
	}
	
	/**
	 * Gets the id of the Valvobex user
	 * 
	 * @return valvobex id of the current user, null if there is no user
	 */
	public static String getUserId() {
		// Reads the shared preferences singleton, so the value changes as soon as the stored user
		// does.
		return ValvobexPreferences.instance.user != null ? ValvobexPreferences.instance.user.userId : null;
	}
	
	/**
	 * Gets the photo url of the Valvobex user
	 * 
	 * @return photo url of the current user, null if there is no user
	 */
	public static String getUserPhotoUrl() {
		return ValvobexPreferences.instance.user != null ? ValvobexPreferences.instance.user.getPublicPhotoUrl() : null;
	}
	
	
	/**
	 * ValvobexHelper is set up before the panel is built, so the panel is created after the helper
	 * has the activity and handler. The Kiip plugin receives the bundle, so pass
	 * savedInstanceState when the activity is recreated.
	 */
	private void init(Bundle bundle, boolean isWithPanel, ValvobexEventHandler eventHandler) {
		ValvobexHelper.init(activity, eventHandler);
		
		withPanel = isWithPanel;
		// Without a sidebar, panel stays null and every panel-related method on this instance does
		// nothing.
		if (withPanel) panel = new ValvobexPanel(activity, this, true, false);
		
		if (kiipPlugin!=null) kiipPlugin.init(activity, bundle);
	}
	
	/** 
	 * Initializes Valvobex and loads the sidebar.
	 */
	public void init() {
		init(null, true, null);
	}
	
	/** 
	 * Initializes Valvobex and loads the sidebar and the kiip plugin if present.
	 */
	public void init(Bundle savedInstanceState) {
		init(savedInstanceState, true, null);
	}	
	
	/** 
	 * Initializes Valvobex, without loading the sidebar.
	 */
	public void initNoSidebar(Bundle savedInstanceState, ValvobexEventHandler eventHandler) {
		init(savedInstanceState, false, eventHandler);
	}	
	
	/** 
	 * Initializes Valvobex, without loading the sidebar.
	 */
	public void initNoSidebar(ValvobexEventHandler eventHandler) {
		init(null, false, eventHandler);
	}	
	
	/**
	 * An anonymous user counts as not logged in, the same rule performProfileLogic uses to choose
	 * the login or sign up flow.
	 */
	public static boolean isLoggedIn() {
		return ValvobexPreferences.instance.user != null && !ValvobexPreferences.instance.user.isAnonymous();
	}
	
	public static boolean isWithSidebar() {
		return withPanel;
	}
	
	/**
	 * Opens the activity feed of Valvobex
	 * 
	 * @param activity current state of the application
	 */
	public static void openActivityFeed(final Activity activity) {
		checkInitialization(activity, new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(activity, ValvobexFeedActivity.class);
				activity.startActivity(intent);
			}
		});
	}
	
	/**
	 * Opens a chat between the logged in user and another user
	 * 
	 * @param activity current state of the application
	 * @param otherUserId id of a user to chat with
	 */
	public static void openChat(final Activity activity, final String otherUserId) {
		// The id is paired with the current static app id when the runnable runs, so setAppId must
		// be called before this.
		checkInitialization(activity, new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(activity, ValvobexChatActivity.class);
				intent.putExtra("user", new ValvobexUserIdentifier(ValvobexPreferences.appId, otherUserId));
				activity.startActivity(intent);
			}
		});
	}
	
	/**
	 * Opens Valvobex chat rooms
	 * 
	 * @param activity current state of the application
	 */
	public static void openChatRooms(final Activity activity) {
		checkInitialization(activity, new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(activity, ValvobexChatroomActivity.class);
				activity.startActivity(intent);
			}
		});
	}

	/**
	 * Opens the feedback box of Valvobex to receive feedback from your users
	 * 
	 * @param activity current state of the application
	 */
	public static void openFeedback(final Activity activity) {
		checkInitialization(activity, new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(activity, ValvobexFeedbackRootActivity.class);
				activity.startActivity(intent);
			}
		});
	}
	
	/**
	 * Opens Valvobex find friends
	 * 
	 * @param activity current state of the application
	 */
	public static void openFindFriends(final Activity activity) {
		checkInitialization(activity, new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(activity, ValvobexFindFriendsRootActivity.class);
				activity.startActivity(intent);
			}
		});
	}

	/**
	 * Opens the inbox activity with all chats for the logged in user
	 * 
	 * @param activity current state of the application
	 */
	public static void openInbox(final Activity activity) {
		checkInitialization(activity, new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(activity, ValvobexInboxActivity.class);
				activity.startActivity(intent);
			}
		});
	}
	
	/**
	 * Opens the leaderboard for all levels
	 * 
	 * @param activity current state of the application
	 */
	public static void openLeaderboard(final Activity activity) {
		checkInitialization(activity, new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(activity, ValvobexScoresActivity.class);
				activity.startActivity(intent);
			}
		});
	}
	
	/**
	 * Opens the leaderboard for specific level
	 * 
	 * @param activity current state of the application
	 * @param level the leaderboard should be opened for
	 */
	public static void openLeaderboard(final Activity activity, final String level) {
		checkInitialization(activity, new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(activity, ValvobexScoresActivity.class);
				intent.putExtra("level", level);
				activity.startActivity(intent);
			}
		});
	}
	
	/**
	 * Opens the login flow activity.
	 * 
	 * @param activity current state of the application that will open the activity
	 */
	public static void openLogin(final Activity activity) {
		checkInitialization(activity, new Runnable() {
			@Override
			public void run() {
				// Login and My Profile share the same logic; a signed-in, non-anonymous user goes
				// to their own profile either way.
				performProfileLogic(activity, false);
			}
		});
	}

	/**
	 * Opens valvobex menu as a regular activity
	 * (ValvobexPanel initialization is not required)
	 *
	 * @param activity current state of the application
	 */
	public static void openMenu(final Activity activity) {
		// Unlike the other openers, this skips the initialization check and starts the menu at
		// once.
		Intent intent = new Intent(activity, ValvobexMenuActivity.class);
		activity.startActivity(intent);
	}
	
	/**
	 * Opens the user profile of the logged in user, using the standard login flow if user is not logged in.
	 * 
	 * @param activity current state of the application
	 */
	public static void openMyProfile(final Activity activity) {
		checkInitialization(activity, new Runnable() {
			@Override
			public void run() {
				performProfileLogic(activity, false);
			}
		});
	}
	
	/**
	 * Opens the user profile activity
	 * 
	 * @param activity current state of the application
	 * @param userId of the requested user's profile
	 */
	public static void openProfile(final Activity activity, final String userId) {
		checkInitialization(activity, new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(activity, ValvobexProfileActivity.class);
				intent.putExtra("user", new ValvobexUserIdentifier(ValvobexPreferences.appId, userId));
				activity.startActivity(intent);
			}
		});
	}
	
	/**
	 * Opens Valvobex quiz from app
	 * 
	 * @param activity current state of the application
	 */
	public static void openQuiz(final Activity activity) {
		checkInitialization(activity, new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(activity, ValvobexQuizIntroActivity.class);
				activity.startActivity(intent);
			}
		});
	}
	
	/**
	 * Opens Valvobex radar activity
	 * 
	 * @param activity current state of the application
	 */
	public static void openRadar(final Activity activity) {
		checkInitialization(activity, new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(activity, ValvobexRadarActivity.class);
				activity.startActivity(intent);
			}
		});
	}

	/**
	 * Opens the user profile activity, using the standard sign up flow if user is not logged in.
	 * 
	 * @param activity current state of the application that will open the activity
	 */
	public static void openSignup(final Activity activity) {
		checkInitialization(activity, new Runnable() {
			@Override
			public void run() {
				performProfileLogic(activity, true);
			}
		});
	}
	
	/**
	 * Handles login/signup logic for the app.
	 * 
	 * @param activity current state of the app
	 * @param isSignUp should be true when called from sign up flow
	 */
	static void performProfileLogic(Activity activity, boolean isSignUp) {
		// A null user and an anonymous user both go to the sign up or login flow.
		if (ValvobexPreferences.instance.user == null || ValvobexPreferences.instance.user.isAnonymous()) {
			if (isSignUp) {
				activity.startActivity(new Intent(activity, ValvobexSignUpRootActivity.class));
			}
			else {
				activity.startActivity(new Intent(activity, ValvobexLoginRootActivity.class));
			}
		}
		else {
			activity.startActivity(new Intent(activity, ValvobexMyProfileActivity.class));
		}
	}
	
	/** Loads the activity feed data if necessary */
	public static void preloadActivityFeed() {
		ValvobexFeedController.instance.getDataIfNecessary();
	}
	
	/** Loads the chat rooms data if necessary */
	public static void preloadChatRooms() {
		ValvobexChatroomController.instance.getDataIfNecessary();
	}
	
	/** Loads the inbox data if necessary */
	public static void preloadInbox() {
		ValvobexInboxController.instance.getDataIfNecessary();
	}
	
	/**
	 * Sends message to the activity feed of Valvobex
	 */
	public static void sendFeed(String displayName, String message, String caption, String description, String name, String link) {
		ValvobexHelper.sendFeed(displayName, message, caption, description, name, link);
	}
	
	/**
	 * Sets Valvobex app id
	 */
	public static void setAppId(String appId) {
		ValvobexPreferences.appId = appId;
	}
	
	/**
	 * Turns debug mode in Valvobex off and on according to given flag
	 * 
	 * @param debugMode - true if wants to turn on, 
	 * false if wants to turn off
	 */
	public static void setDebugMode(boolean debugMode) {
		ValvobexHelper.setDebugMode(debugMode);
	}
	
	/**
	 * Sets the Google Play public key of the app for the store controller
	 * 
	 * @param publicKeyString - public key from Google play
	 * of the app
	 */
	public static void setGoogleAppPublicKey(String publicKeyString) {
		ValvobexStoreController.instance.setAppPublicKey(publicKeyString);
	}
	
	/**
	 * Sets Valvobex log level according to given level.
	 */
	public static void setLogLevel(ValvobexLogLevel logLevel) {
		ValvobexLogger.setLogLevel(logLevel);
	}
	
	/** 
	 * Sets user's score on the given level.
	 * 
	 * @param value of the score
	 * @param level to set score on
	 */
	public static void setScore(int value, String level) {
		ValvobexHelper.setScore(value, level);
	}

	public static void setTwitterCredentials(String consumerKey, String consumerSecret) {
		ValvobexTwitterAgent.instance.setCredentials(consumerKey, consumerSecret);
	}
	
	/**
	 * Closes the sidebar if open
	 */
	public void closeSidebar() {
		if (panel != null) panel.closeSidebar();
	}
	
	/**
	 * Returns whether or not the sidebar is open.
	 */
	public boolean isSidebarOpen() {
		return panel != null ? panel.isSidebarOpen() : false;
	}
	
	/**
	 * True means the panel consumed the back press and the activity should not pass it on; false
	 * when there is no panel.
	 */
	public boolean onBackPressed() {
		boolean hideFromOS = false;
		if (panel != null) hideFromOS = panel.onBackPressed();
		return hideFromOS;
	}
	
	/**
	 * The panel is registered as a banner observer only after it is started. The event handler is
	 * added even when null, and onStop removes the same reference, so change it with
	 * setEventHandler only while stopped, or the removal will not match what was added.
	 */
	public void onStart() {
		valvobexAgent.start(activity);
		if (panel != null) {
			panel.onStart();
			valvobexAgent.registerBannerObserver(panel);
		}
		ValvobexController.instance.addEventHandler(eventHandler);
		if (kiipPlugin != null) kiipPlugin.startSession();
	}
	
	/**
	 * Mirrors onStart so the agent, panel, handler and Kiip session are torn down together.
	 */
	public void onStop() {
		valvobexAgent.stop();
		if (panel != null) panel.onStop();
		ValvobexController.instance.removeEventHandler(eventHandler);
		if (kiipPlugin != null) kiipPlugin.endSession();
	}
	
	/**
	 * Opens the sidebar
	 */
	public void openSidebar() {
		if (panel != null) panel.openSidebar();
	}
	
    /**
     * Pauses the option of swiping the sidebar
     */
    public void pauseSwipe() {
    	if (panel != null) panel.pauseSwipe();
    }
    
    /**
     * Turns the swipe option back on if it was paused
     */
    public void resumeSwipe() {
    	if (panel != null) panel.resumeSwipe();
    }
    
    /**
     * Save moment activity at the level of app which will allow to reward users via Kiip
     * @param activity the name of the activity
     */
    public void saveMoment(String activity) {
    	if (kiipPlugin!=null) kiipPlugin.saveMoment(activity);
    	else if (ValvobexPreferences.instance.applicationData != null && ValvobexPreferences.instance.applicationData.kiipEnabled) {
			ValvobexLogger.e("Failed saving moment to reward system, did you add the plugin's jar?");
		}
    }
    
	public void setActivationButton(ValvobexActivationButton button) {
		if (panel != null) panel.setActivationButton(button);
	}
	
    /**
     * Sets the handler who will be informed about Valvobex events
     */
	public void setEventHandler(ValvobexEventHandler eventHandler) {
		this.eventHandler = eventHandler;
	}
	
	/**
	 * Sets the icon of the button for opening the sidebar
	 */
	public void setIcon(ValvobexIcon icon) {
		// The icon is stored globally first, so panel.setIcon can read the new value.
		ValvobexController.instance.setIcon(icon);
		if (panel != null) panel.setIcon();
	}
	
	/**
	 * Enables/disables pop in ads for this application
	 */
	public void setPopInAdsEnabled(boolean popInEnabled) {
		if (panel != null) panel.setBannerEnabled(popInEnabled);
	}
	
	/**
	 * Shows a pop in ad immediately, if the sidebar panel exists
	 */
	public void showPopInAdNow() {
		if (panel != null) panel.showBanner();
	}
}
