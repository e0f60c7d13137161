/*
 * Lists suggested users to follow. onCreate registers with the friends and suggestions controllers
 * and sets up a user adapter that shows follower counts but no city or distance. It then requests
 * suggestions and shows a progress bar. When gotSuggestions arrives, the list is filled and the
 * bar hidden, and the screen shows either the suggestions with a follow-all button or a no-users
 * layout. gotFollowers only redraws the list, and onDestroy unregisters both observers.
 */
package com.valvobex.features.invite;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.valvobex.controller.ValvobexFriendsController;
import com.valvobex.controller.ValvobexFriendsControllerObserver;
import com.valvobex.controller.ValvobexSuggestionsController;
import com.valvobex.controller.ValvobexSuggestionsControllerObserver;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.features.ValvobexTitleBar;
import com.valvobex.features.profile.ValvobexUserAdapter;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexActionUtils;
import com.valvobex.utils.ValvobexDisplayUtils;

public class ValvobexSuggestionsActivity extends ValvobexFeatureActivity implements ValvobexFriendsControllerObserver, ValvobexSuggestionsControllerObserver {
	ValvobexUserAdapter adapter;

	/**
	 * Redraws the existing rows on the UI thread without fetching or replacing their users.
	 */
	public void gotFollowers() {
		runOnUiThread(new Runnable() {
			public void run() {
				adapter.notifyDataSetChanged();
			}
		});
	}

	public void gotNearby() {
	}

	public void gotSuggestions() {
		runOnUiThread(new Runnable() {
			public void run() {
				adapter.setUsers(ValvobexSuggestionsController.instance.users);
				adapter.notifyDataSetChanged();

				ValvobexDisplayUtils.setProgressBar(ValvobexSuggestionsActivity.this, false);

				if (ValvobexSuggestionsController.instance.users.size() > 0) {
					final Button buttonFollowAll = (Button) findViewById(ValvobexResources.getResourceId("id/valvobexFollowAll"));
					// With one suggestion the plain follow-all text is used. With more, the count
					// goes into the format string, so 3 users give the people variant filled with
					// 3.
					if (ValvobexSuggestionsController.instance.users.size() < 2) {
						buttonFollowAll.setText(getString(ValvobexResources.getResourceId("string/valvobex_text_follow_all_button")));
					} else {
						buttonFollowAll.setText(String.format(getString(ValvobexResources.getResourceId("string/valvobex_text_follow_all_people_button")),
								ValvobexSuggestionsController.instance.users.size()));
					}
					findViewById(ValvobexResources.getResourceId("id/valvobexFollowAllLayout")).setVisibility(View.VISIBLE);
					findViewById(ValvobexResources.getResourceId("id/valvobexSuggestionsLayout")).setVisibility(View.VISIBLE);
					findViewById(ValvobexResources.getResourceId("id/valvobexSuggestionsNoUsersLayout")).setVisibility(View.GONE);
				} else {
					// An empty result swaps the suggestions layout for the no-users layout.
					findViewById(ValvobexResources.getResourceId("id/valvobexSuggestionsLayout")).setVisibility(View.GONE);
					findViewById(ValvobexResources.getResourceId("id/valvobexSuggestionsNoUsersLayout")).setVisibility(View.VISIBLE);
				}
			}
		});
	}

	public void gotUnfollowedFriends() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ValvobexResources.getResourceId("layout/valvobex_suggestions"));

		ValvobexFriendsController.registerObserver(this);
		ValvobexSuggestionsController.registerObserver(this);

		ValvobexTitleBar titleBar = initTitleBar();
		titleBar.setTitle(getString(ValvobexResources.getResourceId("string/valvobex_text_suggestions_title")));

		adapter = new ValvobexUserAdapter(null, this);
		adapter.setDisplayCity(false);
		adapter.setDisplayDistance(false);
		adapter.setDisplayFollowers(true);

		// Requested after the adapter exists, since gotSuggestions fills that adapter.
		ValvobexSuggestionsController.instance.doGetSuggestions(true);

		findViewById(ValvobexResources.getResourceId("id/valvobexFollowAll")).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Passes the controller's whole current suggestion list to followUsers in one
				// call.
				ValvobexActionUtils.followUsers(ValvobexSuggestionsController.instance.users);
			}
		});

		((ListView) findViewById(ValvobexResources.getResourceId("id/valvobexList"))).setAdapter(adapter);

		ValvobexDisplayUtils.setProgressBar(this, true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Undoes the two registrations made in onCreate.
		ValvobexFriendsController.unregisterObserver(this);
		ValvobexSuggestionsController.unregisterObserver(this);
	}
}
