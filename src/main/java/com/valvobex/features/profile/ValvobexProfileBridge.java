/*
 * Runs one social authentication step for a caller that started it with startActivityForResult,
 * then reports the outcome through its result and finishes. onCreate reads the "action" and
 * "network" extras and turns the network into a method code. It then either hands the Facebook
 * work to ValvobexFacebookAgent or starts ValvobexTwitterActivity and continues in
 * onActivityResult once Twitter returns. The listeners fall back across operations: a failed login
 * retries as a sign-up with known details, a failed sign-up retries as a login, and a failed
 * connect asks the user before retrying. Outcomes are reported through onDone, which sets the
 * result and closes the bridge.
 */
package com.valvobex.features.profile;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.valvobex.controller.ValvobexController;
import com.valvobex.controller.ValvobexFriendsController;
import com.valvobex.facebook.ValvobexFacebookAgent;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.general.ValvobexResources;
import com.valvobex.twitter.ValvobexTwitterActivity;
import com.valvobex.twitter.ValvobexTwitterAgent;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexSignUpUtils;

import twitter4j.User;

/**
 * This class is the bridge between social authentication process and profile data
 * 
 *  It works through an intent, and startActivityForResult should be used to launch it.
 *  
 *  The intent can expect the following parameters:
 *  	network - "twitter", "facebook"
 *  	action - "login", "signUp", "connect"
 *  	replaceDetails - boolean, defaults to true - used in "connect" mode
 *
 *  The activity replies with OK on success and CANCEL (with an optional "error" extra) on failure.
 */
public class ValvobexProfileBridge extends Activity {

	/**
	 * action, method and replaceDetails are set in onCreate and read again by onActivityResult and
	 * the listeners after the social step returns.
	 */
	private String network;
	String action;
	int method;
	boolean replaceDetails;

