package com.valvobex.features.invite;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.valvobex.api.ValvobexEventListener;
import com.valvobex.facebook.ValvobexFacebookAgent;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.features.ValvobexTitleBar;
import com.valvobex.general.ValvobexResources;
import com.valvobex.twitter.ValvobexTwitterAgent;
import com.valvobex.utils.ValvobexDisplayUtils;

import java.util.List;

/**
 * Lists friends from one social network, named by the "network" extra, with a prefix search over
 * first and last names.
 */
public class ValvobexInviteActivity extends ValvobexFeatureActivity {

	ValvobexSocialUserAdapter adapter;
	public EditText searchEdit;
	public boolean hasSearch;

	final void updateList() {
		runOnUiThread(new Runnable() {
			public void run() {
				adapter.notifyDataSetChanged();
				ValvobexDisplayUtils.setProgressBar(ValvobexInviteActivity.this, false);
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ValvobexResources.getResourceId("layout/valvobex_find_friends"));
		ValvobexTitleBar titleBar = initTitleBar();

		// The extra must be present: a missing one makes the equals calls below throw. Values
		// other than "facebook" or "twitter" load nothing and leave the progress bar spinning.
		final String network = getIntent().getStringExtra("network");

		//@formatter:off
		ValvobexEventListener listener = new ValvobexEventListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void gotSocialNetworkUsers(final List users) {
				// The agents may answer on a background thread; the list gets its users, its
				// refresh and the hiding of the progress bar on the UI thread.
				runOnUiThread(new Runnable() {
					public void run() {
						adapter.setUsers(users);
						updateList();
					}
				});
			}
		};
	    //@formatter:on

		if (network.equals("facebook")) {
			titleBar.setTitle(getString(ValvobexResources.getResourceId("string/valvobex_text_facebook_contacts")));
			ValvobexFacebookAgent.instance.getFriends(listener);
		} else if (network.equals("twitter")) {
			titleBar.setTitle(getString(ValvobexResources.getResourceId("string/valvobex_text_twitter_contacts")));
			ValvobexTwitterAgent.instance.getFriends(listener);
		}

		final ListView listView = (ListView) findViewById(ValvobexResources.getResourceId("id/valvobexList"));
		// The adapter is created after getFriends is requested. The listener reads the field only
		// on the UI thread, so a reply from a background thread waits for this line; a reply made
		// on the UI thread before it would meet a null adapter.
		adapter = new ValvobexSocialUserAdapter(this, network);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View view, int position, long id) {
			}
		});

		searchEdit = (EditText) findViewById(ValvobexResources.getResourceId("id/valvobexSearch"));
		searchEdit.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// hasSearch switches the adapter between the full list and the filtered list. An
				// empty box shows everyone.
				if (searchEdit.getText().length() == 0) {
					hasSearch = false;
				} else {
					hasSearch = true;
				}
				updateList();
			}
		});

		ValvobexDisplayUtils.setProgressBar(this, true);
	}
}
