/*
 * Bound service that, once created, initializes the controller, requests application data and runs
 * two self-rescheduling tasks on a Handler. The update task polls the server with the stored
 * change numbers and dispatches results to the controllers, then polls again ten seconds after
 * each reply or error. The banner task repeats at the configured show interval. Clients bind to
 * get a ValvobexBinder for registering observers and asking about open chats. Connectivity
 * broadcasts are forwarded to ValvobexConnectivityManager, and onDestroy stops all rescheduling.
 */
package com.valvobex.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexLocation;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexTopic;
import com.valvobex.banners.app.ValvobexBannerObserver;
import com.valvobex.controller.ValvobexChatroomController;
import com.valvobex.controller.ValvobexController;
import com.valvobex.controller.ValvobexFeedController;
import com.valvobex.controller.ValvobexFriendsController;
import com.valvobex.controller.ValvobexHelper;
import com.valvobex.controller.ValvobexInboxController;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.utils.ValvobexLocationUtils;
import com.valvobex.utils.ValvobexLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class ValvobexService extends Service {

	/**
	 * Delay in milliseconds before retrying the banner task while application data is not
	 * available.
	 */
	private static final int BANNER_ERROR_TIMEOUT = 7000;
	/**
	 * Minimum gap in milliseconds (five minutes) between location lookups sent with updates.
	 */
	private static final int LOCATION_UPDATE_INTERVAL = 300000;
	/**
	 * Retry delay while the controller is uninitialized or no user ID is set.
	 */
	private static final int UPDATE_ERROR_TIMEOUT = 3000;
	/**
	 * Delay before the next update after a reply or an error.
	 */
	private static final int UPDATE_TIMEOUT = 10000;

	/**
	 * Bound to the looper of the thread that creates the service, so both tasks and the posted
	 * initInstances run there.
	 */
	private Handler handler = new Handler();
	/**
	 * Each observer list is guarded by synchronizing on the list itself, both in the binder and
	 * during iteration.
	 */
	List messagesObservers = new ArrayList(); 
	List bannerObservers = new ArrayList();
	List feedMessagesObservers = new ArrayList();
	/**
	 * Kept as a single object so removeCallbacks in updateLater can cancel any earlier scheduling
	 * of it.
	 */
	private Runnable updateTask = new Runnable() {
		@Override
		public void run() {
			doUpdate();
		}
	};
	private Runnable bannerTask = new Runnable() {
		@Override
		public void run() {
			doShowBanner();
		}
	};
	/**
	 * True from sending a request until its listener calls updateLater. While it is set, doUpdate
	 * and updateNow do nothing, so requests never overlap.
	 */
	private boolean updatePending = false;
	boolean destroyed = false;
	private IntentFilter networkStateChangedFilter;
	private BroadcastReceiver networkStateIntentReceiver;
	/**
	 * The first banner run only arms the schedule; banners are shown from the second run on.
	 */
	private boolean bannerFirstTime = true;
	private Date lastLocationTime = null;

	/**
	 * showInterval is in seconds. With 30, the run at startup only clears bannerFirstTime, then
	 * banners show at 30 s, 60 s and so on. If banners are disabled or the interval is 0, no
	 * further run is scheduled.
	 */
	final void doShowBanner() {		
		if (ValvobexController.isGotApplicationData()) {
			if (ValvobexPreferences.instance.applicationData.bannerEnabled &&
					ValvobexPreferences.instance.applicationData.bannerData.showInterval != 0) { // We need banner of showInterval != 0
				// Show the banner (except the first time) and schedule the next show event
				if (!bannerFirstTime)
					showBanner();
				else
					bannerFirstTime = false;

				showBannerLater((int)(ValvobexPreferences.instance.applicationData.bannerData.showInterval* 1000));
			}
		} else if (!destroyed)
			// Something went wrong so we will never get the banner, let's retry in some seconds...
			showBannerLater(BANNER_ERROR_TIMEOUT);		
	}

	/**
	 * Runs from updateTask on the handler thread, so the posted initInstances executes after this
	 * call returns.
	 */
	final void doUpdate() {
		if (!updatePending) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					ValvobexHelper.initInstances();
				}
			});

			// Needs an initialized controller and a non-empty user ID; otherwise it retries in
			// three seconds.
			if (ValvobexController.instance.initialized && ValvobexPreferences.instance.userInfo.userId != null && !ValvobexPreferences.instance.userInfo.userId.equals("")) {
				ValvobexLocation loc = null;
				// Location is looked up at most every five minutes. A call 200 s after the last
				// lookup leaves loc null, and null coordinates are sent.
				if (lastLocationTime == null || (System.currentTimeMillis() - lastLocationTime.getTime() > LOCATION_UPDATE_INTERVAL)) {
					lastLocationTime = new Date();
					loc = ValvobexLocationUtils.getCurrentLocation(this);
				}

				Double longitude = null;
				Double latitude = null;
				if (loc != null) {
					longitude = loc.longitude;
					latitude = loc.latitude;
				}

				// Set before the request so an updateNow arriving meanwhile does not schedule a
				// second one.
				updatePending = true;				
				ValvobexProtocolWrapper protocol = new ValvobexProtocolWrapper(new ValvobexEventListener() {

					@Override
					public void gotUpdate(List messages, int messagesChangeNum,
							List feedMessageList, int feedChangeNum,
							List feedMessageUpdates, int feedMsgUpdatesChangeNum,
							List topics, int topicsChangeNumber, ValvobexTopic currentTopic,
							int currentTopicChangeNumber, Integer numFollowers, Integer coins,
							Float score) {

						// Store global change numbers
						if (messagesChangeNum != -1) {
							// A change number of -1 leaves the stored value as is. Only this one
							// is followed by a write(); the other change numbers are only set in
							// memory here.
							ValvobexPreferences.instance.userInfo.messagesChangeNumber = messagesChangeNum;
							ValvobexPreferences.instance.write();
						}
						if (feedChangeNum != -1)
							ValvobexPreferences.instance.userInfo.feedChangeNumber = feedChangeNum;
						if (feedMsgUpdatesChangeNum != -1)
							ValvobexPreferences.instance.userInfo.likesChangeNumber = feedMsgUpdatesChangeNum;
						if (topicsChangeNumber != -1)
							ValvobexPreferences.instance.userInfo.topicsChangeNumber = topicsChangeNumber;

						if (messages != null)
							ValvobexInboxController.instance.onNewMessages(messages);

						// Notify observers of new Feed and Likes Messages
						if (feedMessageList != null || feedMessageUpdates != null)
							ValvobexFeedController.instance.onNewMessages(feedMessageList, feedMessageUpdates);

						// Other updates
						if (topics != null)
							ValvobexChatroomController.instance.onNewTopics(topics);

						if (currentTopic != null)
							ValvobexChatroomController.instance.onTopicUpdate(currentTopic, currentTopicChangeNumber);

						// Set Followers Data
						if (numFollowers != null && ValvobexPreferences.instance.user.numFollowers != numFollowers.intValue()) {
							ValvobexPreferences.instance.user.numFollowers = numFollowers.intValue();
							ValvobexPreferences.instance.write();
							ValvobexFriendsController.notifyFollowersObservers();
						}

						// Set Score Data
						if (coins != null && ValvobexPreferences.instance.user.coins != coins.intValue()) {
							ValvobexPreferences.instance.user.coins = coins.intValue();
							ValvobexPreferences.instance.write();
							ValvobexController.notifyUserScoreCoinsObservers();
						}

						if (score != null && ValvobexPreferences.instance.user.score != score.floatValue()) {
							ValvobexPreferences.instance.user.score = score.floatValue();
							ValvobexPreferences.instance.write();
							ValvobexController.notifyUserScoreCoinsObservers();
						}

						// Called after all updates above are dispatched.
						ValvobexInboxController.instance.onUpdateDone();
						
						// A destroyed service stops polling; otherwise the next round runs in ten
						// seconds.
						if (!destroyed)
							updateLater(UPDATE_TIMEOUT);
					}

					@Override
					public void onError(String msg) {
						if (!destroyed)
							updateLater(UPDATE_TIMEOUT);
					}
				});
				// Sends the stored change numbers, the current topic ID and its change number, and
				// the coordinates, which are null when no location was taken this round.
				protocol.update(ValvobexPreferences.instance.userInfo.messagesChangeNumber, ValvobexPreferences.instance.userInfo.feedChangeNumber,
						ValvobexPreferences.instance.userInfo.likesChangeNumber,
						ValvobexPreferences.instance.userInfo.topicsChangeNumber, ValvobexChatroomController.instance.getTopicId(),
						ValvobexChatroomController.instance.getTopicChangeNumber(), longitude, latitude);}
			// User not initialized yet
			else if (!destroyed)
				updateLater(UPDATE_ERROR_TIMEOUT);		
		}
	}	

	/*
	 * Listen to connectivity changes and store that status so that controllers can read.
	 */
	private void initConnectivity() 
	{
		networkStateChangedFilter = new IntentFilter();
		networkStateChangedFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);        
		networkStateIntentReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {				

				boolean connectivity = false;
				boolean hasIntent = intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION);
				try {
					if (hasIntent) {
						ConnectivityManager connMgr = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
						NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();
						// No active network counts as offline.
						connectivity = activeInfo == null ? false : activeInfo.isAvailable();

						ValvobexConnectivityManager.instance.handleConnectivityChange(connectivity);
					}
				} catch (SecurityException e) {
					ValvobexLogger.e("The AndroidManifest.xml does not have the android.permission.ACCESS_NETWORK_STATE. See the How-To section under Resources in http://dev.sdkvendor.example");
				}
			}
		};

		registerReceiver(networkStateIntentReceiver, networkStateChangedFilter);
	}	

	/*
	 * Notifies the banner observers to show the banner
	 */
	private void showBanner() {
		// Locking the list keeps binder register and unregister calls from changing it during
		// iteration.
		synchronized(bannerObservers) {
			Iterator i = bannerObservers.iterator();
			while (i.hasNext()) {
				ValvobexBannerObserver obs = (ValvobexBannerObserver)i.next();
				obs.onBanner();
			}
		}
	}

	private void showBannerLater(int timeout) {        
		// Removing first keeps at most one pending bannerTask, so a reschedule replaces the
		// earlier one.
		handler.removeCallbacks(bannerTask, null);
		handler.postDelayed(bannerTask, timeout);        
	}

	/**
	 * Polls at once and arms the banner schedule with a delay of 0.
	 */
	private void startTasks() {
		updateNow();
		showBannerLater(0);
	}

	final void updateLater(int timeout) {
		// Clearing the flag ends the current round. Removing and re-posting keeps exactly one
		// pending updateTask.
		updatePending = false;

		/* Remove the current task */
		handler.removeCallbacks(updateTask, null);

		// Enqueue again
		handler.postDelayed(updateTask, timeout);		
	}	

	@Override
	public IBinder onBind(Intent arg0) {
		// Each bind gets a new binder wrapping this service.
		return new ValvobexBinder(this);
	}

	@Override
	public void onCreate() {

		// The controller is initialized before application data is requested and before the tasks
		// start polling.
		ValvobexController.init(this, false, null);

		/*
		 * Get application data and validation. 
		 */		
		ValvobexController.instance.getAppData();

		startTasks();
		initConnectivity();
	}

	@Override
	public void onDestroy() {
		// destroyed is set so replies still in flight do not reschedule tasks after the callbacks
		// are removed.
		unregisterReceiver(networkStateIntentReceiver);
		handler.removeCallbacks(updateTask);
		handler.removeCallbacks(bannerTask);
		destroyed = true;
	}

	@Override
	public boolean onUnbind(Intent intent) 
	{
		// Returning false means onRebind is never requested for later binds.
		return false;
	}

	/*
	 * Return if the user has any opened chat with userId
	 */
	public boolean queryIsInChatWithUser(String appId,String userId) {
		// Returns true at the first observer reporting that chat and false for an empty list.
		synchronized (messagesObservers) {
			Iterator it = messagesObservers.iterator();
			while (it.hasNext()) {
				ValvobexMessagesObserver o = (ValvobexMessagesObserver)it.next();
				if (o.isInChatWithUser(appId, userId))
					return true;
			}
			return false;
		}
	}

	/**
	 * No effect while a request is in flight. Otherwise a pending delayed poll is pulled forward;
	 * 4 s into a 10 s wait, it runs now instead.
	 */
	public void updateNow() {
		if (!updatePending)
			updateLater(0);
	}

	// Defines the interface between activites and this service
	public final static class ValvobexBinder extends Binder {
		ValvobexService instance;

		ValvobexBinder(ValvobexService instance) {
			this.instance = instance;
		}			

		/**
		 * Only binders from this process are ValvobexBinder instances; anything else yields null.
		 */
		public static ValvobexBinder asValvobexBinder(IBinder ibinder) {
			if (ibinder instanceof ValvobexBinder)
				return (ValvobexBinder)ibinder;
			return null;
		}

		public boolean queryIsInChatWithUser(String appId, String userId) {
			return instance.queryIsInChatWithUser(appId, userId);
		}

		/**
		 * Register methods lock the same list that iteration locks. add allows duplicates, and the
		 * unregister methods remove only the first matching entry.
		 */
		public void registerBannerObserver(ValvobexBannerObserver obs) {
			synchronized (instance.bannerObservers) {
				instance.bannerObservers.add(obs);
			}
		}

		public void registerFeedMessageObserver(ValvobexFeedMessagesObserver obs) {
			synchronized (instance.feedMessagesObservers) {
				instance.feedMessagesObservers.add(obs);
			}
		}

		public void registerMessageObserver(ValvobexMessagesObserver obs) {			
			synchronized (instance.messagesObservers) {
				instance.messagesObservers.add(obs);
			}
		}

		public void unregisterBannerObserver(ValvobexBannerObserver obs) {
			synchronized (instance.bannerObservers) {
				instance.bannerObservers.remove(obs);
			}
		}

		public void unregisterFeedMessageObserver(ValvobexFeedMessagesObserver obs) {
			synchronized (instance.feedMessagesObservers) {
				instance.feedMessagesObservers.remove(obs);
			}
		}

		public void unregisterMessageObserver(ValvobexMessagesObserver obs) {
			synchronized (instance.messagesObservers) {
				instance.messagesObservers.remove(obs);
			}
		}		

		public void updateNow() {			
			instance.updateNow();
		}
	}	
}
