/*
 * Keeps the SDK's user profile, per-user connection data, app configuration, cached store products
 * and one-time flags in memory, and mirrors them to a private SharedPreferences file named
 * "PrefFile" through a single shared instance. read(Context) must run first. It opens the file,
 * keeps the handle, builds fresh user, userInfo and applicationData objects, and runs the one-time
 * key migrations, each of which commits at once. write() later copies the fields back with one
 * editor and one commit. It dereferences the handle and those objects, so calling it before read()
 * throws a NullPointerException. The static connection checks compare each social agent's
 * authenticate() result with the ids cached in instance.user. Lists and maps are stored as JSON
 * array strings that read() parses back.
 */
package com.valvobex.general;

import android.content.Context;
import android.content.SharedPreferences;

import com.valvobex.Valvobex;
import com.valvobex.api.ValvobexApplicationData;
import com.valvobex.api.ValvobexUser;
import com.valvobex.facebook.ValvobexFacebookAgent;
import com.valvobex.twitter.ValvobexTwitterAgent;
import com.valvobex.utils.ValvobexLogger;
import com.valvobex.utils.iabhelper.ValvobexSkuDetails;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state lives in public instance fields that other code changes directly. Those changes reach
 * disk only when write() is called, and the next read() replaces user, userInfo and
 * applicationData with newly loaded objects.
 */
public class ValvobexPreferences {
	
	/**
	 * Created when the class loads. The constructor does nothing, so every field keeps its
	 * declared default until read() runs, and user, userInfo, applicationData and
	 * sharedPreferences stay null until then.
	 */
	public static ValvobexPreferences instance = new ValvobexPreferences(); 
	/**
	 * Assigned by read(). write() and the migrations in read() open editors on this handle.
	 */
	public SharedPreferences sharedPreferences;
	
	// the package name of the app
    public static String packageName;
    // the app ID
    public static String appId = null;
	
	// was the welcome message displayed?
	public boolean welcomeDisplayed;
	
	/**
	 * Rebuilt by every read() call, so any unsaved changes on the previous object are lost.
	 */
	public ValvobexUserInfo userInfo;
	public ValvobexApplicationData applicationData;

	/**
	 * Filled by read() from the "products" key and written back by write(). Each entry keeps the
	 * raw JSON that ValvobexSkuDetails was built from.
	 */
	public List<ValvobexSkuDetails> productDetails = new ArrayList<ValvobexSkuDetails>();
	
	/**
	 * Replaced by a new ValvobexUser on each read(). isConnectedToEmail and the isUserConnectedTo
	 * checks dereference it, so they need read() to have run first.
	 */
	public ValvobexUser user;
	
	/**
	 * Neither read() nor write() touches this field, so it starts at 0 in each process.
	 */
	public long timeDiff = 0;
	
	/**
	 * Not persisted; it resets to false each time the process starts.
	 */
	public boolean hasLocationPermissions = false;
	
	// whether the user opts in to share his activities
	public boolean shareActivities = false;

	/**
	 * Each of these flags is stored under a key with the same name, and read() defaults it to
	 * false when the key is missing.
	 */
	public boolean everGotValvobexData = false;

	public boolean everLoggedIn = false;
	public boolean everDisplayedValvobex = false;
	public boolean dontShowRadarOverlay = false;
	
	/**
	 * Stored under the key "performed2_2Migration" and read back with a default of false.
	 */
	public boolean performed2_2Migration = false;
	
	/**
	 * Not stored in the preferences file, so it keeps this default unless other code changes it at
	 * runtime.
	 */
	public Valvobex.ValvobexBuiltForStore builtForStore = Valvobex.ValvobexBuiltForStore.GOOGLE;
	
	// private constructor (singleton pattern)
	private ValvobexPreferences() {
		
	}
	
	/**
	 * Dispatches on the exact, case-sensitive strings "facebook" and "twitter". Any other value
	 * returns false, and a null type throws because equals is called on it. The answer only
	 * reports whether the agent authenticates, not whether it matches the stored user.
	 */
	public static boolean isConnectedTo(String type) {
		if (type.equals("facebook")) {
			return isConnectedToFacebook();
		} else if (type.equals("twitter")){
			return isConnectedToTwitter();
		}
		
		return false;
	}
	
	/**
	 * True only for a non-null, non-empty email. An empty string counts as not connected.
	 */
	public static boolean isConnectedToEmail() {
		return instance.user.email != null && !instance.user.email.equals("");
	}
	
	/**
	 * Delegates to the Facebook agent's authenticate() and ignores the cached user entirely.
	 */
	public static boolean isConnectedToFacebook() {
		return ValvobexFacebookAgent.instance.authenticate();
	}
	
	public static boolean isConnectedToTwitter() {
		return ValvobexTwitterAgent.instance.authenticate();	
	}
	
