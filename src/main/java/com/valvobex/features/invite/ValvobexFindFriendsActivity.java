package com.valvobex.features.invite;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.valvobex.controller.ValvobexFriendsController;
import com.valvobex.controller.ValvobexFriendsControllerObserver;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexDisplayUtils;

/**
 * The find friends activity. The activity shows a list of two sections - the
 * Facebook section and the Twitter section. Clicking on the buttons of these
 * sections either connects the user to the social network or follows all the
 * users of this network which are using Valvobex.
 */
public class ValvobexFindFriendsActivity extends ValvobexFeatureActivity implements
		ValvobexFriendsControllerObserver {
	/**
	 * Created in onCreate and read by updateList; observer callbacks arriving before onCreate has
	 * set it would find it null.
	 */
	ValvobexFindFriendsAdapter adapter;
	/**
	 * Read by the adapter on every getCount and getItem call to choose between the two-section
	 * list and the flat search-result list.
	 */
	public boolean hasSearch;
	public EditText searchEdit;

	/**
	 * Updates the list used in the adapter.
	 */
	final void updateList() {
		// Update the list inside the UI thread.
		runOnUiThread(new Runnable() {
			// Observer callbacks may arrive on any thread, so the adapter is only notified here on
			// the UI thread, where getCount rebuilds the counts or search results.
			public void run() {
				// Update the adapter so the UI will know about
				// the updated underlying list.
				adapter.notifyDataSetChanged();

				// Every list update also hides the progress bar, including updates triggered only
				// by typing in the search box.
				ValvobexDisplayUtils
						.setProgressBar(ValvobexFindFriendsActivity.this, false);
			}
		});
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.valvobex.controller.ValvobexFriendsControllerObserver#gotFollowers()
	 */
	public void gotFollowers() {
		// Update the list.
		updateList();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.valvobex.controller.ValvobexFriendsControllerObserver#gotNearby()
	 */
	public void gotNearby() {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.valvobex.controller.ValvobexFriendsControllerObserver#gotUnfollowedFriends
	 * ()
	 */
	public void gotUnfollowedFriends() {
		// Update the list.
		updateList();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(ValvobexResources
				.getResourceId("layout/valvobex_find_friends"));

		// Init the title of the activity.
		initTitleBar().setTitle(
				getString(ValvobexResources
						.getResourceId("string/valvobex_text_find_friends_title")));

		// Start listening to follow events in Valvobex. This will let
		// this screen know when the list data should be updated.
		ValvobexFriendsController.registerObserver(this);

		// Set the list view and the adapter.
		final ListView list = (ListView) findViewById(ValvobexResources
				.getResourceId("id/valvobexList"));
		// The adapter reads searchEdit from this activity, which is assigned further down, so any
		// getView before that assignment with hasSearch set would fail; hasSearch starts false, so
		// the regular path runs first.
		adapter = new ValvobexFindFriendsAdapter(this);
		list.setAdapter(adapter);

		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView parent, View view, int pos,
					long id) {
			}
		});

		// Set the search edit view.
		searchEdit = (EditText) findViewById(ValvobexResources
				.getResourceId("id/valvobexSearch"));
		searchEdit.addTextChangedListener(new TextWatcher() {

			// hasSearch is derived from the field's current text rather than from the change
			// counts, so clearing the field returns the list to the two sections.
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Check if the change caused text to be inside
				// the edit text.
				if (searchEdit.getText().length() == 0) {
					hasSearch = false;
				} else {
					hasSearch = true;
				}

				// Update the displayed list.
				updateList();
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	protected void onDestroy() {
		// Unregistering after super.onDestroy still happens before the activity is released, so no
		// further callbacks reach it.
		super.onDestroy();

		// Stop listening to Valvobex follow calls.
		ValvobexFriendsController.unregisterObserver(this);
	}
}
