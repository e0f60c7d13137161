/*
 * Shows the find-and-invite menu: a find-friends row with a badge of unfollowed users, a
 * suggestions row for a signed-in, non-anonymous user, and Facebook and Twitter rows that offer
 * either a connect button or the invite list. onCreate builds the rows and registers the activity
 * with the friends controller and the general controller. onDestroy unregisters it. Controller
 * callbacks may arrive on any thread, so gotUnfollowedFriends and gotUserData redraw the badge and
 * rows through runOnUiThread. gotUserData reuses setSocialNetworkItem for the network rows, and
 * the other observer callbacks are empty.
 */
package com.valvobex.features.invite;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.valvobex.controller.ValvobexController;
import com.valvobex.controller.ValvobexControllerObserver;
import com.valvobex.controller.ValvobexFriendsController;
import com.valvobex.controller.ValvobexFriendsControllerObserver;
import com.valvobex.events.ValvobexEventLogger;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.features.ValvobexListItem;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;

public class ValvobexFindFriendsRootActivity extends ValvobexFeatureActivity implements ValvobexControllerObserver,
		ValvobexFriendsControllerObserver {

	@Override
	public void closeButtonClicked() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ValvobexResources.getResourceId("layout/valvobex_find_friends_root"));

		// Paired with the unregister calls in onDestroy; from here on gotUnfollowedFriends and
		// gotUserData may be called to refresh the rows built below.
		ValvobexFriendsController.registerObserver(this);
		ValvobexController.registerObserver(this);

		ValvobexEventLogger.instance.addFeatureViewedEvent("findfriends");

		initTitleBar("invite", "Find & Invite Friends");

		//@formatter:off
		final ValvobexListItem findFriends = (ValvobexListItem) findViewById(ValvobexResources.getResourceId("id/valvobexFindFriends"));
        findFriends.setImage(ValvobexResources.getResourceId("drawable/valvobex_find_friends_icon"), false);
        findFriends.setText1(getString(ValvobexResources.getResourceId("string/valvobex_text_find_friends_title")));
        findFriends.setText2(getString(ValvobexResources.getResourceId("string/valvobex_text_find_friends_description")));
        // The badge starts from the controller's current count and is later updated by
        // gotUnfollowedFriends.
        findFriends.setBadge(ValvobexFriendsController.instance.getUnfollowedUsersNumber());

		final ValvobexListItem suggestions = (ValvobexListItem) findViewById(ValvobexResources.getResourceId("id/valvobexSuggestions"));
		// Here the row can only be hidden; gotUserData is where it is made visible again once a
		// non-anonymous user exists.
		if (ValvobexPreferences.instance.user == null || ValvobexPreferences.instance.user.isAnonymous()) {
			suggestions.setVisibility(View.GONE);
		}
		suggestions.setImage(ValvobexResources.getResourceId("drawable/valvobex_suggestions_icon"), false);
		suggestions.setText1(getString(ValvobexResources.getResourceId("string/valvobex_text_suggestions_title")));
		suggestions.setText2(getString(ValvobexResources.getResourceId("string/valvobex_text_suggestions_description")));
	      
	    final ValvobexListItem facebook = (ValvobexListItem) findViewById(ValvobexResources.getResourceId("id/valvobexFacebook"));
        facebook.setImage(ValvobexResources.getResourceId("drawable/valvobex_facebook_icon"), false);
        facebook.setText1(getString(ValvobexResources.getResourceId("string/valvobex_text_facebook_title")));
        facebook.setText2(getString(ValvobexResources.getResourceId("string/valvobex_text_facebook_invite_description")));
        setSocialNetworkItem(facebook, "facebook");
        
        final ValvobexListItem twitter = (ValvobexListItem) findViewById(ValvobexResources.getResourceId("id/valvobexTwitter"));
        twitter.setImage(ValvobexResources.getResourceId("drawable/valvobex_twitter_icon"), false);
        twitter.setText1(getString(ValvobexResources.getResourceId("string/valvobex_text_twitter_title")));
        twitter.setText2(getString(ValvobexResources.getResourceId("string/valvobex_text_twitter_invite_description")));
        setSocialNetworkItem(twitter, "twitter");
	      
	    findFriends.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(ValvobexFindFriendsRootActivity.this, ValvobexFindFriendsActivity.class);
					// Both rows start their screens with the same general request code, so their
					// results cannot be told apart by code.
					startActivityForResult(intent, VALVOBEX_GENERAL_REQUEST_CODE);
				}
			});
	    
	    suggestions.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(ValvobexFindFriendsRootActivity.this, ValvobexSuggestionsActivity.class);
					startActivityForResult(intent, VALVOBEX_GENERAL_REQUEST_CODE);
				}
			});
	    //@formatter:on
	}

	/**
	 * Sets a network row's behaviour from the current connection state. An unconnected network
	 * gets a connect button for that network. A connected one has the button cleared with null and
	 * gets a click that opens the invite list. It runs from onCreate and again from gotUserData,
	 * so a row can change mode after new user data arrives.
	 */
	final void setSocialNetworkItem(ValvobexListItem item, final String network) {
		if (!ValvobexPreferences.isUserConnectedTo(network)) {
			item.setConnectButton(this, network);
		} else {
			item.setConnectButton(this, null);
			item.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(ValvobexFindFriendsRootActivity.this, ValvobexInviteActivity.class);
					// The invite screen picks its title and its friend source from this network
					// extra.
					intent.putExtra("network", network);
					intent.putExtra("action", "login");
					startActivityForResult(intent, VALVOBEX_GENERAL_REQUEST_CODE);
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		ValvobexFriendsController.unregisterObserver(this);
		ValvobexController.unregisterObserver(this);
	}

	public void gotFollowers() {
	}

	public void gotNearby() {
	}

	/**
	 * Called when the controller has a new unfollowed-friends count; the row is looked up again by
	 * id and its badge is set on the UI thread.
	 */
	public void gotUnfollowedFriends() {
		runOnUiThread(new Runnable() {
			public void run() {
				final ValvobexListItem findFriends = (ValvobexListItem) findViewById(ValvobexResources.getResourceId("id/valvobexFindFriends"));
				findFriends.setBadge(ValvobexFriendsController.instance.getUnfollowedUsersNumber());

			}
		});
	}

	public void gotApplicationData() {
	}

	/**
	 * Rebuilds both network rows and the suggestions visibility from the latest preferences on the
	 * UI thread; the reset flag is not used. Unlike onCreate, this code can make the suggestions
	 * row visible again, for example once the stored user is non-null and no longer anonymous.
	 */
	public void gotUserData(final boolean reset) {
		runOnUiThread(new Runnable() {
			public void run() {
				final ValvobexListItem facebook = (ValvobexListItem) findViewById(ValvobexResources.getResourceId("id/valvobexFacebook"));
				setSocialNetworkItem(facebook, "facebook");
				
				final ValvobexListItem twitter = (ValvobexListItem) findViewById(ValvobexResources.getResourceId("id/valvobexTwitter"));
				setSocialNetworkItem(twitter, "twitter");

				final ValvobexListItem suggestions = (ValvobexListItem) findViewById(ValvobexResources.getResourceId("id/valvobexSuggestions"));
				if (ValvobexPreferences.instance.user == null || ValvobexPreferences.instance.user.isAnonymous()) {
					suggestions.setVisibility(View.GONE);
				} else {
					suggestions.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	public void userScoreCoinsUpdated() {
	}

	public void userCreated() {
	}
}
