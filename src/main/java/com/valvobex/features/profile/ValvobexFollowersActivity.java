/*
 * Lists the followers or the followed users of one user, fetched from the server and shown through
 * a user adapter with a live search filter. onCreate picks the user from the "user" intent extra,
 * or the stored signed-in user when that extra is absent, and reads the "followers" flag to choose
 * the list and the title. getUsers fills the adapter on the UI thread and hides the progress bar.
 * The text watcher keeps hasSearch in step with the search box, and the adapter reads it and the
 * lowercased text back through isSearching and getSearchString. The activity registers as a
 * friends-controller observer in onCreate and unregisters in onDestroy, and redraws on
 * gotFollowers.
 */
package com.valvobex.features.profile;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.ListView;

import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexUser;
import com.valvobex.controller.ValvobexFriendsController;
import com.valvobex.controller.ValvobexFriendsControllerObserver;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.features.ValvobexTitleBar;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.general.ValvobexUserIdentifier;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexUserRepository;

import java.util.List;

public class ValvobexFollowersActivity extends ValvobexFeatureActivity implements 
															ValvobexFriendsControllerObserver, 
															ValvobexSearchableUserListActivity  {

	
	/**
	 * True shows the followers of user; false shows the users that user follows. Defaults to false
	 * when the extra is missing.
	 */
	private boolean followers;
	private ValvobexUser user;
	ValvobexUserAdapter adapter;
	public EditText searchEdit;
	/**
	 * True while the search box holds at least one character.
	 */
	public boolean hasSearch;
	
	@Override
	@SuppressLint("DefaultLocale")
	public String getSearchString(){
		// Lowercased so the adapter can compare names without regard to case.
		return searchEdit.getText().toString().toLowerCase();
	}
	
	protected void getUsers(){
		// Get users from server.
		ValvobexProtocolWrapper protocol = new ValvobexProtocolWrapper(new ValvobexEventListener() {
			@Override
			public void gotUsers(final List users) {
				// Set users, and redraw.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ValvobexDisplayUtils.setProgressBar(ValvobexFollowersActivity.this, false);
						adapter.setUsers(users);
						adapter.notifyDataSetChanged();
					}	
				});
			}	
			
		});
		// Both calls take the same user, and their results come back through the same gotUsers
		// callback.
		if (followers){
			protocol.getOtherFollowers(user);
		} else {
			protocol.getOtherFollowings(user);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ValvobexResources.getResourceId("layout/valvobex_followers"));
		
		// Must be matched by unregisterObserver in onDestroy so the controller does not keep
		// calling a destroyed activity.
		ValvobexFriendsController.registerObserver(this);
		
		ValvobexTitleBar bar = initTitleBar();
		
		// With no identifier the screen shows the signed-in user's own lists; otherwise the user
		// is looked up in the repository by app and user id.
		ValvobexUserIdentifier identifier = (ValvobexUserIdentifier) getIntent().getSerializableExtra("user");
		if (identifier == null) {
			user = ValvobexPreferences.instance.user;
		} else {
			user = ValvobexUserRepository.instance.getUser(identifier.appId, identifier.userId);
		}
		followers = getIntent().getBooleanExtra("followers", false);
		
		// The adapter must exist before getUsers runs, because the reply callback writes into it.
		adapter = new ValvobexUserAdapter(this, this);
		adapter.setDisplayCity(false);
		adapter.setDisplayDistance(false);
		adapter.setDisplayFollowers(false);	
		getUsers();		
		
		if (followers) {
			bar.setTitle(getString(ValvobexResources.getResourceId("string/valvobex_text_followers_title")));
		} else {
			bar.setTitle(getString(ValvobexResources.getResourceId("string/valvobex_text_following_title")));
		}
		
		searchEdit = (EditText) findViewById(ValvobexResources.getResourceId("id/valvobexSearch"));
		
		
		searchEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Only toggles the flag and redraws; the filtering happens in the adapter when it
				// asks isSearching and getSearchString.
				if (searchEdit.getText().length() == 0) {
					hasSearch = false;
				} else {
					hasSearch = true;
				}
				adapter.notifyDataSetChanged();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {}
		});
		
		
		ListView list = (ListView) findViewById(ValvobexResources.getResourceId("id/valvobexList"));
		list.setAdapter(adapter);
		
		// Turned on here and turned off in the gotUsers callback once the list arrives.
		ValvobexDisplayUtils.setProgressBar(this, true);
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ValvobexFriendsController.unregisterObserver(this);
	}
	
	@Override
	public void gotNearby() {
	}
	
	/**
	 * Follow state may have changed, so the visible rows are redrawn from data the adapter already
	 * holds.
	 */
	@Override
	public void gotFollowers() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
			}
		});
	}
	
	@Override
	public void gotUnfollowedFriends() {
	}

	@Override
	public boolean isSearching() {
		return hasSearch;
	}
}
