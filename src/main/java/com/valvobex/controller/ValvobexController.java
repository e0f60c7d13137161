/*
 * Runs a single shared instance that loads app settings, brings up the app data and the user
 * account from the server, and tells registered observers and event handlers what happened. init
 * reads properties and cached preferences, then issues an app-data request and a user request.
 * Each request retries every three seconds on failure and calls callInitCompletionHandler on
 * success, which marks the instance synced once both flags are set. Push registration waits for a
 * user id and is attempted from both success paths. Observer lists, the event-handler stack and
 * the preference store are shared by the static helpers through instance.
 */
package com.valvobex.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.provider.Settings;

import com.google.android.gcm.GCMRegistrar;
import com.valvobex.Valvobex;
import com.valvobex.Valvobex.ValvobexFeature;
import com.valvobex.Valvobex.ValvobexIcon;
import com.valvobex.ValvobexEventHandler;
import com.valvobex.api.ValvobexApplicationData;
import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexUser;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexProperties;
import com.valvobex.general.ValvobexResources;
import com.valvobex.panel.ValvobexWelcomePopup;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexLocationUtils;
import com.valvobex.utils.ValvobexLogger;
import com.valvobex.utils.ValvobexSignUpUtils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ValvobexController {
	/**
	 * Measured in seconds; getAppData compares it against elapsed milliseconds divided by 1000.
	 */
	private static final int ONE_HOUR = 3600;
	public boolean debugMode;
	/**
	 * Created eagerly; every static method reads and writes state through this one object.
	 */
	public static ValvobexController instance = new ValvobexController();
	public Context context;
	public boolean isSyncedWithServer;
	public ValvobexWelcomePopup welcomePopup;
	/**
	 * A no-argument Handler binds to the Looper of the thread that first loads this class, so the
	 * delayed retries and popup timers run on that thread.
	 */
	Handler handler = new Handler();
	/**
	 * Set by the app-data and user callbacks; callInitCompletionHandler treats the controller as
	 * synced only when both are true.
	 */
	protected boolean gotApplicationData = false;
	protected boolean gotUserData = false;
	String androidIdHash;
	public boolean initialized = false;
	List controllerObservers = new ArrayList();
	private List welcomeObservers = new ArrayList();
	private List loginObservers = new ArrayList();
	public ValvobexEventHandler initCompletionHandler = null;
	public ValvobexEventHandler internalInitCompletionHandler = null;
	private boolean pushInitialized;
	private List eventHandlers = new ArrayList();
	/**
	 * Post item ids that arrived while no event handler was registered; addEventHandler replays
	 * and then clears them.
	 */
	private List pendingActionIds = new ArrayList();
	public Valvobex.ValvobexIcon icon = ValvobexIcon.THREE_DOTS_IN_CIRCLE;
	/**
	 * Only ever incremented; each retry passes the count and the last error to createUser.
	 */
	protected int createUserRetries = 0;
	protected String lastCreateUserError;
	
	/**
	 * Until a full sync has ever been recorded, both completion handlers fire once both flags are
	 * true and are then cleared so they cannot fire twice. The flag is then persisted, so on later
	 * launches init calls the handler itself from cached data. From then on this method only sets
	 * isSyncedWithServer.
	 */
	final void callInitCompletionHandler() {
		if(!ValvobexPreferences.instance.everGotValvobexData) {
			if(initCompletionHandler != null && gotUserData && gotApplicationData) {
				initCompletionHandler.onInitCompleted();
				initCompletionHandler = null;
			}
			if(internalInitCompletionHandler != null && gotUserData && gotApplicationData) {
				internalInitCompletionHandler.onInitCompleted();
				internalInitCompletionHandler = null;
			}
			if(gotUserData && gotApplicationData) {
				ValvobexPreferences.instance.everGotValvobexData = true;
				ValvobexPreferences.instance.write();
			}
		}
		if(gotUserData && gotApplicationData) {
			this.isSyncedWithServer = true;
		}
	}

	public static void closePanel(Activity activity) {
		notifyPanelObservers();
		activity.setResult(Activity.RESULT_OK); 
		activity.finish();
	}
	
	public static boolean getDebugMode() {
		return instance.debugMode;
	}
	
	public static void init(Context context, boolean forceReinit, ValvobexEventHandler handler) {
		// The context is replaced on every call, even when the rest of initialization is skipped.
		instance.context = context;
		if (instance.initialized==false || forceReinit) {
			ValvobexLogger.i("Valvobex version: " + "2.3.5");
	        ValvobexProperties.instance.read(context);
	        // An app id already held in preferences wins over the properties file; the file is
	        // consulted only when none is held.
	        if(ValvobexPreferences.appId == null || ValvobexPreferences.appId.equals("")) {
		        String valvobexAppId = (String) ValvobexProperties.instance.properties.get("valvobex.app.id");
		        if(valvobexAppId == null) {
		        	ValvobexLogger.e("valvobex.app.id not set in assets/valvobex.properties file");
		        	// Returning here leaves initialized false, so a later init call runs the whole
		        	// sequence again.
		        	return;
		        } else {
		        	ValvobexPreferences.appId = valvobexAppId;
		        }
	        }
	        
	        ValvobexResources.instance.initResourceIds(context);
	        ValvobexPreferences.packageName = context.getPackageName();
	        ValvobexPreferences.instance.hasLocationPermissions = ValvobexLocationUtils.hasLocationPermissions(context);
	        instance.initData(handler);
	        instance.initAndroidIdHash(context);
	        instance.initialized = true;
	        // Once data has been fetched in an earlier run, the caller is told at once instead of
	        // waiting for the new requests.
	        if(instance.initCompletionHandler != null && ValvobexPreferences.instance.everGotValvobexData) {
				instance.initCompletionHandler.onInitCompleted();
				instance.initCompletionHandler = null;
			}
		}
	}
	
    final void initAppData() {
    	if (ValvobexPreferences.appId.equals("")) {
			ValvobexLogger.e("valvobex.app.id is empty, don't forget to set it to your own App ID on the valvobex.properties file. You can get one at http://dev.example");
    	} else {
			// Both outcomes are handled in this listener: errors retry after three seconds, and
			// success updates preferences and observers.
			new ValvobexProtocolWrapper(new ValvobexEventListener() {
				public void onError(String error) {
					retryInitData();
				}
				
				public void gotApplicationData(ValvobexApplicationData retrievedApplicationData) {
					// Marked received even when the server returns null; the cached application
					// data is then kept and re-stamped.
					gotApplicationData = true;
					
					if (retrievedApplicationData != null) {
						ValvobexPreferences.instance.applicationData = retrievedApplicationData;
						notifyAppDataObservers();
						initPush();
					}
					
					// This timestamp drives the one-hour refresh check in getAppData. For example,
					// data stamped 90 minutes ago gives 5400 seconds and triggers a reload.
					ValvobexPreferences.instance.applicationData.lastUpdateTime = new Date();
					ValvobexPreferences.instance.write();
					
					if(ValvobexPreferences.instance.applicationData != null && ValvobexPreferences.instance.applicationData.appImage != null) {
						ValvobexDisplayUtils.preLoadImage(ValvobexPreferences.instance.applicationData.appImage, true);
					}
					callInitCompletionHandler();
				}
			}).getApplicationData();
    	}
	}
    
	private void initData(ValvobexEventHandler handler) {
    	// Cached preferences and the user's stored sets are loaded before any request, so
    	// observers see saved data while the server calls are pending.
    	ValvobexPreferences.instance.read(context);
    	ValvobexPreferences.instance.userInfo.readNewMessagesMap();
    	ValvobexPreferences.instance.userInfo.readLikedFeedsSet();
    	ValvobexPreferences.instance.userInfo.readLikedItemsSet();
    	ValvobexPreferences.instance.userInfo.readLikedTopicsSet();
    	ValvobexPreferences.instance.userInfo.readLikedTopicCommentsSet();
    	
    	// A null handler leaves any previously stored handler in place, so getAppData's reinit
    	// with null does not drop a waiting caller.
    	if(handler != null) {
    		this.initCompletionHandler = handler;
    	}
    	
    	initAppData();
    	
    	initUserData();
	}

    /**
     * The app-data and user callbacks both call this; the lock keeps the pushInitialized check and
     * its update together so registration runs once. It needs a user id and the push RECEIVE
     * permission. Without that permission the flag stays false and a later call tries again.
     */
    synchronized final void initPush() {
    	if(!pushInitialized && ValvobexPreferences.instance.userInfo.userId != null) {
    		if (context.checkCallingOrSelfPermission("com.google.android.c2dm.permission.RECEIVE")==PackageManager.PERMISSION_GRANTED)
    	    {
	    		String gcmId = GCMRegistrar.getRegistrationId(context);
	    		// GCM reports an unregistered device with an empty id; only then is a registration
	    		// requested, and only when the app data carries a sender id.
	    		if (gcmId.equals("")) {
	    			if(ValvobexPreferences.instance.applicationData.pushSenderId != null) {
	    				GCMRegistrar.register(context, ValvobexPreferences.instance.applicationData.pushSenderId);
	    			}
	    		} else {
	    			ValvobexLogger.d("GCM Id already exists: " + gcmId);
	    		}
	    		// Set even when no sender id was available, so a missing sender id is not retried
	    		// in this process.
	    		pushInitialized = true;
    	    }
    	}
    }    

	final void initUserData() {
        // With no stored user id, an account is created first; otherwise the user record is
        // fetched directly.
        if((ValvobexPreferences.instance.userInfo.userId == null) || (ValvobexPreferences.instance.userInfo.userId.equals(""))) {
        	new ValvobexProtocolWrapper(new ValvobexEventListener() {
				public void onError(String error) {
					// Creation retries every three seconds with no upper limit, each time
					// reporting how many attempts failed and why.
					createUserRetries++;
					lastCreateUserError = error;
					handler.postDelayed(new Runnable() {
						public void run() {
							initUserData();
						}
					}, 3000);
				}
            	
                public void onUserCreated(String userToken) {
                    // The server token serves as both user id and device id, and it is written out
                    // before observers run or the user is fetched.
                    ValvobexPreferences.instance.userInfo.userId = userToken;
                    ValvobexPreferences.instance.userInfo.deviceId = userToken;

                    ValvobexPreferences.instance.write();
                    for(ValvobexControllerObserver observer : (List<ValvobexControllerObserver>)controllerObservers) {
            			observer.userCreated();
            		}
                    
                    getUserData(false,false);
                }
			}).createUser(createUserRetries, lastCreateUserError);
        }
        else{
            getUserData(false,false);
        }   	
	}
    
    public static boolean isGotApplicationData() {
		return instance.gotApplicationData;
	}
    
    /**
     * Observers are called in registration order, on whatever thread delivers the callback.
     */
    static void notifyAppDataObservers() {
		for(ValvobexControllerObserver observer : (List<ValvobexControllerObserver>)instance.controllerObservers) {
			observer.gotApplicationData();
		}
	}
	
	public static void notifyPanelObservers() { 
		for(ValvobexControllerObserver observer : (List<ValvobexControllerObserver>)instance.controllerObservers) {
			observer.closeButtonClicked();
		}
	}
	
	public static void notifyResetStartedObservers() { 
		for(ValvobexLoginObserver observer : (List<ValvobexLoginObserver>)instance.loginObservers) {
			observer.onResetStarted();
		}
	}

    public static void notifyUserObservers(boolean isLogin) {
		for(ValvobexControllerObserver observer : (List<ValvobexControllerObserver>)instance.controllerObservers) {
			observer.gotUserData(isLogin);
		}
	}

    public static void notifyUserScoreCoinsObservers() {
		for(ValvobexControllerObserver observer : (List<ValvobexControllerObserver>)instance.controllerObservers) {
			observer.userScoreCoinsUpdated();
		}
	}
    
    public static void notifyWelcomeObservers() {
		for(ValvobexWelcomeObserver observer : (List<ValvobexWelcomeObserver>)instance.welcomeObservers) {
			observer.onWelcome();
		}
	}

    /**
     * Forces an app-data request regardless of how recent the cached data is.
     */
    public static void refreshAppData() {
    	instance.initAppData();
    }
    
    public static void registerLoginObserver(ValvobexLoginObserver observer) {
		instance.loginObservers.add(observer);
	}
    
    public static void registerObserver(ValvobexControllerObserver observer) {
		instance.controllerObservers.add(observer);
	}
    
	public static void registerWelcomeObserver(ValvobexWelcomeObserver observer) {
		instance.welcomeObservers.add(observer);		
	}    

    /**
     * Retries continue every three seconds until the app-data request succeeds; there is no cap.
     */
    final void retryInitData() {
    	handler.postDelayed(new Runnable() {
			public void run() {
				initAppData();
			}
		}, 3000);		
	}
    
    public static void sendBadgeBroadcast(ValvobexFeature feature) {
    	Intent intent = new Intent();
    	intent.setAction("com.valvobex.BadgeBroadcast");
    	intent.putExtra("feature", feature);
    	// Depends on init having set the context beforehand.
    	instance.context.sendBroadcast(intent);
    }

    
	public static void setDebugMode(boolean debugMode) {
		instance.debugMode = debugMode;
	}

	public static void unregisterObserver(ValvobexControllerObserver observer) {
		instance.controllerObservers.remove(observer);
	}
	
	public static void unregisterWelcomeObserver(ValvobexWelcomeObserver observer) {
		instance.welcomeObservers.remove(observer);		
	}

	/**
	 * Handlers form a stack: events go to the most recently added one. A newly added handler first
	 * receives every queued post id in arrival order, and the queue is then emptied.
	 */
	public void addEventHandler(ValvobexEventHandler eventHandler) {
		if(eventHandler != null) {
			this.eventHandlers.add(eventHandler);
			for(String actionId : (List<String>)pendingActionIds) {
				eventHandler.onPostItemClicked(actionId);
			}
			pendingActionIds.clear();
		}
	}
	
	public void addFeed() {
		// Changes only the cached count; observers are told through gotUserData with isLogin
		// false.
		ValvobexPreferences.instance.user.numFeeds++;
		ValvobexController.notifyUserObservers(false);
	}

	/**
	 * A one-time step guarded by a persisted flag. Anonymous users just mark it done. Others go to
	 * the server, and the reply either resets the user to a new token or stores a new device id.
	 */
	protected void checkSignUpBackComp() {
		if(!ValvobexPreferences.instance.performed2_2Migration) {
			if(ValvobexPreferences.instance.user.isAnonymous()) {
				ValvobexPreferences.instance.performed2_2Migration = true;
				ValvobexPreferences.instance.write();
			} else {
				new ValvobexProtocolWrapper(new ValvobexEventListener() {
		        	public void onUserCreated(String userToken) {
		        		ValvobexPreferences.instance.performed2_2Migration = true;
		    			ValvobexSignUpUtils.resetUser(userToken, false, 1);
		        	}
		        	
		        	public void onDeviceCreated(String deviceId) {
		        		ValvobexPreferences.instance.userInfo.deviceId = deviceId;
		        		ValvobexPreferences.instance.performed2_2Migration = true;
		        		ValvobexPreferences.instance.write();
		        	}
				}).signUpBackComp();
			}
		}
	}

	protected void displayWelcomePopup(final Activity activity) {
		// Requires welcomePopupMode of at least 1, and the popup is shown only if it has not been
		// displayed before and Valvobex has never been displayed.
		if(ValvobexPreferences.instance.applicationData.welcomePopupMode >= 1 && !ValvobexPreferences.instance.welcomeDisplayed) {
			if(!ValvobexPreferences.instance.everDisplayedValvobex) {
				welcomePopup = new ValvobexWelcomePopup(activity);
				notifyWelcomeObservers();
			}
		}
	}

	/**
	 * Unlike post events, menu events are dropped when no handler is registered.
	 */
	public void fireMenuEvent(String itemId) {
		if(this.eventHandlers.size() != 0) {
			((ValvobexEventHandler)this.eventHandlers.get(this.eventHandlers.size() - 1)).onMenuItemClicked(itemId);
		}
	}
	
	public void firePostEvent(String itemId) {
		// Like menu events, post events go to the most recently added handler; they are queued
		// only while no handler is registered.
		if(this.eventHandlers.size() != 0) {
			((ValvobexEventHandler)this.eventHandlers.get(this.eventHandlers.size() - 1)).onPostItemClicked(itemId);
		} else {
			pendingActionIds.add(itemId);
		}
	}

	public String getAndroidIdHash() {
		return androidIdHash;
	}
	
	/**
	 * Reloads app data only when the cached copy is more than an hour old. For example, an update
	 * 30 minutes ago gives 1800 seconds and nothing happens. With no cache or timestamp it reruns
	 * the whole of init, forcing a reinit.
	 */
	public void getAppData() {
		if(ValvobexPreferences.instance.applicationData != null && ValvobexPreferences.instance.applicationData.lastUpdateTime != null) {
			if((System.currentTimeMillis() - ValvobexPreferences.instance.applicationData.lastUpdateTime.getTime())/1000 > ValvobexController.ONE_HOUR) {
				initAppData();
			}
		} else {
			init(context, true, null);
		}
	}
    
    /**
     * The persist flag controls whether the fetched user is written to storage, and isConnect is
     * passed to observers as isLogin. Errors retry after three seconds with the same arguments.
     */
    public void getUserData(final boolean persist, final boolean isConnect) {
    	ValvobexLogger.i("Your Valvobex user token is: " + ValvobexPreferences.instance.userInfo.userId);
		new ValvobexProtocolWrapper(new ValvobexEventListener() {
        	public void gotUser(ValvobexUser user, Date serverTime) {
        		gotUserData = true;
            	// The user must be stored before checkSignUpBackComp, which reads its anonymous
            	// state from preferences.
            	ValvobexPreferences.instance.user = user;
            	if(persist) {
            		ValvobexPreferences.instance.write();
            	}
            	if(serverTime != null) {
	        		long serverTimeMillis = serverTime.getTime();
	        		long currentTimeMillis = System.currentTimeMillis();
	        		// Local minus server time, so a positive value means the device clock runs
	        		// ahead. For example, local 10,000 ms and server 7,000 ms store 3,000.
	        		ValvobexPreferences.instance.timeDiff = currentTimeMillis - serverTimeMillis; 
            	}
            	checkSignUpBackComp();
                notifyUserObservers(isConnect);
                initPush();
                callInitCompletionHandler();
        	}
        	
        	public void onError(String error) {
        		handler.postDelayed(new Runnable() {
        			public void run() {
        				getUserData(persist, isConnect);
        			}
        		}, 3000);
        	}
		}).getUserData();
	}

	public void hideWelcomePopup() {
		if(welcomePopup != null) {
			welcomePopup.hidePopup();
		}
	}

	public void initAndroidIdHash(final Context context) {
		// The hash is computed only once per instance; until the background thread finishes,
		// getAndroidIdHash returns null.
		if(androidIdHash == null) {
			// computes the SHA-1 of the ANDROID_ID as a lowercase hex string in the background
			Thread hashGen = new Thread(new Runnable() {
				public void run() {			    
					    char[] hexArray = "0123456789abcdef".toCharArray();
	
					    // Trimming and lowercasing first make the same id always hash to the same
					    // value.
					    String uniqueDeviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID).trim().toLowerCase();
					    MessageDigest sha1 = null;
						try {
							sha1 = MessageDigest.getInstance("SHA-1");
						    sha1.update(uniqueDeviceId.getBytes("UTF-8"));
						} catch (NoSuchAlgorithmException e) {
							e.printStackTrace();
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
						if(sha1 != null) {
						    byte[] sha1Bytes = sha1.digest();
						    char[] sha1HexArray = new char[sha1Bytes.length * 2]; 
						    for ( int j = 0;j<sha1Bytes.length;j++ ) { 
						    	// The mask is needed because Java bytes are signed. For byte 0xA7,
						    	// & 0xF0 gives 0xA0, >>> 4 gives 10 and so 'a', and & 0x0F gives
						    	// '7', producing "a7". The 20 digest bytes become 40 hex
						    	// characters.
						    	sha1HexArray[j * 2] = hexArray[(sha1Bytes[j] & 0xF0) >>> 4]; 
						    	sha1HexArray[j * 2 + 1] = hexArray[sha1Bytes[j] & 0x0F]; 
						    } 
						    instance.androidIdHash = new String(sha1HexArray);
						}
				}		
			});
			hashGen.start();
		}
	}

	public void initWelcomePopup(final Activity activity) {
		// Until app data has arrived, this polls every two seconds, because the delay and popup
		// mode come from that data.
		if(gotApplicationData) {
			double delaySeconds = ValvobexPreferences.instance.applicationData.welcomePopupDelay;
			// A delay of zero falls back to three seconds. The cast truncates, so 1.2345 seconds
			// becomes 1234 ms.
			if(delaySeconds == 0) {
				delaySeconds = 3.0;
			}
			handler.postDelayed(new Runnable() {
				public void run() {
					displayWelcomePopup(activity);
				}
			}, (int)(delaySeconds * 1000));
		} else {
			handler.postDelayed(new Runnable() {
				public void run() {
					initWelcomePopup(activity);
				}
			}, 2000);
		}
	}

	public void removeEventHandler(ValvobexEventHandler eventHandler) {
		// After removal, events go back to the handler added before it, if any.
		this.eventHandlers.remove(eventHandler);
	}

	public void setIcon(ValvobexIcon newIcon) {
		this.icon = newIcon;
	}
}
