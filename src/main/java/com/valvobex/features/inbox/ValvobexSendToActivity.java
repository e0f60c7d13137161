/*
 * Lets the user pick a recipient for a new message from a list of friends and nearby users
 * supplied by the friends controller. onCreate registers as a friends-controller observer, builds
 * the list, starts both fetches and turns the progress bar on. gotNearby and gotFollowers redraw
 * the list and turn the bar off. A tap either expands a section, opens feedback or opens a chat
 * with the chosen user. Typing only updates the public hasSearch flag and redraws.
 */
package com.valvobex.features.inbox;

import android.content.Intent;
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
import com.valvobex.features.feedback.ValvobexFeedbackActivity;
import com.valvobex.general.ValvobexResources;
import com.valvobex.general.ValvobexUserIdentifier;
import com.valvobex.utils.ValvobexDisplayUtils;

public class ValvobexSendToActivity extends ValvobexFeatureActivity implements ValvobexFriendsControllerObserver {

	ValvobexSendToAdapter adapter;
	public EditText searchEdit;
	public boolean hasSearch;
	
	/**
	 * Posted to the UI thread. It also turns the progress bar off on every redraw, including those
	 * caused by taps and typing.
	 */
	final void updateList() {
		runOnUiThread(new Runnable() {
			public void run() {
				adapter.notifyDataSetChanged();
				ValvobexDisplayUtils.setProgressBar(ValvobexSendToActivity.this, false);
			}
		});
	}
	
	public void gotNearby() {
		updateList();
	}

	/**
	 * Ignored: this callback causes no redraw here.
	 */
	public void gotUnfollowedFriends() {
	}

	public void gotFollowers() {
		updateList();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(ValvobexResources.getResourceId("layout/valvobex_send_to"));
		
		initTitleBar().setTitle(getString(ValvobexResources.getResourceId("string/valvobex_text_compose_title")));
		
		ValvobexFriendsController.registerObserver(this);
		
		ListView list = (ListView)findViewById(ValvobexResources.getResourceId("id/valvobexSendToList"));
        adapter = new ValvobexSendToAdapter(this);
        list.setAdapter(adapter);
        
        list.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				
				ValvobexSendToAdapter.SendToItem item = (ValvobexSendToAdapter.SendToItem)adapter.getItem(position); 
				
				// The MORE_FRIENDS and MORE_NEARBY rows set an adapter flag and redraw without
				// leaving the screen. TALK_TO_US opens feedback, and USER opens a chat with the
				// same "user" extra that the inbox uses. Any other item type does nothing.
				if (item.type == ValvobexSendToAdapter.SendToType.MORE_FRIENDS) {
					adapter.setMoreFriends(true);
					updateList();
				}
				else if (item.type == ValvobexSendToAdapter.SendToType.MORE_NEARBY) {
					adapter.setMoreNearby(true);
					updateList();
				}
				else if (item.type == ValvobexSendToAdapter.SendToType.TALK_TO_US) {
					Intent i = new Intent(ValvobexSendToActivity.this, ValvobexFeedbackActivity.class);
					startActivityForResult(i, VALVOBEX_GENERAL_REQUEST_CODE);
				}
				else if (item.type == ValvobexSendToAdapter.SendToType.USER){
					Intent i = new Intent(ValvobexSendToActivity.this, ValvobexChatActivity.class);
					i.putExtra("user", new ValvobexUserIdentifier(item.user));
					startActivityForResult(i, VALVOBEX_GENERAL_REQUEST_CODE);
				}
			}
        	
        });
        
        searchEdit = (EditText)findViewById(ValvobexResources.getResourceId("id/valvobexSendToSearch"));
        searchEdit.addTextChangedListener(new TextWatcher() {
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Any non-empty text sets hasSearch: typing "a" gives true and clearing the field
				// gives false. The list is redrawn on every change.
				if (searchEdit.getText().length() == 0)
					hasSearch = false;
				else
					hasSearch = true;
				
				updateList();
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			public void afterTextChanged(Editable s) {}
		});
        
        // The fetches start only after the observer is registered and the adapter exists, so their
        // callbacks have a list to redraw.
        ValvobexFriendsController.instance.getAllFriends();
        ValvobexFriendsController.instance.getNearByUsers(this);
        ValvobexDisplayUtils.setProgressBar(this, true);
	}
	
	@Override 
    protected void onDestroy() {
    	super.onDestroy();
        // Pairs with the registration made in onCreate.
        ValvobexFriendsController.unregisterObserver(this);
    }
	
	
}
