/*
 * Facade for the Facebook features that sends calls to ValvobexFacebookAgentInternal.instance.
 * Most methods first check ValvobexFacebookLibraryChecker.isValid(). When that check fails, the
 * void methods do nothing, and isEnabled and authenticate return false. getAppUsers and getId skip
 * the check and read the internal singleton directly. The private constructor makes the static
 * instance the only one.
 */
package com.valvobex.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.valvobex.api.ValvobexEventListener;
import com.valvobex.features.profile.ValvobexSignUpListener;

import java.util.List;

public class ValvobexFacebookAgent {	
	
	public static ValvobexFacebookAgent instance = new ValvobexFacebookAgent();
	
	private ValvobexFacebookAgent() {};
	
	/**
	 * Static, unlike the other members, so it can be asked before using instance. It defers to the
	 * internal class's static isEnabled.
	 */
	public static boolean isEnabled() {
		if (!ValvobexFacebookLibraryChecker.isValid())
			return false;
		else
			return ValvobexFacebookAgentInternal.isEnabled();
	}
	
	
	
	/**
	 * Returns false, without calling the internal agent, when the library check fails.
	 */
	public boolean authenticate() {
		if (!ValvobexFacebookLibraryChecker.isValid())
			return false;
		
		
		return ValvobexFacebookAgentInternal.instance.authenticate();
	} 
	
	/**
	 * replaceDetails and the listener are passed on unchanged; nothing happens at all when the
	 * library is invalid.
	 */
	public void connectAndConnectSocial(Activity activity,boolean replaceDetails,ValvobexSignUpListener valvobexListener) {
		if (ValvobexFacebookLibraryChecker.isValid()) {
			ValvobexFacebookAgentInternal.instance.connectAndConnectSocial(activity, replaceDetails, valvobexListener);
		}
	}
	
	public void connectAndLogin(Activity activity,ValvobexSignUpListener valvobexListener) {
		if (ValvobexFacebookLibraryChecker.isValid()) {
			ValvobexFacebookAgentInternal.instance.connectAndLogin(activity, valvobexListener);
		}
	}
	
	public void connectAndSignUp(Activity activity,ValvobexSignUpListener valvobexListener) {
		if (ValvobexFacebookLibraryChecker.isValid()) {
			ValvobexFacebookAgentInternal.instance.connectAndSignUp(activity, valvobexListener);
		}
	}
	
	public void getAppFriends(ValvobexEventListener valvobexEventListener) {
		if (ValvobexFacebookLibraryChecker.isValid()) {
			ValvobexFacebookAgentInternal.instance.getAppFriends(valvobexEventListener);
		}
	}
	
	
	/**
	 * Not guarded by the library check. It returns the internal agent's appUsers field itself, so
	 * callers see the same list object it holds.
	 */
	public List getAppUsers() {
		return ValvobexFacebookAgentInternal.instance.appUsers;
	}
	
	public void getFriends(ValvobexEventListener valvobexEventListener) {
		if (ValvobexFacebookLibraryChecker.isValid()) {
			ValvobexFacebookAgentInternal.instance.getFriends(valvobexEventListener);
		}
	}
	
	/**
	 * Also unguarded. The boxed Long comes straight from the internal agent's getId.
	 */
	public Long getId() {
		return ValvobexFacebookAgentInternal.instance.getId();
	}
	
	public void invite(Context context, long facebookId) {
		if (ValvobexFacebookLibraryChecker.isValid()) {
			ValvobexFacebookAgentInternal.instance.invite(context, facebookId);
		}
	}
	
	/**
	 * ValvobexFeatureActivity.onActivityResult calls this for every result the store controller
	 * does not consume.
	 */
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		if (ValvobexFacebookLibraryChecker.isValid())
			ValvobexFacebookAgentInternal.instance.onActivityResult(activity, requestCode, resultCode, data);
	}
	
	public void openActiveSessionFromCache(Context context) {
		if (ValvobexFacebookLibraryChecker.isValid()) {
			ValvobexFacebookAgentInternal.instance.openActiveSessionFromCache(context);
		}
	}
	
	/**
	 * tokenData is passed through untouched to the internal migration.
	 */
	public void perform2to3Migration(Context context,String tokenData) { 
		if (ValvobexFacebookLibraryChecker.isValid()) {
			ValvobexFacebookAgentInternal.instance.perform2to3Migration(context, tokenData);
		}
	}
	
	
	public void post(Context context,String description, String picture) {
		if (ValvobexFacebookLibraryChecker.isValid()) {
			ValvobexFacebookAgentInternal.instance.post(context, description, picture);
		}
	}
	
	public void share(Activity callingActivity) {
		if (ValvobexFacebookLibraryChecker.isValid()) {
			ValvobexFacebookAgentInternal.instance.share(callingActivity);
		}
	}
	
	
	public void signOut() {
		if (ValvobexFacebookLibraryChecker.isValid()) {
			ValvobexFacebookAgentInternal.instance.signOut();
		}
	}

}
