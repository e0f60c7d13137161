/*
 * Holds one shared Twitter client and the state built around it: the consumer keys read from
 * properties, the signed-in user's id and profile, and the friend lists collected from paged
 * friend-id lookups. Friend loading walks Twitter's cursor pages on background threads through
 * getFriendIds, which reports each page to a ValvobexTwitterListener. Each non-empty page is
 * either matched against the Valvobex server in batches of up to 200 ids, or resolved into
 * profiles in batches of up to 100 through lookupUsers. The cursor field carries the walk from
 * page to page, and appUsersId marks which account the cached appUsers belong to. Access tokens
 * are saved in ValvobexPreferences so that authenticate can restore a session.
 */
package com.valvobex.twitter;

import android.app.Activity;
import android.content.Intent;

import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexSocialNetworkUser;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexProperties;
import com.valvobex.utils.ValvobexLogger;
import com.valvobex.utils.ValvobexUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import twitter4j.IDs;
import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class ValvobexTwitterAgent {

	public interface ValvobexTwitterAgentListener {
		void onUserDetailsSaved();
	}
	
	public static ValvobexTwitterAgent instance = new ValvobexTwitterAgent();
	/**
	 * Users the Valvobex server returned for the signed-in account's friends. getAppFriends reuses
	 * them while appUsersId equals lastSavedId.
	 */
	public List appUsers = new ArrayList();

	public RequestToken requestToken = null;
	/**
	 * Maximum number of friend ids sent to the Valvobex server in one request.
	 */
	protected static final int VALVOBEX_SERVER_LIMIT = 200;
	/**
	 * Next friend-id page to request. A value of 0 means start, which getFriendIds turns into
	 * Twitter's first-page cursor of -1. A walk that reaches its last page leaves this at 0.
	 */
	int cursor = 0;
	/**
	 * Twitter user id of the account whose access token is active, taken from the saved token or a
	 * newly granted one.
	 */
	long lastSavedId;
	protected static final int TWITTER_SERVER_LIMIT = 100;
	/**
	 * Membership check for allUsers, so a user seen on more than one page is added once.
	 * Deduplication depends on how ValvobexSocialNetworkUser defines equality.
	 */
	public Set allUsersSet = new HashSet();
	public List allUsers = new ArrayList();
	/**
	 * Whether consumer keys have been set on the client. setCredentials applies its keys only
	 * while this is false.
	 */
	private boolean oAuthSet = false;
	public Twitter twitter = null;
	private String twitterAppToken = null;
	private String twitterAppSecret = null;
	private User twitterUser;
	
	/**
	 * The lastSavedId value at the time appUsers was last filled, used to detect a switch of
	 * account.
	 */
	protected long appUsersId;

	private String getPublishString() {
		String description = ValvobexPreferences.instance.applicationData.twitterInviteDescription;
		if (description == null)
			description = "";

		String link = ValvobexPreferences.instance.applicationData.twitterInviteLink;
		if (link == null)
			link = "";

		String via = " via @"
				+ ValvobexPreferences.instance.applicationData.twitterAppAccount;
		if (ValvobexPreferences.instance.applicationData.twitterAppAccount == null
				|| ValvobexPreferences.instance.applicationData.twitterAppAccount
						.equals(""))
			via = "";

		return description + " " + link + via;
	}

	public ValvobexTwitterAgent() {
		twitter = new TwitterFactory().getInstance();
		twitterAppToken = (String) ValvobexProperties.instance.properties
				.get("twitter.app.token");
		twitterAppSecret = (String) ValvobexProperties.instance.properties
				.get("twitter.app.secret");
		if (twitterAppToken == null || twitterAppToken.equals("")) {
			ValvobexLogger
					.e("twitter.app.token is still empty, in order to use Twitter, you need to set it on the valvobex.properties file. See the How-To section under Resources in http://dev.sdk.example");
			twitterAppToken = "";
		}
		if (twitterAppSecret == null || twitterAppSecret.equals("")) {
			ValvobexLogger
					.e("twitter.app.secret is still empty, in order to use Twitter, you need to set it on the valvobex.properties file. See the How-To section under Resources in http://dev.sdk.example");
			twitterAppSecret = "";
		}

		// Keys are set only when both values are present. Otherwise the client stays unkeyed until
		// getRequestToken or setCredentials supplies them.
		if (!twitterAppToken.equals("") && !twitterAppSecret.equals("")) {
			twitter.setOAuthConsumer(twitterAppToken, twitterAppSecret);
			oAuthSet = true;
		}
	}

	public static boolean isEnabled() {
		return (instance.twitterAppToken != null && !instance.twitterAppToken
				.equals(""));
	}

	/**
	 * Requests the page at cursor. An empty page stores appUsersId and reports appUsers. Otherwise
	 * the ids go to the server in slices of at most 200; for example, 450 ids become requests of
	 * 200, 200 and 50. Each reply is appended and reported, so the listener can be called several
	 * times with a growing list. A nonzero next cursor fetches the following page.
	 */
	final void internalGetAppFriends(final ValvobexEventListener listener) {
		getFriendIds(cursor, new ValvobexTwitterListener() {
			@Override
			public void gotFriends(int nextCursor, List friendIds) {
				if (friendIds.size() == 0) {
					appUsersId = lastSavedId;
					// Got all friends
					listener.gotUsers(appUsers);
				} else {
					for (int offset = 0; offset < friendIds.size(); offset += VALVOBEX_SERVER_LIMIT) {
						int limit = Math.min(VALVOBEX_SERVER_LIMIT,
								friendIds.size() - offset);
						List list = friendIds.subList(offset, offset + limit);
						String joinedIds = ValvobexUtils.joinStrings(list,
								",");

						new ValvobexProtocolWrapper(new ValvobexEventListener() {
							@Override
							public void gotUsers(List users) {
								appUsers.addAll(users);
								appUsersId = lastSavedId;
								listener.gotUsers(appUsers);
							}
						}).getSocialNetworkFriends("twitter", joinedIds);
					}

					cursor = nextCursor;
					if (nextCursor != 0) {
						// not done yet
						internalGetAppFriends(listener);
					}
				}
			}
		});

	}

	/**
	 * Collects a profile for every friend id, page by page. Each page is split into lookupUsers
	 * calls of at most 100 ids; for example, 250 ids give calls of 100, 100 and 50. The sorted
	 * list is delivered once, when the last page (next cursor 0) or an empty page is reached, or
	 * after a lookup failure.
	 */
	final void internalGetFriends(final ValvobexEventListener listener) {
		getFriendIds(cursor, new ValvobexTwitterListener() {
			@Override
			public void gotFriends(int nextCursor, List friendIds) {
				if (friendIds.size() == 0) {
					// Got all friends
					sortFriends();
					listener.gotSocialNetworkUsers(allUsers);
				} else {
					try {
						for (int offset = 0; offset < friendIds.size(); offset += TWITTER_SERVER_LIMIT) {
							int limit = Math.min(TWITTER_SERVER_LIMIT,
									friendIds.size() - offset);
							List friendIdsArg = friendIds.subList(offset,
									offset + limit);
							long[] friendIdsArray = new long[friendIdsArg
									.size()];
							int i = 0;
							for (Iterator iterator = friendIdsArg.iterator(); iterator
									.hasNext();) {
								Long next = (Long) iterator.next();
								friendIdsArray[i++] = next.longValue();
							}

							ResponseList users = twitter
									.lookupUsers(friendIdsArray);
							for (Iterator iterator = users.iterator(); iterator
									.hasNext();) {
								User user = (User) iterator.next();
								ValvobexSocialNetworkUser socialUser = new ValvobexSocialNetworkUser();
								socialUser.firstName = user.getName();
								socialUser.screenName = user.getScreenName();
								socialUser.userId = user.getId();
								socialUser.photoUrl = user
										.getProfileImageURL().toString();
								if (!allUsersSet.contains(socialUser)) {
									allUsers.add(socialUser);
									allUsersSet.add(socialUser);
								}
							}
						}

						cursor = nextCursor;
						if (nextCursor != 0) {
							// not done yet
							internalGetFriends(listener);
						} else {
							sortFriends();
							listener.gotSocialNetworkUsers(allUsers);
						}
					} catch (TwitterException e) {
						e.printStackTrace();
						// The friends loaded before the failure are delivered.
						sortFriends();
						listener.gotSocialNetworkUsers(allUsers);
					}
				}
			}

		});
	}

	/**
	 * Orders allUsers by firstName in ascending order using String.compareTo, so the ordering is
	 * case-sensitive.
	 */
	final void sortFriends() {
		Collections.sort(allUsers, new Comparator() {

			public int compare(ValvobexSocialNetworkUser arg0,
					ValvobexSocialNetworkUser arg1) {
				return arg0.firstName.compareTo(arg1.firstName);
			}

			@Override
			public int compare(Object arg0, Object arg1) {
				return compare((ValvobexSocialNetworkUser) arg0,
						(ValvobexSocialNetworkUser) arg1);
			}
		});
	}

	/**
	 * Returns false when no token is stored. Otherwise it installs the stored token and secret on
	 * the client and records the user id the token reports.
	 */
	public boolean authenticate() {
		if (ValvobexPreferences.instance.userInfo.twitterAuthToken == null
				|| ValvobexPreferences.instance.userInfo.twitterAuthToken
						.equals(""))
			return false;

		AccessToken savedAccessToken = new AccessToken(
				ValvobexPreferences.instance.userInfo.twitterAuthToken,
				ValvobexPreferences.instance.userInfo.twitterAuthSecret);
		twitter.setOAuthAccessToken(savedAccessToken);

		// remember this as saved user
		lastSavedId = savedAccessToken.getUserId();

		return true;
	}
	
	/**
	 * Blanks the stored token and secret and writes the preferences, so the next authenticate()
	 * returns false. The client's current access token is left as it is.
	 */
	public void cancelAuth() {
		ValvobexPreferences.instance.userInfo.twitterAuthToken = "";
		ValvobexPreferences.instance.userInfo.twitterAuthSecret = "";
		ValvobexPreferences.instance.write();
	}

	/**
	 * Blocking network call. On failure the exception is printed and twitterUser keeps its
	 * previous value.
	 */
	public void doGetUser() {
		try {
			twitterUser = twitter.showUser(lastSavedId);
		} catch (TwitterException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Answers from the cache only when the cache is non-empty and was filled for the current
	 * account. Otherwise it fetches again, starting from the current cursor.
	 */
	public void getAppFriends(ValvobexEventListener listener) {
		if (lastSavedId == appUsersId && appUsers.size() > 0) {
			listener.gotUsers(appUsers);
		} else {
			// clear app users loaded for another account
			appUsers.clear();
			internalGetAppFriends(listener);
		}
	}

	public void getFriendIds(final int cursor,
			final ValvobexTwitterListener listener) {
		// fetches the friend ids on a background thread
		Thread t = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					List friendIds = new ArrayList();
					IDs friendsIDs = twitter
							.getFriendsIDs(cursor == 0 ? -1 : cursor);
					long[] ids = friendsIDs.getIDs();
					for (long l : ids) {
						friendIds.add(l);
					}
					// A next cursor of 0 from Twitter means there are no more pages.
					listener.gotFriends((int) friendsIDs.getNextCursor(),
							friendIds);
				} catch (TwitterException e) {
					e.printStackTrace();
					// An empty page ends the caller's walk with what it has so far.
					listener.gotFriends(0, new ArrayList());
				}
			}
		});
		t.start();
	}

	/**
	 * Clears earlier results before walking the pages, so allUsers holds only the friends found by
	 * this call.
	 */
	public void getFriends(ValvobexEventListener listener) {
		// clear previously loaded friends
		allUsers.clear();
		allUsersSet.clear();

		internalGetFriends(listener);
	}

	public Long getId() {
		return lastSavedId;
	}

	/**
	 * Replaces the client with a new one keyed with the stored consumer values, which drops any
	 * access token the previous client held. It then requests a token bound to callbackUrl,
	 * blocking on the network.
	 */
	public RequestToken getRequestToken(String callbackUrl)
			throws TwitterException {
		twitter = new TwitterFactory().getInstance();
		twitter.setOAuthConsumer(twitterAppToken,
				twitterAppSecret);
		requestToken = twitter.getOAuthRequestToken(callbackUrl);
		oAuthSet = true;
		return requestToken;
	}

	public User getUser() {
		return twitterUser;
	}

	public void invite(Activity activity, String id) {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		// Adds a mention in front of the text; for example, id "bob" gives "@bob " followed by the
		// publish text.
		i.putExtra(Intent.EXTRA_TEXT, "@" + id + " " + getPublishString());
		activity.startActivity(Intent.createChooser(i, "Invite"));
	}

	/**
	 * Exchanges the verifier for an access token, installs it on the client and saves the token
	 * and secret. It then records the user id and loads that user's profile.
	 */
	public void saveUserDetails(boolean replaceDetails, String oauthVerifier,
			RequestToken reqToken) throws TwitterException {
		AccessToken accessToken = twitter.getOAuthAccessToken(reqToken,
				oauthVerifier);
		twitter.setOAuthAccessToken(accessToken);

		ValvobexPreferences.instance.userInfo.twitterAuthToken = accessToken.getToken();
		ValvobexPreferences.instance.userInfo.twitterAuthSecret = accessToken.getTokenSecret();
		ValvobexPreferences.instance.write();

		lastSavedId = accessToken.getUserId();
		twitterUser = twitter.showUser(lastSavedId);
	}

	/**
	 * Always updates the stored values, but they reach the client only if no consumer keys were
	 * set before. getRequestToken later builds its client from these stored values.
	 */
	public void setCredentials(String token, String secret) {
		twitterAppToken = token;
		twitterAppSecret = secret;
		if (!oAuthSet) {
			twitter.setOAuthConsumer(twitterAppToken, twitterAppSecret);
			oAuthSet = true;
		}
	}

	public void share(Activity activity) {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_TEXT, getPublishString());
		activity.startActivity(Intent.createChooser(i, "Share"));
	}

	/**
	 * Drops the client's access token, the stored token fields and the app-user cache. Preferences
	 * change in memory here; cancelAuth is the method that writes them.
	 */
	public void signOut() {
		twitter.setOAuthAccessToken(null);

		ValvobexPreferences.instance.userInfo.twitterAuthToken = null;
		ValvobexPreferences.instance.userInfo.twitterAuthSecret = null;
		appUsers.clear();

	}

}
