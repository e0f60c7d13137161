/*
 * Wraps the Facebook Android SDK session for one process-wide agent: it opens or restores the
 * active Session, reads the signed-in user's profile, pages friend lists, and shows feed dialogs
 * for invites, shares and posts. The connect, fetchUserInfo and sign-up helpers chain as
 * callbacks: connect opens the session, fetchUserInfo reads the "me" profile and parseMyDetails
 * hands it on through a ValvobexFacebookListener. lastSavedId holds the current Facebook user id
 * and is shared with the app-friend cache (appUsers, appUsersId, gotAppUsersTime). Login only
 * finishes once the host activity forwards its results to onActivityResult.
 */
package com.valvobex.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.FacebookException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;
import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexSocialNetworkUser;
import com.valvobex.events.ValvobexEventLogger;
import com.valvobex.features.profile.ValvobexSignUpListener;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexProperties;
import com.valvobex.utils.ValvobexLogger;
import com.valvobex.utils.ValvobexSignUpUtils;
import com.valvobex.utils.ValvobexUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ValvobexFacebookAgentInternal {
	/**
	 * Cached result of the backend lookup in getAppFriends, handed to callers as the same list
	 * object, so signOut clearing it also empties the list a caller was given.
	 */
	public List appUsers = new ArrayList();
	/**
	 * Membership test for getFriends, so a user already collected is not added twice; it relies on
	 * the user type's equals and hashCode.
	 */
	public Set allUsersSet = new HashSet();
	public List allUsers = new ArrayList();
	/**
	 * Page size sent as the "limit" parameter of each my-friends request.
	 */
	private int limit = 5000;
	/**
	 * Sent as the "offset" parameter; getFriends resets it to 0 and raises it by one for each
	 * distinct friend added.
	 */
	int offset = 0;
	private String facebookAppId;
	/**
	 * Facebook id of the signed-in user, set whenever profile details arrive; getAppFriends
	 * compares it with appUsersId to tell whether the cache belongs to this user.
	 */
	long lastSavedId;
	/**
	 * Value of lastSavedId at the moment appUsers was last filled.
	 */
	protected long appUsersId;
	/**
	 * When appUsers was last filled; ValvobexUtils.shouldInvalidateAppUsers judges its age.
	 */
	protected Date gotAppUsersTime = null;
	/**
	 * Last profile returned by the "me" request, reused by fetchUserInfo when no session is
	 * active.
	 */
	protected GraphUser user;
	
	/**
	 * Built eagerly when the class loads, so ValvobexProperties.instance must already hold its
	 * properties by then.
	 */
	public static ValvobexFacebookAgentInternal instance = new ValvobexFacebookAgentInternal();
	
	private ValvobexFacebookAgentInternal()
	{
		super();
		// A null or empty id is logged and stored as "", which makes isEnabled return false.
		facebookAppId = (String)ValvobexProperties.instance.properties.get("facebook.app.id");
		if (facebookAppId == null || facebookAppId.equals("")) {
			ValvobexLogger.e("You need to set the facebook app id in the manifest. See https://developers.facebook.com/docs/tutorials/androidsdk/3.0/upgrading-from-2.0-to-3.0/#login");
			facebookAppId = "";
		}
	}

	/**
	 * With an active session it issues an async "me" request and keeps the returned user; with no
	 * session it replays the cached user; with neither, the listener is never called.
	 */
	final void fetchUserInfo(final ValvobexFacebookListener listener)
	{
		Session session = Session.getActiveSession();
		if (session != null)
		{
		Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {
			@Override
			public void onCompleted(GraphUser user, Response response) {
				ValvobexFacebookAgentInternal.this.user = user;
				// Runs before the error check, so on failure the user is null, parseMyDetails
				// catches and logs the resulting exception, and only then onError fires.
				parseMyDetails(listener, ValvobexFacebookAgentInternal.this.user);
			            if (response.getError() != null) {
			            	listener.onError();
			            }						
					}
				});
		Request.executeBatchAsync(request);
		}		
		else if (user != null) {
			// No session but a profile from an earlier request: its details are reported again
			// without a network call.
			parseMyDetails(listener, user);
		}
	}
	
	/**
	 * Runs an FQL query on the /fql endpoint for friends of the current user who also have this
	 * app, and reports them as ValvobexSocialNetworkUser objects with id and names only.
	 */
	private void internalGetAppFriends(final ValvobexFacebookListener listener)
	{
		Session session = Session.getActiveSession();
		Bundle params = new Bundle();
		// FQL query: friends of the current user who also use this app
		params.putString("q", "select uid, first_name, last_name from user " +
				"where is_app_user = 1 and uid in (SELECT uid2 FROM friend WHERE uid1 = me())");
		Request.executeBatchAsync(
		    new Request(session, "/fql", params, HttpMethod.GET, new Request.Callback() {
		        public void onCompleted(Response response) {
		            try {
		            	List friends = new ArrayList();
		            	GraphObject graphObject = response.getGraphObject();
		            	// With no graph object the listener still gets an empty list; a
		            	// JSONException, such as a missing field in one row, drops the whole
		            	// result and the listener is not called.
		            	if (graphObject != null) {
		            		JSONObject jsonObject = graphObject.getInnerJSONObject();
		            		JSONArray data = jsonObject.getJSONArray("data");
		            		for (int i=0; i < data.length(); i++) {
		            			JSONObject user = data.getJSONObject(i);
			            		long id = Long.parseLong(user.getString("uid"));
			            		ValvobexSocialNetworkUser userInfo = new ValvobexSocialNetworkUser();
			            		userInfo.userId = id;
			            		userInfo.firstName = user.getString("first_name");
			            		userInfo.lastName = user.getString("last_name");
			            		friends.add(userInfo);		            			
		            		}
		            	}
						// Rows whose uid is not numeric throw NumberFormatException, which this
						// catch does not handle.
						listener.gotFriends(friends);
					} catch (JSONException e) {
						e.printStackTrace();
					}
		        }
		    })
		);
	}
	
	/**
	 * Requests one page of the user's friends with id, names and picture, using the current limit
	 * and offset, and reports them through listener.gotFriends.
	 */
	private void internalGetFriends(final ValvobexFacebookListener listener)
	{
		Session session = Session.getActiveSession();
		Bundle params = new Bundle();
		params.putString("limit", "" + limit);
		params.putString("offset", "" + offset);
		params.putString("fields", "id, first_name, last_name, picture");
		Request request = Request.newMyFriendsRequest(session, new Request.GraphUserListCallback() {
			@Override
			public void onCompleted(List users, Response response) {
            	try {
	            	List friends = new ArrayList();
	            	GraphObject graphObject = response.getGraphObject();
	            	if (graphObject != null) {
	            		JSONObject jsonObject = graphObject.getInnerJSONObject();
	            		JSONArray data = jsonObject.getJSONArray("data");
	            		for (int i=0; i < data.length(); i++) {
	            			JSONObject user = data.getJSONObject(i);
		            		long id = Long.parseLong(user.getString("id"));
		            		ValvobexSocialNetworkUser userInfo = new ValvobexSocialNetworkUser();
		            		userInfo.userId = id;
		            		userInfo.firstName = user.getString("first_name");
		            		userInfo.lastName = user.getString("last_name");
		            		// "picture" is either a plain URL or an object holding data.url
		            		Object photoUrl = user.get("picture");
		            		String photo = null;
		            		if (photoUrl instanceof String) {
		            			photo = user.getString("picture");
		            		}
		            		else if (photoUrl instanceof JSONObject) {
			            		// org.json throws here when "data" is absent rather than returning
			            		// null, so such a row ends the page in the catch below.
			            		JSONObject jsonPhoto = ((JSONObject)photoUrl).getJSONObject("data");
			            		if (jsonPhoto != null) {
			            			photo = jsonPhoto.getString("url");
			            		}		            			
		            		}
		            		
		            		userInfo.photoUrl = photo;
		            		friends.add(userInfo);		            			
	            		}
	            	}
					listener.gotFriends(friends);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		// Replaces the request's default parameters so the limit, offset and fields above are what
		// gets sent.
		request.setParameters(params);
		request.executeAsync();
	}
	
	/**
	 * True only when a non-empty app id was found at construction.
	 */
	public static boolean isEnabled()
	{
		return instance.facebookAppId != null && !instance.facebookAppId.equals("");
	}
	/**
	 * Joins user ids with commas for the backend call; for ids 11, 22 and 33 the loop builds
	 * "11,22,33," and the trailing comma is cut to give "11,22,33"; an empty list gives "".
	 */
	final String joinIds(List users)
	{
		String ids = "";
		Iterator it = users.iterator();
		while (it.hasNext()) {
			ValvobexSocialNetworkUser user = (ValvobexSocialNetworkUser)it.next();
			ids += user.userId + ",";
		}
		if (ids.length() > 0) {
			ids = ids.substring(0, ids.length() - 1);
		}
		return ids;
	}
	
	/**
	 * Reads gender and the location's "name" from the raw profile, parses the string id to a long,
	 * and always passes "" as the profile image; any failure, including a non-numeric id or a null
	 * user, is logged and the listener gets nothing.
	 */
	final void parseMyDetails(final ValvobexFacebookListener listener, GraphUser user)
	{
		try 
		{
			String gender = (String) user.getProperty("gender");
			JSONObject jsonLocation = (JSONObject) user.getProperty("location");
		    String location = jsonLocation != null ? jsonLocation.getString("name") : null;
		    listener.onDetails(Long.parseLong(user.getId()), user.getFirstName(), user.getLastName(), gender, location, "");
		}
		catch(Exception ex) {
			ValvobexLogger.e("Facebook Error: " + ex.getMessage());
		}
	}
	
	/**
	 * Refreshes lastSavedId from the profile without starting a sign-up flow.
	 */
	private void updateUserId()
	{
		fetchUserInfo(new ValvobexFacebookListener() {
			@Override
			public void onDetails(long lastSavedId, String name,
					String lastName, String gender,
					String location, String profileImage) {
				ValvobexFacebookAgentInternal.this.lastSavedId = lastSavedId;
			}									
		});			
	}
	
	/**
	 * True only when there is an active session and it is open; it never starts a login.
	 */
	public boolean authenticate()
	{
		Session session = Session.getActiveSession();
		if (session == null) {
			return false;
		}
		
		return session.isOpened();
	}
	
	/**
	 * Connects, reads the profile, records its id in lastSavedId, then links it to the current
	 * account through ValvobexSignUpUtils.connectSocial; a connect failure is reported as
	 * listener.onError(null).
	 */
	public void connectAndConnectSocial(Activity activity, final boolean replaceUserData, final ValvobexSignUpListener listener)
	{
		connect(activity, new ValvobexFacebookListener() {
			
			@Override
			public void onError() {
				listener.onError(null);
			}
			
			@Override
			public void onConnected() {
				fetchUserInfo(new ValvobexFacebookListener() {

					@Override
					public void onDetails(long lastSavedId, String name,
							String lastName, String gender, String location, String profileImage) {
						ValvobexFacebookAgentInternal.this.lastSavedId = lastSavedId;
						// The leading 2 is passed unchanged to ValvobexSignUpUtils for all three
						// flows.
						ValvobexSignUpUtils.connectSocial(2, replaceUserData, lastSavedId, name, lastName, gender, location, profileImage, listener);						
					}
					
				});				
			}
		});
	}
	
	/**
	 * Same chain as connectAndConnectSocial, ending in ValvobexSignUpUtils.login.
	 */
	public void connectAndLogin(Activity activity, final ValvobexSignUpListener listener)
	{
		connect(activity, new ValvobexFacebookListener() {
			
			@Override
			public void onError() {
				listener.onError(null);
			}
			
			@Override
			public void onConnected() {
				fetchUserInfo(new ValvobexFacebookListener() {

					@Override
					public void onDetails(long lastSavedId, String name,
							String lastName, String gender, String location, String profileImage) {
						ValvobexFacebookAgentInternal.this.lastSavedId = lastSavedId;
						ValvobexSignUpUtils.login(2, lastSavedId, name, lastName, gender, location, profileImage, listener);						
					}
					
				});				
			}
		});		
	}
	
	/**
	 * Same chain again, ending in ValvobexSignUpUtils.signUp.
	 */
	public void connectAndSignUp(Activity activity, final ValvobexSignUpListener listener)
	{
		connect(activity, new ValvobexFacebookListener() {
			
			@Override
			public void onError() {
				listener.onError(null);
			}
			
			@Override
			public void onConnected() {
				fetchUserInfo(new ValvobexFacebookListener() {
					@Override
					public void onDetails(long lastSavedId, String name,
							String lastName, String gender, String location, String profileImage) {
						ValvobexFacebookAgentInternal.this.lastSavedId = lastSavedId;
						ValvobexSignUpUtils.signUp(2, lastSavedId, name, lastName, gender, location, profileImage, listener);						
					}
				});							
			}
		});
	}
	
	/**
	 * Gives the friends who also use the app, filtered through the backend: Facebook returns their
	 * ids, the ids go to getSocialNetworkFriends, and the backend's list is cached with the time
	 * and user id.
	 */
	public void getAppFriends(final ValvobexEventListener listener)
	{
		// Serves the cached list only while it belongs to the current user id, is non-empty and
		// ValvobexUtils.shouldInvalidateAppUsers says the fetch time is still fresh; an empty cache
		// always refetches.
		if (lastSavedId == appUsersId && appUsers.size() > 0 && !ValvobexUtils.shouldInvalidateAppUsers(gotAppUsersTime))
		{
			listener.gotUsers(appUsers);
			return;
		}	
		internalGetAppFriends(new ValvobexFacebookListener() {
			public void gotFriends(List users) {
				// No friend uses the app, so the backend is skipped and the listener gets null
				// rather than an empty list; appUsers becomes empty.
				if (users.size() == 0) {
					gotAppUsersTime = new Date();
					ValvobexFacebookAgentInternal.this.appUsersId = lastSavedId;
					appUsers = new ArrayList();
					listener.gotUsers(null);					
				}
				else {
					// For users 11 and 22 the backend receives "facebook" and "11,22".
					String ids = joinIds(users);
					ValvobexProtocolWrapper protocol = new ValvobexProtocolWrapper(new ValvobexEventListener() {
						@Override
						public void gotUsers(List gotUsers)
						{
							gotAppUsersTime = new Date();
							appUsersId = lastSavedId;
							// The cache keeps the backend's own list, and the caller gets the same
							// object.
							appUsers = gotUsers;
							listener.gotUsers(gotUsers);
						}
					});
					protocol.getSocialNetworkFriends("facebook", ids);					
				}
			}
		});
		
	}

	
	/**
	 * Starts a fresh friend listing: the collected list, the set and the offset are reset before
	 * the request, so the list a previous caller received is emptied as well.
	 */
	public void getFriends(final ValvobexEventListener listener)
	{
		allUsers.clear();
		allUsersSet.clear();
		offset = 0;
		internalGetFriends(new ValvobexFacebookListener() {
				public void gotFriends(List users) {
					// An empty or null page ends the walk; the listener still gets the friends
					// gathered so far, none when the user has no friends.
					if (users == null || users.size() == 0) {
						listener.gotSocialNetworkUsers(allUsers);
						return;
					}
					Iterator it = users.iterator();
					while (it.hasNext()) {
						ValvobexSocialNetworkUser user = (ValvobexSocialNetworkUser)it.next();
						// A user already present is skipped and does not advance offset.
						if (!allUsersSet.contains(user)) {
							allUsers.add(user);
							allUsersSet.add(user);
							offset++;
						}
						
					}
					
					// Sorted by first name with String.compareTo, which is case-sensitive, so
					// "Zed" sorts before "bob".
					Collections.sort(allUsers, new Comparator<ValvobexSocialNetworkUser>() {

						@Override
						public int compare(ValvobexSocialNetworkUser object1,
								ValvobexSocialNetworkUser object2) {
							return object1.firstName.compareTo(object2.firstName);
						}
					});
					// The caller receives the shared allUsers list itself, not a copy.
					listener.gotSocialNetworkUsers(allUsers);
				}			
		   });
	}

	/**
	 * Turns SDK session state changes into listener callbacks; only the OPENED state calls
	 * onConnected, and every other state, failures included, produces no callback.
	 */
	static class SessionCallback implements Session.StatusCallback {
		final ValvobexFacebookAgentInternal agent;
		private ValvobexFacebookListener listener;
		
		public SessionCallback(ValvobexFacebookAgentInternal agent, ValvobexFacebookListener listener) {
			super();
			this.agent = agent;
			this.listener = listener;
		}		
		public void call(Session session, SessionState state, Exception exception) {
			if (state == SessionState.OPENED) {
				listener.onConnected();
			}
		}
	}
	/**
	 * Makes sure an open active session exists, then reports onConnected right away or once the
	 * login flow opens the session.
	 */
	private void connect(Activity activity, final ValvobexFacebookListener listener)
	{
		// Without stored user info the connection is refused and only onError is called.
		if (ValvobexPreferences.instance.userInfo == null) {
			listener.onError();
			return;
		}
		Session session = Session.getActiveSession();
		// A missing or closed session is replaced by a new one bound to the configured app id and
		// made the active session.
		if (session == null || session.getState().isClosed()) {
			session = new Session.Builder(activity).setApplicationId(facebookAppId).build();
			Session.setActiveSession(session);
		}
		if (!session.isOpened()) {
		    Session.OpenRequest openRequest = new Session.OpenRequest(activity);
		    if (openRequest != null) {
		        openRequest.setDefaultAudience(SessionDefaultAudience.FRIENDS);
		        // Opens for read with no extra permissions and friends-only default audience,
		        // trying single sign-on first and falling back to the web login.
		        openRequest.setPermissions(Collections.<String>emptyList());
		        openRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
		        openRequest.setCallback(new SessionCallback(this, listener));
		        session.openForRead(openRequest);
		    }			
		}
		else {
			// An already open session skips login and reports success at once.
			listener.onConnected();			
		}
	}

	/**
	 * Returns lastSavedId boxed; it stays 0 until some profile details have arrived.
	 */
	public Long getId() {
		return lastSavedId;
	}

	/**
	 * Opens a feed dialog addressed to the given Facebook user id, with the app's store page as
	 * the link and the configured title.
	 */
	public void invite(Context context, long to)
	{
		Bundle params = new Bundle();
	    params.putString("to", "" + to);
		params.putString("name", ValvobexPreferences.instance.applicationData.facebookInviteTitle);
	    String link = "https://play.google.com/store/apps/details?id=" + context.getPackageName();
	    params.putString("link", link);
	    // Caption, description and picture are added only when set to something other than null,
	    // "" or the literal text "null".
	    if (ValvobexPreferences.instance.applicationData.facebookInviteCaption != null &&
	    		!ValvobexPreferences.instance.applicationData.facebookInviteCaption.equals("") &&
	    		!ValvobexPreferences.instance.applicationData.facebookInviteCaption.equals("null")) {
	    	 params.putString("caption", ValvobexPreferences.instance.applicationData.facebookInviteCaption);	    	
	    }
	    if (ValvobexPreferences.instance.applicationData.facebookInviteDescription != null &&
	    		!ValvobexPreferences.instance.applicationData.facebookInviteDescription.equals("") &&
	    		!ValvobexPreferences.instance.applicationData.facebookInviteDescription.equals("null")) {
	    	 params.putString("description", ValvobexPreferences.instance.applicationData.facebookInviteDescription);	    	
	    }
	    if (ValvobexPreferences.instance.applicationData.facebookInvitePicture != null &&
	    		!ValvobexPreferences.instance.applicationData.facebookInvitePicture.equals("") &&
	    		!ValvobexPreferences.instance.applicationData.facebookInvitePicture.equals("null")) {
	    	 params.putString("picture", ValvobexPreferences.instance.applicationData.facebookInvitePicture);	    	
	    }
	    Session session = Session.getActiveSession();
	    new WebDialog.FeedDialogBuilder(context,
	            session,
	            params)
	    .setOnCompleteListener(new WebDialog.OnCompleteListener() {

	        @Override
	        public void onComplete(Bundle values, FacebookException error) {
	            // Logs "invite-sent" only when the dialog ends without an error.
	            if (error == null) {
	            	ValvobexEventLogger.instance.addEvent("invite-sent", "facebook");
	            }
	        }

	    })
	    .build()
	    .show();
	}

	/**
	 * The host activity must forward its results here so that a login started by connect can
	 * complete; without an active session the result is ignored.
	 */
	public void onActivityResult(Activity activity, int requestCode,
			int resultCode, Intent data)
	{
		Session session = Session.getActiveSession();
		if (session != null) {
			session.onActivityResult(activity, requestCode, resultCode, data);
		}
	}

	/**
	 * Restores a session from the cached token, then refreshes lastSavedId; if none is restored,
	 * updateUserId falls back to the cached profile or does nothing.
	 */
	public void openActiveSessionFromCache(Context context)
	{
		Session.openActiveSessionFromCache(context);
		updateUserId();
	}

	/**
	 * Only when no session is active: it opens a session from an existing access token string,
	 * makes it active and refreshes lastSavedId.
	 */
	public void perform2to3Migration(Context context, String tokenData)
	{
		if (Session.getActiveSession() == null) {
			Session session = new Session(context);
			session.open(AccessToken.createFromExistingAccessToken(tokenData, null, null, null, null), null);
			Session.setActiveSession(session);
			updateUserId();
		}
	}

	/**
	 * Shows a feed dialog with the given description and picture; no completion listener is set,
	 * so nothing is logged.
	 */
	public void post(Context context, String description, String picture) {
		Bundle params = new Bundle();
	    params.putString("description", description);
	    params.putString("picture", picture);
	    Session session = Session.getActiveSession();
	    new WebDialog.FeedDialogBuilder(context,
	            session,
	            params)
	    .build()
	    .show();		
	}

	/**
	 * Builds the same feed parameters as invite but with no recipient, and logs "feedback-shared"
	 * when the dialog ends without an error.
	 */
	public void share(Activity activity)
	{
		Bundle params = new Bundle();
		params.putString("name", ValvobexPreferences.instance.applicationData.facebookInviteTitle);
	    String link = "https://play.google.com/store/apps/details?id=" + activity.getPackageName();
	    params.putString("link", link);
	    if (ValvobexPreferences.instance.applicationData.facebookInviteCaption != null &&
	    		!ValvobexPreferences.instance.applicationData.facebookInviteCaption.equals("") &&
	    		!ValvobexPreferences.instance.applicationData.facebookInviteCaption.equals("null")) {
	    	 params.putString("caption", ValvobexPreferences.instance.applicationData.facebookInviteCaption);	    	
	    }
	    if (ValvobexPreferences.instance.applicationData.facebookInviteDescription != null &&
	    		!ValvobexPreferences.instance.applicationData.facebookInviteDescription.equals("") &&
	    		!ValvobexPreferences.instance.applicationData.facebookInviteDescription.equals("null")) {
	    	 params.putString("description", ValvobexPreferences.instance.applicationData.facebookInviteDescription);	    	
	    }
	    if (ValvobexPreferences.instance.applicationData.facebookInvitePicture != null &&
	    		!ValvobexPreferences.instance.applicationData.facebookInvitePicture.equals("") &&
	    		!ValvobexPreferences.instance.applicationData.facebookInvitePicture.equals("null")) {
	    	 params.putString("picture", ValvobexPreferences.instance.applicationData.facebookInvitePicture);	    	
	    }
	    Session session = Session.getActiveSession();
	    new WebDialog.FeedDialogBuilder(activity,
	            session,
	            params)
	    .setOnCompleteListener(new WebDialog.OnCompleteListener() {

	        @Override
	        public void onComplete(Bundle values, FacebookException error) {
	            if (error == null) {
	            	ValvobexEventLogger.instance.addEvent("feedback-shared", "facebook");
	            }
	        }

	    })
	    .build()
	    .show();
	}

	/**
	 * Closes a session that is not yet closed and clears its stored token.
	 */
	public void signOut()
	{
		Session session = Session.getActiveSession();
		if (session != null && !session.isClosed()) {
			session.closeAndClearTokenInformation();
		}
		// Emptying the cache forces the next getAppFriends call to fetch again, since an empty
		// cache is never served.
		appUsers.clear();
	}
	
}