	/**
	 * Uses the same dispatch as isConnectedTo, but each branch also requires the stored user id to
	 * match the agent's id.
	 */
	public static boolean isUserConnectedTo(String type) {
		if (type.equals("facebook")) {
			return isUserConnectedToFacebook();
		} else if (type.equals("twitter")){
			return isUserConnectedToTwitter();
		}
		
		return false;
	}
	
	/**
	 * The && chain short-circuits, so instance.user is read only after authenticate() returns
	 * true. For example, after read() with no "facebookId" key the id is 0, so the result is false
	 * even while authenticated. A null id stops the chain before the unboxing in != 0 can throw.
	 */
	public static boolean isUserConnectedToFacebook() {
		return isConnectedToFacebook() && instance.user.facebookId != null && instance.user.facebookId != 0 
				&& instance.user.facebookId.equals(ValvobexFacebookAgent.instance.getId()); 
	}
	
	/**
	 * Follows the same rule as the Facebook check: the Twitter agent must authenticate, and the
	 * stored twitterId must be non-null, non-zero and equal to the agent's getId().
	 */
	public static boolean isUserConnectedToTwitter() {
		return isConnectedToTwitter() && instance.user.twitterId != null && instance.user.twitterId != 0 
				&& instance.user.twitterId.equals(ValvobexTwitterAgent.instance.getId());
	}
	
	
    /**
     * Loads every key with a fixed default for missing values, then runs three one-time
     * migrations, each committing its own editor immediately: deviceId from userId, the legacy
     * Facebook token, and the legacy "enabledFeatures" string. Last it parses the JSON blobs for
     * features, product ids and products. Calling it again discards all in-memory changes that
     * were not written.
     */
    public void read(Context context) {
	    // get the preferences file
	    sharedPreferences = context.getSharedPreferences("PrefFile", Context.MODE_PRIVATE);
	    
	    // need first to read the data that allows us to open the facebook connection
	    ValvobexFacebookAgent.instance.openActiveSessionFromCache(context);
        
	    // These defaults are used when a key is missing. shareActivities defaults to true here,
	    // even though the field initializer is false, so a fresh install reports true after
	    // read().
	    welcomeDisplayed = sharedPreferences.getBoolean("welcomeDisplayed", false);
	    shareActivities = sharedPreferences.getBoolean("shareActivities", true);
	    everGotValvobexData = sharedPreferences.getBoolean("everGotValvobexData", false);
	    everLoggedIn = sharedPreferences.getBoolean("everLoggedIn", false);
	    everDisplayedValvobex = sharedPreferences.getBoolean("everDisplayedValvobex", false);
	    dontShowRadarOverlay = sharedPreferences.getBoolean("dontShowRadarOverlay", false);
	    
	    performed2_2Migration = sharedPreferences.getBoolean("performed2_2Migration", false);
	    
	    // read the user info
	    user = new ValvobexUser();
	    // userInfo is built from the context and then filled field by field from the file.
	    userInfo = new ValvobexUserInfo(context);
	    userInfo.userId = sharedPreferences.getString("userId", null);
	    userInfo.deviceId = sharedPreferences.getString("deviceId", null);
	    // Older files held only userId. That value is copied to deviceId and committed right away,
	    // so the next read finds deviceId and skips this step. When both are missing, deviceId
	    // stays null.
	    if (userInfo.deviceId == null && userInfo.userId != null) { // migration
	    	userInfo.deviceId = userInfo.userId;
	    	SharedPreferences.Editor ed = sharedPreferences.edit();
	        ed.putString("deviceId", userInfo.deviceId);
	        ed.commit();
	    }
	    userInfo.messagesChangeNumber = sharedPreferences.getInt("messagesChangeNumber", 0);
	    // getLong throws a ClassCastException when the stored value is an int, and the catch then
	    // reads it as an int and widens it. For example, a stored int 12345 becomes 12345L.
	    // write() always stores a long, so after the next write only the first path is taken.
	    try {
	    	// we need to be backwards compatible
	    	user.facebookId = sharedPreferences.getLong("facebookId", 0l);
	    } catch (Throwable t) {
	    	user.facebookId = (long) sharedPreferences.getInt("facebookId", 0);
	    }
	    user.twitterId = sharedPreferences.getLong("twitterId", 0l);
	    // The name fields default to "", while the other string fields here default to null.
	    user.firstName = sharedPreferences.getString("firstName", "");
	    user.lastName = sharedPreferences.getString("lastName", "");
	    user.photoUrl = sharedPreferences.getString("photoUrl", null);
	    
	    user.city = sharedPreferences.getString("city", null);
	    user.state = sharedPreferences.getString("state", null);
	    user.country = sharedPreferences.getString("country", null);
	    
	    user.gender = sharedPreferences.getString("gender", null);
	    
	    user.numFollowers = sharedPreferences.getInt("numFollowers", 0);
	    user.numFollowing = sharedPreferences.getInt("numFollowing", 0);
	    user.numFeeds = sharedPreferences.getInt("numFeeds", 0);
	    user.coins = sharedPreferences.getInt("coins", 0);
	    user.score = sharedPreferences.getFloat("score", 0); 
	    
	    // read the user connection data
	    userInfo.facebookFirstName = sharedPreferences.getString("facebookFirstName", null);	
	    userInfo.facebookLastName = sharedPreferences.getString("facebookLastName", null);	    	    
	    userInfo.facebookPhotoUrl = sharedPreferences.getString("facebookPhotoUrl", null);	    
	    userInfo.facebookGender = sharedPreferences.getString("facebookGender", null);
	    userInfo.facebookLocation = sharedPreferences.getString("facebookLocation", null);
	    userInfo.twitterDisplayName = sharedPreferences.getString("twitterDisplayName", null);	
	    userInfo.twitterPhotoUrl = sharedPreferences.getString("twitterPhotoUrl", null);	
	    userInfo.twitterLocation = sharedPreferences.getString("twitterLocation", null);
	    
	    // Only a non-empty legacy token triggers the migration below. The expiry is loaded
	    // alongside it so both can be cleared together.
	    userInfo.facebookAuthToken = sharedPreferences.getString("facebookAuthToken", null);
	    userInfo.facebookAuthExpires = sharedPreferences.getLong("facebookAuthExpires", 0);
	    
    	// The legacy token is handed to the Facebook agent's perform2to3Migration. Both keys are
    	// then cleared on disk, where putString with null removes the key, so later reads skip
    	// this branch.
    	if (userInfo.facebookAuthToken != null && !userInfo.facebookAuthToken.equals("")) {
    		// perform migration
    		ValvobexFacebookAgent.instance.perform2to3Migration(context, userInfo.facebookAuthToken);
    		
			SharedPreferences.Editor ed = sharedPreferences.edit();
			ed.putString("facebookAuthToken", null);
			ed.putLong("facebookAuthExpires", 0);
	    	ed.commit();
	    	
	    	// Clearing the in-memory copies too means the next write() stores null and 0 instead
	    	// of restoring the token.
	    	userInfo.facebookAuthToken = null;
	    	userInfo.facebookAuthExpires = 0;
    	}
	    
	    userInfo.twitterAuthToken = sharedPreferences.getString("twitterAuthToken", null);	    	    	    	    
	    userInfo.twitterAuthSecret = sharedPreferences.getString("twitterAuthSecret", null);
	    userInfo.emailDisplayName = sharedPreferences.getString("emailDisplayName", null);
	    userInfo.emailPhotoUrl = sharedPreferences.getString("emailPhotoUrl", null);
	    // read the user preferences
	    userInfo.displayNewMessage = sharedPreferences.getBoolean("displayNewMessage", false);
	    userInfo.playQuizOnMute = sharedPreferences.getBoolean("playQuizOnMute", false);
	    userInfo.lastSeenFeedChangeNumber = sharedPreferences.getInt("lastSeenFeedChangeNumber", 0);	
	    userInfo.lastSeenLikesChangeNumber = sharedPreferences.getInt("lastSeenLikesChangeNumber", 0);	    	    	    
	    userInfo.useNetwork = sharedPreferences.getInt("useNetwork", 0);
	    // read the user application data
	    applicationData = new ValvobexApplicationData();
	    applicationData.facebookInviteCaption = sharedPreferences.getString("facebookInviteCaption", null);
	    applicationData.theme = sharedPreferences.getString("theme", null);
	    applicationData.twitterInviteDescription = sharedPreferences.getString("twitterInviteDescription", null);
	    applicationData.facebookInviteDescription = sharedPreferences.getString("facebookInviteDescription", null);
	    applicationData.mailInviteSubject = sharedPreferences.getString("mailInviteSubject", null);
	    applicationData.mailInviteText = sharedPreferences.getString("mailInviteText", null);
	    applicationData.facebookInviteTitleLink = sharedPreferences.getString("facebookInviteTitleLink", null);
	    applicationData.facebookInviteTitle = sharedPreferences.getString("facebookInviteTitle", null);
	    applicationData.facebookAppId = sharedPreferences.getString("facebookAppId", null);
	    applicationData.appName = sharedPreferences.getString("appName", null);	    
	    applicationData.facebookInvitePicture = sharedPreferences.getString("facebookInvitePicture", null);
	    applicationData.twitterInviteLink = sharedPreferences.getString("twitterInviteLink", null);
	    applicationData.smsText = sharedPreferences.getString("smsText", null);
	    applicationData.rateUrl = sharedPreferences.getString("rateUrl", null);
	    applicationData.twitterAppAccount = sharedPreferences.getString("twitterAppAccount", null);
	    applicationData.pushSenderId = sharedPreferences.getString("pushSenderId", null);
	    
	    // These two default to -1 when missing, unlike the other integers here, which default to 0
	    // or a positive value.
	    applicationData.actionOnIncomingMessage = sharedPreferences.getInt("actionOnIncomingMessage", -1);
	    applicationData.welcomePopupMode = sharedPreferences.getInt("welcomePopupMode", -1);
	    applicationData.welcomePopupType = sharedPreferences.getInt("welcomePopupType", 0);
	    // Missing values fall back to these fixed defaults: panelColorType 2,
	    // autoHidePulleyDuration 7, and welcomePopupDuration and welcomePopupDelay 3.
	    applicationData.panelColorType = sharedPreferences.getInt("panelColorType", 2);
	    applicationData.showPanel = sharedPreferences.getBoolean("showPanel", true);
	    applicationData.showPulley = sharedPreferences.getBoolean("showPulley", true);
	    applicationData.autoHidePulley = sharedPreferences.getBoolean("autoHidePulley", true);
	    applicationData.autoHidePulleyDuration = sharedPreferences.getFloat("autoHidePulleyDuration", 7);
	    applicationData.welcomePopupDuration = sharedPreferences.getFloat("welcomePopupDuration", 3);
	    applicationData.welcomePopupDelay = sharedPreferences.getFloat("welcomePopupDelay", 3);
	    applicationData.changeNumber = sharedPreferences.getInt("changeNumber", 0);
	    applicationData.displayTestUsers = sharedPreferences.getBoolean("displayTestUsers", false);
	    applicationData.displayAge = sharedPreferences.getBoolean("displayAge", false);
	    applicationData.disableValvobex = sharedPreferences.getBoolean("disableValvobex", false);
	    
	    // The legacy "enabledFeatures" string is converted, changeNumber is set to 0 (overriding
	    // the value loaded above), and the key is removed with an immediate commit. If a
	    // "features" key also exists, the block below clears and replaces the converted list.
	    String enabledFeatures = sharedPreferences.getString("enabledFeatures", null);
	    if (enabledFeatures != null) {
		    applicationData.setBackCompEnabledFeaturesFromString(enabledFeatures);
		    applicationData.changeNumber = 0;
		    
			SharedPreferences.Editor ed = sharedPreferences.edit();
			ed.putString("enabledFeatures", null);
	    	ed.commit();
	    }
	    
	    // "features" holds the JSON array that write() produces. The list is cleared before
	    // parsing. On a JSONException the loop stops and the error is logged, so entries added
	    // before the bad element stay in the list.
	    String features = sharedPreferences.getString("features", null);
	    if (features != null) {
			try {
				applicationData.enabledFeatures.clear();
				JSONArray jsonNodes = new JSONArray(features);
				// parse the features
				for(int i = 0; i < jsonNodes.length(); i++) {
					ValvobexApplicationData.ValvobexFeature feature = ValvobexApplicationData.ValvobexFeature.parseOneFeature((JSONObject)jsonNodes.get(i));
					applicationData.enabledFeatures.add(feature);
				}	    					
			} catch (JSONException e) {
				ValvobexLogger.d("Error in JSON: " + features);
			}
	    }
	    
	    // Each element must be an object with "key" and "productId". A missing field throws, which
	    // ends parsing and keeps the entries already added. A duplicate key overwrites the earlier
	    // one: for example, [{"key":"a","productId":"x"},{"key":"a","productId":"y"}] leaves a
	    // mapped to y.
	    String productIds = sharedPreferences.getString("productIds", null);
	    if (productIds != null) {
			try {
				applicationData.productIds.clear();
				JSONArray jsonNodes = new JSONArray(productIds);
				// parse the product ids
				for(int i = 0; i < jsonNodes.length(); i++) {
					JSONObject objJson = (JSONObject)jsonNodes.get(i);
					String key = objJson.getString("key");
					String productId = objJson.getString("productId");
					
					// Entries with an empty key or product id are skipped instead of being stored.
					if (key != null && !key.equals("") && productId != null && !productId.equals("")) {
						applicationData.productIds.put(key, productId);
					}
				}	    					
			} catch (JSONException e) {
				ValvobexLogger.d("Error in JSON: " + productIds);
			}
	    }
	    
	    // Each element's "productJson" string is passed back into ValvobexSkuDetails, which
	    // reverses what write() stored. A JSONException stops the loop, keeps the details already
	    // added and logs the raw string.
	    String productsPrefs = sharedPreferences.getString("products", null);
	    if (productsPrefs != null) {
			try {
				productDetails.clear();
				JSONArray jsonNodes = new JSONArray(productsPrefs);
				// parse the products
				for(int i = 0; i < jsonNodes.length(); i++) {
					JSONObject objJson = (JSONObject)jsonNodes.get(i);
					ValvobexSkuDetails skuDetails = new ValvobexSkuDetails(objJson.getString("productJson"));
					productDetails.add(skuDetails);
				}	    					
			} catch (JSONException e) {
				ValvobexLogger.d("Error in JSON: " + productsPrefs);
			}
	    }
	    
	    applicationData.enableFacebook = sharedPreferences.getBoolean("enableFacebook", true);
	    applicationData.enableTwitter = sharedPreferences.getBoolean("enableTwitter", true);
	    applicationData.enableInviteFacebook = sharedPreferences.getBoolean("enableInviteFacebook", true);
	    applicationData.enableInviteTwitter = sharedPreferences.getBoolean("enableInviteTwitter", true);
	    applicationData.enableInviteEmail = sharedPreferences.getBoolean("enableInviteEmail", true);
	    applicationData.enableInviteSms = sharedPreferences.getBoolean("enableInviteSms", true);
	    applicationData.opensRight = sharedPreferences.getBoolean("opensRight", true);
	    applicationData.emailSignUpEnabled = sharedPreferences.getBoolean("emailSignUpEnabled", true);
	    applicationData.showPoweredBy = sharedPreferences.getBoolean("showPoweredBy", true);
	    // Only the exact text "KM" selects kilometres. "MILES", a missing key or any other text
	    // gives MILES.
	    String distanceUnitsStr = sharedPreferences.getString("distanceUnits", "MILES");
	    if (distanceUnitsStr.equals("KM")) {
	    	applicationData.distanceUnits = ValvobexApplicationData.DistanceUnits.KM;
	    }
		else {
			applicationData.distanceUnits = ValvobexApplicationData.DistanceUnits.MILES;
		}
	    // leadingColor defaults to -1 and maxMessagesPerUpdate defaults to 10 when missing.
	    applicationData.leadingColor = sharedPreferences.getLong("leadingColor", -1);
	    applicationData.maxMessagesPerUpdate = sharedPreferences.getInt("maxMessagesPerUpdate", 10);
	    applicationData.appImage = sharedPreferences.getString("appImage", null);
	    
		// A missing key gives Date(0), the epoch, so lastUpdateTime is never null after read().
		long lastAppDataUpdateTime = sharedPreferences.getLong("lastAppDataUpdateTime", 0);
		applicationData.lastUpdateTime = new Date(lastAppDataUpdateTime);
	    applicationData.autoPostJoined = sharedPreferences.getBoolean("autoPostJoined", true);
	    applicationData.autoPostFollow = sharedPreferences.getBoolean("autoPostFollow", true);
	    applicationData.enableRateUs = sharedPreferences.getBoolean("enableRateUs", true);
	    applicationData.enableShareFacebook = sharedPreferences.getBoolean("enableShareFacebook", true);
	    applicationData.enableShareTwitter = sharedPreferences.getBoolean("enableShareTwitter", true);
	    applicationData.appVendor = sharedPreferences.getInt("appVendor", 0);
	    applicationData.bannerVendor = sharedPreferences.getInt("bannerVendor", 0);
	    applicationData.kiipEnabled = sharedPreferences.getBoolean("kiipEnabled", false);
	    
	    // The Kiip flags are read only when Kiip is enabled. Otherwise kiipData is left as the new
	    // ValvobexApplicationData object sets it.
	    if (applicationData.kiipEnabled) {
	    	applicationData.kiipData = new ValvobexApplicationData.ValvobexKiipData();
	    	applicationData.kiipData.connect = sharedPreferences.getBoolean("kiipConnect", false);
	    	applicationData.kiipData.follow = sharedPreferences.getBoolean("kiipFollow", false);
	    	applicationData.kiipData.feedback = sharedPreferences.getBoolean("kiipFeedback", false);
	    	applicationData.kiipData.like = sharedPreferences.getBoolean("kiipLike", false);
	    	applicationData.kiipData.rate = sharedPreferences.getBoolean("kiipRate", false);
	    }
	    // As with Kiip, the banner settings are loaded only when the banner is enabled. Otherwise
	    // bannerData keeps whatever the new ValvobexApplicationData set. The defaults are show
	    // 1000, change 8, close 7, entry interval 3 and position 1.
	    applicationData.bannerEnabled = sharedPreferences.getBoolean("bannerEnabled", false);
	    
	    if (applicationData.bannerEnabled) {
	    	applicationData.bannerData = new ValvobexApplicationData.ValvobexBannerData();
	    	applicationData.bannerData.showInterval = sharedPreferences.getFloat("bannerShowInterval", 1000);
	    	applicationData.bannerData.changeInterval = sharedPreferences.getFloat("bannerChangeInterval", 8);
	    	applicationData.bannerData.closeInterval = sharedPreferences.getFloat("bannerCloseInterval", 7);
	    	applicationData.bannerData.entry = sharedPreferences.getBoolean("bannerEntry", false);
	    	applicationData.bannerData.entryInterval = sharedPreferences.getFloat("bannerEntryInterval", 3);
	    	applicationData.bannerData.position = sharedPreferences.getInt("bannerPosition", 1);
	    }
	    
	    applicationData.overrideStrings = sharedPreferences.getBoolean("overrideStrings", false);
	    applicationData.chatroomTopNewest = sharedPreferences.getBoolean("chatroomTopNewest", true);
	    applicationData.limitRadarZoom = sharedPreferences.getBoolean("limitRadarZoom", false);
	    applicationData.fixedTopicsOrder = sharedPreferences.getBoolean("fixedTopicsOrder", true);
	    
	    // Both reward flags default to true. The thresholds default to 40 for physical rewards and
	    // 25 for app rewards.
	    applicationData.physicalReward = sharedPreferences.getBoolean("physicalReward", true);
	    applicationData.physicalRewardThreshold = sharedPreferences.getInt("physicalRewardThreshold", 40);
	    applicationData.appReward = sharedPreferences.getBoolean("appReward", true);
	    applicationData.appRewardQuizThreshold = sharedPreferences.getInt("appRewardQuizThreshold", 25);
    }
    
    
    /**
     * Writes every field back under the same key read() uses, in one editor, so the values land in
     * a single commit at the end. timeDiff, hasLocationPermissions, builtForStore and the static
     * ids are not saved.
     */
    public void write() {
    	SharedPreferences.Editor ed = sharedPreferences.edit();
    	ed.putBoolean("welcomeDisplayed", welcomeDisplayed);
    	ed.putBoolean("shareActivities", shareActivities);
	    ed.putBoolean("everGotValvobexData", everGotValvobexData);
	    ed.putBoolean("everLoggedIn", everLoggedIn);
	    ed.putBoolean("everDisplayedValvobex", everDisplayedValvobex);
	    ed.putBoolean("dontShowRadarOverlay", dontShowRadarOverlay);
	    
	    ed.putBoolean("performed2_2Migration", performed2_2Migration);
	    
	    // write the user info
	    ed.putString("userId", userInfo.userId);
	    ed.putString("deviceId", userInfo.deviceId);
	    ed.putInt("messagesChangeNumber", userInfo.messagesChangeNumber);
	    // A null id is stored as 0, the same default read() uses, so after a reload both cases
	    // fail the isUserConnectedTo checks.
	    ed.putLong("facebookId", user.facebookId == null ? 0 : user.facebookId);
	    ed.putLong("twitterId", user.twitterId == null ? 0 : user.twitterId);
	    ed.putString("firstName", user.firstName);
	    ed.putString("lastName", user.lastName);
	    ed.putString("photoUrl", user.photoUrl);
	    
	    ed.putString("city", user.city);
	    ed.putString("state", user.state);
	    ed.putString("country", user.country);
	    
	    ed.putString("gender", user.gender);
	    
	    ed.putInt("numFollowing", user.numFollowing);
	    ed.putInt("numFollowers", user.numFollowers);
	    ed.putInt("numFeeds", user.numFeeds);
	    ed.putInt("coins", user.coins);
	    ed.putFloat("score", user.score);
	    
	    // write the user connection data
	    ed.putString("facebookFirstName", userInfo.facebookFirstName);	    
	    ed.putString("facebookLastName", userInfo.facebookLastName);	    
	    ed.putString("facebookPhotoUrl", userInfo.facebookPhotoUrl);	    	    	    
	    ed.putString("facebookGender", userInfo.facebookGender);
	    ed.putString("facebookLocation", userInfo.facebookLocation);
	    ed.putString("twitterDisplayName", userInfo.twitterDisplayName);
	    ed.putString("twitterPhotoUrl", userInfo.twitterPhotoUrl);
	    ed.putString("twitterLocation", userInfo.twitterLocation);
	    
	    // After read() has migrated the legacy token, this writes null, which removes the key and
	    // keeps the migration from running again.
	    ed.putString("facebookAuthToken", userInfo.facebookAuthToken);
	    ed.putLong("facebookAuthExpires", userInfo.facebookAuthExpires);	    
	    ed.putString("twitterAuthToken", userInfo.twitterAuthToken);	    
	    ed.putString("twitterAuthSecret", userInfo.twitterAuthSecret);
	    ed.putString("emailDisplayName", userInfo.emailDisplayName);
	    ed.putString("emailPhotoUrl", userInfo.emailPhotoUrl);
	    
	    // write the user preferences
	    ed.putBoolean("displayNewMessage", userInfo.displayNewMessage);
	    ed.putBoolean("playQuizOnMute", userInfo.playQuizOnMute);
	    ed.putInt("lastSeenFeedChangeNumber", userInfo.lastSeenFeedChangeNumber);
	    ed.putInt("lastSeenLikesChangeNumber", userInfo.lastSeenLikesChangeNumber);    
	    ed.putInt("useNetwork", userInfo.useNetwork);
	    // write the user application data
	    ed.putString("facebookInviteCaption", applicationData.facebookInviteCaption);
	    ed.putString("theme", applicationData.theme);
	    ed.putString("twitterInviteDescription", applicationData.twitterInviteDescription);
	    ed.putString("facebookInviteDescription", applicationData.facebookInviteDescription);
	    ed.putString("mailInviteSubject", applicationData.mailInviteSubject);
	    ed.putString("mailInviteText", applicationData.mailInviteText);
	    ed.putString("facebookInviteTitleLink", applicationData.facebookInviteTitleLink);
	    ed.putString("facebookInviteTitle", applicationData.facebookInviteTitle);
	    ed.putString("facebookAppId", applicationData.facebookAppId);
	    ed.putString("appName", applicationData.appName);
	    ed.putString("facebookInvitePicture", applicationData.facebookInvitePicture);
	    ed.putString("twitterInviteLink", applicationData.twitterInviteLink);
	    ed.putString("smsText", applicationData.smsText);
	    ed.putString("rateUrl", applicationData.rateUrl);
	    ed.putString("twitterAppAccount", applicationData.twitterAppAccount);
	    ed.putString("pushSenderId", applicationData.pushSenderId);
	    
	    ed.putInt("actionOnIncomingMessage", applicationData.actionOnIncomingMessage);
	    ed.putInt("welcomePopupMode", applicationData.welcomePopupMode);
	    ed.putInt("welcomePopupType", applicationData.welcomePopupType);
	    ed.putInt("panelColorType", applicationData.panelColorType);
	    ed.putBoolean("showPanel", applicationData.showPanel);
	    ed.putBoolean("showPulley", applicationData.showPulley);
	    ed.putBoolean("autoHidePulley", applicationData.autoHidePulley);
	    // The values are cast to float because SharedPreferences stores only float, not double.
	    ed.putFloat("autoHidePulleyDuration", (float)applicationData.autoHidePulleyDuration);
	    ed.putFloat("welcomePopupDuration", (float)applicationData.welcomePopupDuration);
	    ed.putFloat("welcomePopupDelay", (float)applicationData.welcomePopupDelay);
	    ed.putInt("changeNumber", applicationData.changeNumber);
	    ed.putBoolean("displayTestUsers", applicationData.displayTestUsers);
	    ed.putBoolean("displayAge", applicationData.displayAge);
	    ed.putBoolean("disableValvobex", applicationData.disableValvobex);
	    
        // The keys written here must match the ones ValvobexFeature.parseOneFeature reads back in
        // read(). If serialization fails, "features" is not written, so the previously saved value
        // stays in the file.
        try  {
			JSONArray jsonNodes = new JSONArray();
			int count = 0;
			for(ValvobexApplicationData.ValvobexFeature feature : applicationData.enabledFeatures) {
	            JSONObject msgJson = new JSONObject(); 
	            msgJson.put("id", feature.id); 
	            msgJson.put("name", feature.name); 
	            msgJson.put("icon", feature.icon); 
	            msgJson.put("badgeColor", feature.badgeColor); 
	            msgJson.put("custom", feature.custom); 
	            msgJson.put("eventId", feature.eventId); 
	            // Putting at index count is the same as appending, because count goes 0, 1, 2 in
	            // step with the loop.
	            jsonNodes.put(count, msgJson);
	            count++;
			}
			ed.putString("features", jsonNodes.toString());
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
        // The map is stored as an array of {"key", "productId"} objects in the map's iteration
        // order. The string is only written after the loop finishes, so an exception leaves the
        // previous "productIds" value in place.
        try  {
			JSONArray jsonNodes = new JSONArray();
			int count = 0;
			for (Map.Entry<String, String> entry : applicationData.productIds.entrySet()) {
	            JSONObject msgJson = new JSONObject(); 
	            msgJson.put("key", entry.getKey()); 
	            msgJson.put("productId", entry.getValue()); 
	            jsonNodes.put(count, msgJson);
	            count++;
			}
			ed.putString("productIds", jsonNodes.toString());
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		
        
	    // Each product is wrapped as {"productJson": raw JSON} so read() can rebuild the
	    // ValvobexSkuDetails from that string. On failure the old "products" value stays.
	    try  {
			JSONArray jsonNodes = new JSONArray();
			int count = 0;
			for (ValvobexSkuDetails skuDetails : productDetails) {
	            JSONObject msgJson = new JSONObject(); 
	            msgJson.put("productJson", skuDetails.getJson());
	            jsonNodes.put(count, msgJson);
	            count++;
			}
			ed.putString("products", jsonNodes.toString());
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	    
	    ed.putBoolean("enableFacebook", applicationData.enableFacebook);
	    ed.putBoolean("enableTwitter", applicationData.enableTwitter);
	    ed.putBoolean("enableInviteFacebook", applicationData.enableInviteFacebook);
	    ed.putBoolean("enableInviteTwitter", applicationData.enableInviteTwitter);
	    ed.putBoolean("enableInviteEmail", applicationData.enableInviteEmail);
	    ed.putBoolean("enableInviteSms", applicationData.enableInviteSms);
	    ed.putBoolean("opensRight", applicationData.opensRight);
	    ed.putBoolean("emailSignUpEnabled", applicationData.emailSignUpEnabled);
	    ed.putBoolean("showPoweredBy", applicationData.showPoweredBy);
	    // The enum's string form is stored. read() restores kilometres only when this string is
	    // exactly "KM".
	    ed.putString("distanceUnits", applicationData.distanceUnits + "");
	    ed.putLong("leadingColor", applicationData.leadingColor);
	    ed.putInt("maxMessagesPerUpdate", applicationData.maxMessagesPerUpdate);
	    ed.putString("appImage", applicationData.appImage);
	    // When lastUpdateTime is null the key is not written, so the previously stored time stays
	    // in the file.
	    if (applicationData.lastUpdateTime != null) {
	    	ed.putLong("lastAppDataUpdateTime", applicationData.lastUpdateTime.getTime());
	    }
	    ed.putBoolean("autoPostJoined", applicationData.autoPostJoined);
	    ed.putBoolean("autoPostFollow", applicationData.autoPostFollow);
	    ed.putBoolean("enableRateUs", applicationData.enableRateUs);
	    ed.putBoolean("enableShareFacebook", applicationData.enableShareFacebook);
	    ed.putBoolean("enableShareTwitter", applicationData.enableShareTwitter);
		ed.putInt("appVendor", applicationData.appVendor);
		ed.putInt("bannerVendor", applicationData.bannerVendor);
		ed.putBoolean("kiipEnabled", applicationData.kiipEnabled);
	    // The Kiip flags are written only when kiipData exists. When it is null, the flags already
	    // on disk are left as they were.
	    if (applicationData.kiipData != null) {
	    	ed.putBoolean("kiipConnect", applicationData.kiipData.connect);
	    	ed.putBoolean("kiipFollow", applicationData.kiipData.follow);
	    	ed.putBoolean("kiipRate", applicationData.kiipData.rate);
	    	ed.putBoolean("kiipLike", applicationData.kiipData.like);
	    	ed.putBoolean("kiipFeedback", applicationData.kiipData.feedback);
	    }
	    ed.putBoolean("bannerEnabled", applicationData.bannerEnabled);
	    // The banner settings follow the same rule: they are saved only when bannerData is
	    // non-null, otherwise the old values stay on disk.
	    if (applicationData.bannerData != null) {
	    	ed.putFloat("bannerShowInterval", applicationData.bannerData.showInterval);
	    	ed.putFloat("bannerChangeInterval", applicationData.bannerData.changeInterval);
	    	ed.putFloat("bannerCloseInterval", applicationData.bannerData.closeInterval);
	    	ed.putBoolean("bannerEntry", applicationData.bannerData.entry);
	    	ed.putFloat("bannerEntryInterval", applicationData.bannerData.entryInterval);
	    	ed.putInt("bannerPosition", applicationData.bannerData.position);
	    }
	    ed.putBoolean("overrideStrings", applicationData.overrideStrings);
	    ed.putBoolean("chatroomTopNewest", applicationData.chatroomTopNewest);
	    ed.putBoolean("limitRadarZoom", applicationData.limitRadarZoom);
	    ed.putBoolean("fixedTopicsOrder", applicationData.fixedTopicsOrder);
	    
	    ed.putBoolean("physicalReward", applicationData.physicalReward);
	    ed.putInt("physicalRewardThreshold", applicationData.physicalRewardThreshold);
	    ed.putBoolean("appReward", applicationData.appReward);
	    ed.putInt("appRewardQuizThreshold", applicationData.appRewardQuizThreshold);
	    
	    // commit() writes synchronously and returns whether it succeeded. The result is ignored
	    // here, so a failed save is not reported.
	    ed.commit();
    }
}