	/**
	 * On success the unfollowed-friends request is posted to the UI thread and RESULT_OK is
	 * returned with no data. On failure RESULT_CANCELED carries the error in an "error" extra,
	 * which may be null. The bridge finishes in both cases.
	 */
	final void onDone(boolean success, String error) {
		
		if (success) {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					ValvobexFriendsController.instance.getUnfollowedFriends();
				}
			});
			setResult(RESULT_OK);
		} else {
			Intent intent = new Intent();
			intent.putExtra("error", error);
			setResult(RESULT_CANCELED, intent);
		}
		
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the Twitter request code is handled here. Any other result is passed to
		// ValvobexFacebookAgent so its own flow can finish.
		if (requestCode == ValvobexFeatureActivity.VALVOBEX_TWITTER_REQUEST_CODE) {
				if (resultCode == RESULT_OK) {
					if (action.equals("login")) {
						User user = ValvobexTwitterAgent.instance.getUser();
						if (user != null) {
							// A failed login falls back to signing up with the details already
							// known for this method and ends through knownDetailsListener.
							ValvobexSignUpUtils.login(method, user.getId(), user.getName(), "", 
									"", user.getLocation(), user.getProfileImageURL().toString(), 
									new ValvobexSignUpListener() {
								
								@Override
								public void onSuccess(String params) {
									runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											onDone(true, null);
										}
									});
								}

								@Override
								public void onError(String errorMsg) {
									ValvobexSignUpUtils.signUpWithKnownDetails(method, knownDetailsListener);
								}
							});
						} else {
							onDone(false, null);
						}
					} else if (action.equals("signUp")) {
						User user = ValvobexTwitterAgent.instance.getUser();
						if (user != null) {
							// Mirror of the login branch: a failed sign-up falls back to logging
							// in with known details.
							ValvobexSignUpUtils.signUp(method, user.getId(), user.getName(), "", 
									"", user.getLocation(), user.getProfileImageURL().toString(), 
									new ValvobexSignUpListener() {
								
								@Override
								public void onSuccess(String params) {
									runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											onDone(true, null);
										}
									});
								}

								@Override
								public void onError(String errorMsg) {
									ValvobexSignUpUtils.loginWithKnownDetails(method, knownDetailsListener);
								}
							});
						} else {
							onDone(false, null);
						}
					} else if (action.equals("connect")) {
						User user = ValvobexTwitterAgent.instance.getUser();
						if (user != null) {
							// replaceDetails comes from the intent and defaults to true when the
							// extra is absent.
							ValvobexSignUpUtils.connectSocial(method, replaceDetails, user.getId(), user.getName(), "", 
									"", user.getLocation(), user.getProfileImageURL().toString(), connectListener);
						} else {
							onDone(false, null);
						}
						
					} else {
						// An action other than login, signUp or connect reports success without
						// contacting the server.
						onDone(true, null);
					}
				} else if (resultCode == RESULT_CANCELED){
					onDone(false, null);
				}
				return;
		}
		
		ValvobexFacebookAgent.instance.onActivityResult(this, requestCode, resultCode, data);
	};

	/**
	 * Handles connect action result.
	 */
	ValvobexSignUpListener connectListener = new ValvobexSignUpListener() {
		
		// Observers are notified with true before the bridge reports success and closes.
		@Override
		public void onSuccess(String params) {
			
			ValvobexController.notifyUserObservers(true);
			onDone(true, null);
		}
		
		@Override
		public void onError(final String errorMsg) {
			// A connect failure asks whether to reuse the social account's details; choosing Yes
			// retries through this same listener, and choosing Cancel ends the bridge with the
			// error.
			if (action.equals("connect")) {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						ValvobexDisplayUtils.displayYesNoDialog(
								ValvobexProfileBridge.this, 
								getString(ValvobexResources.getResourceId("string/valvobex_text_social_user_contradiction_title")), 
								getString(ValvobexResources.getResourceId("string/valvobex_text_social_user_contradiction_text")),
								getString(ValvobexResources.getResourceId("string/valvobex_text_confirm_yes_button")), 
								getString(ValvobexResources.getResourceId("string/valvobex_text_cancel_button")), 
								new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										switch (which) {
										case DialogInterface.BUTTON_POSITIVE:
											// Retrying through connectListener means a second
											// failure shows the same dialog again.
											ValvobexSignUpUtils.connectWithKnownDetails(method, replaceDetails, connectListener);
											break;
										default:
											onDone(false, errorMsg);
											break;
										}
									}
								});
					}
				});
				
			}
			
		}
	};

	/**
	 * Ends the bridge after a known-details fallback and moves the result onto the UI thread. A
	 * failure passes errorMsg back to the caller as the "error" extra.
	 */
	ValvobexSignUpListener knownDetailsListener = new ValvobexSignUpListener() {

	@Override
	public void onSuccess(String params) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				onDone(true, null);
			}
		});
		
	}

	@Override
	public void onError(final String errorMsg) {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				onDone(false, errorMsg);
			}
		});
	}
};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// The controller is initialised here because the bridge can be the first Valvobex screen in
		// its process.
		ValvobexController.init(this, false, null);
		
		setContentView(ValvobexResources.getResourceId("layout/valvobex_please_wait"));
		
		// replaceDetails defaults to true and is only used by the connect action.
		replaceDetails = getIntent().getBooleanExtra("replaceDetails", true);
		action = getIntent().getStringExtra("action");
		// Without an action or network the bridge finishes without calling setResult, so the
		// caller receives RESULT_CANCELED with no data.
		if (action == null) {
			finish();
			return;
		}
		network =  getIntent().getStringExtra("network");
		if (network == null) {
			finish();
			return;
		}

		// facebook maps to 2 and twitter to 3; any other network keeps 0 and matches none of the
		// branches below.
		method = 0;
		if (network.equals("facebook")) {
			method = 2;
		} else if (network.equals("twitter")) {
			method = 3;
		}
		
		if (action.equals("signUp")) {
			if (method == 2) {
				ValvobexFacebookAgent.instance.connectAndSignUp(this, 
						new ValvobexSignUpListener() {

					@Override
					public void onSuccess(String params) {
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								onDone(true, null);
							}
						});
					}

					@Override
					public void onError(String errorMsg) {
						// A failed Facebook sign-up falls back to logging in with known details,
						// as in the Twitter flow.
						ValvobexSignUpUtils.loginWithKnownDetails(method, knownDetailsListener);
					}
				});
			} else if (method == 3) {
				Intent intent = new Intent(this, ValvobexTwitterActivity.class);
				startActivityForResult(intent, ValvobexFeatureActivity.VALVOBEX_TWITTER_REQUEST_CODE);
			}
		} else if (action.equals("login")) {
			if (method == 2) {
				ValvobexFacebookAgent.instance.connectAndLogin(this, 
						new ValvobexSignUpListener() {

					@Override
					public void onSuccess(String params) {
						runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								onDone(true, null);
							}
						});
					}

					@Override
					public void onError(String errorMsg) {
						ValvobexSignUpUtils.signUpWithKnownDetails(method, knownDetailsListener);
					}
				});
				
			} else if (method == 3) {
				Intent intent = new Intent(this, ValvobexTwitterActivity.class);
				startActivityForResult(intent, ValvobexFeatureActivity.VALVOBEX_TWITTER_REQUEST_CODE);
			}
		} else if (action.equals("connect")) {
			if (method == 2) {
				// A Facebook connect sends its outcome straight to connectListener, including the
				// retry dialog on failure.
				ValvobexFacebookAgent.instance.connectAndConnectSocial(this, replaceDetails, connectListener);
			} else  if (method == 3) {
				Intent intent = new Intent(this, ValvobexTwitterActivity.class);
				startActivityForResult(intent, ValvobexFeatureActivity.VALVOBEX_TWITTER_REQUEST_CODE);
			}
		}
	}

}
