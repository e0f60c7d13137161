/*
 * Shows the user's chats in a pull-to-refresh list and switches between a "has messages" layout
 * and a "no messages" layout. The list is read from the inbox controller's shared chat list
 * through ValvobexInboxAdapter. onCreate registers this activity as an observer of both
 * controllers, then wires the list taps, the pull gesture and the title's right (compose) button.
 * Controller callbacks (gotNewChats, onUpdateDone, gotUserData) do their view work inside
 * runOnUiThread. The observers registered in onCreate are removed in onDestroy, and onPause clears
 * the new-message flag and saves preferences.
 */
package com.valvobex.features.inbox;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.valvobex.api.ValvobexChat;
import com.valvobex.controller.ValvobexController;
import com.valvobex.controller.ValvobexControllerObserver;
import com.valvobex.controller.ValvobexInboxController;
import com.valvobex.controller.ValvobexInboxControllerObserver;
import com.valvobex.events.ValvobexEventLogger;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.features.ValvobexTitleBar;
import com.valvobex.features.ValvobexUnsignedView;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.general.ValvobexUserIdentifier;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.pulltorefresh.PullToRefreshBase;
import com.valvobex.utils.pulltorefresh.PullToRefreshListView;

import java.util.List;

public class ValvobexInboxActivity extends ValvobexFeatureActivity  implements ValvobexControllerObserver, ValvobexInboxControllerObserver {

	ValvobexInboxAdapter adapter;
	PullToRefreshListView listView;
	
	/**
	 * Picks the visible layout from the adapter's count, which reads the controller's chat list,
	 * so adapter must already be set. With zero chats, anonymous users also lose the arrow and the
	 * second hint text, and the unsigned view's close is disabled.
	 */
	final void setNoMessagesView() {
		ValvobexUnsignedView unsigned = (ValvobexUnsignedView)findViewById(ValvobexResources.getResourceId("id/valvobexUnsigned"));
		
		if (adapter.getCount() == 0) {
			if (ValvobexPreferences.instance.user.isAnonymous()) {
				findViewById(ValvobexResources.getResourceId("id/valvobexInboxNoMessagesArrow")).setVisibility(View.GONE);
				findViewById(ValvobexResources.getResourceId("id/valvobexInboxNoMessagesText2")).setVisibility(View.GONE);
			}
			
			unsigned.disableClose();
			
			findViewById(ValvobexResources.getResourceId("id/valvobexInboxHasMessagesLayout")).setVisibility(View.GONE);
			findViewById(ValvobexResources.getResourceId("id/valvobexInboxNoMessagesLayout")).setVisibility(View.VISIBLE);
		}
		else {
			findViewById(ValvobexResources.getResourceId("id/valvobexInboxHasMessagesLayout")).setVisibility(View.VISIBLE);
			findViewById(ValvobexResources.getResourceId("id/valvobexInboxNoMessagesLayout")).setVisibility(View.GONE);
		}
	}
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	setContentView(ValvobexResources.getResourceId("layout/valvobex_inbox"));
    	
    	// Both registrations are undone in onDestroy; while registered, controller callbacks reach
    	// updateList and gotUserData.
    	ValvobexInboxController.registerObserver(this);
    	ValvobexController.registerObserver(this);
    	
    	ValvobexEventLogger.instance.addFeatureViewedEvent("inbox");
    	
    	
    	ValvobexTitleBar titleBar = initTitleBar("inbox","Messages");
    	
    	ValvobexUnsignedView unsigned = (ValvobexUnsignedView)findViewById(ValvobexResources.getResourceId("id/valvobexUnsigned"));
    	unsigned.setActivity(this);
    	// The anonymous prompt is a format string that takes the application name as its argument.
    	unsigned.setConnectMessage(String.format(getString(ValvobexResources.getResourceId("string/valvobex_text_anonymous_message")), ValvobexPreferences.instance.applicationData.appName));
    	if (ValvobexPreferences.instance.user.isAnonymous()) 
    	{
    		unsigned.setVisibility(View.VISIBLE);
    	}
    	
    	listView = (PullToRefreshListView)findViewById(ValvobexResources.getResourceId("id/valvobexList"));
    	adapter = new ValvobexInboxAdapter(this);
    	// This can run before setAdapter because it asks the adapter directly, and the adapter
    	// counts the controller's chats, not the list view's rows.
    	setNoMessagesView();
    	listView.setAdapter(adapter);
    	listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		// Example: tapping the first chat row gives position 1, which reads chat 0.
    		public void onItemClick(AdapterView parent, View view, int position, long id)
    		{
    			// the list position is offset by one because of the pull-to-refresh header
    			ValvobexChat chat = (ValvobexChat)ValvobexInboxController.instance.getChats().get(position - 1);
    			
    			// A system chat opens its first message in the system-message screen, the same
    			// message the adapter shows as the row's latest. Any other chat opens a chat
    			// screen for the chat's user.
    			if (chat.isSystem) {
    				Intent i = new Intent(ValvobexInboxActivity.this, ValvobexSystemMessageActivity.class);
    				i.putExtra("message", chat.messages.get(0));
    				ValvobexInboxActivity.this.startActivityForResult(i, VALVOBEX_GENERAL_REQUEST_CODE);
    			}
    			else {
    				Intent i = new Intent(ValvobexInboxActivity.this, ValvobexChatActivity.class);
        			i.putExtra("user", new ValvobexUserIdentifier(chat.user));
        			ValvobexInboxActivity.this.startActivityForResult(i, VALVOBEX_GENERAL_REQUEST_CODE);
    			}
			}
		});
    	listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
    		public void onRefresh(PullToRefreshBase refreshView) {
    			// The refresh spinner started by the pull is ended by onRefreshComplete in
    			// updateList, once onUpdateDone or gotNewChats arrives.
    			valvobexAgent.updateNow();
    		}
		});
    	
    	ImageView icon = (ImageView)titleBar.findViewById(ValvobexResources.getResourceId("id/valvobexTitleIcon"));
    	icon.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_new_message_icon"));
    	
    	View titleRightButton = findViewById(ValvobexResources.getResourceId("id/valvobexTitleRightButton"));
    	
    	// The compose button is hidden for anonymous users. gotUserData shows it again once the
    	// user is no longer anonymous.
    	if (ValvobexPreferences.instance.user.isAnonymous()) {
    		titleRightButton.setVisibility(View.GONE);
    	}
    	else {
    		titleRightButton.setVisibility(View.VISIBLE);
    	}
    	
    	titleRightButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(ValvobexInboxActivity.this, ValvobexSendToActivity.class);
				startActivityForResult(i, VALVOBEX_GENERAL_REQUEST_CODE);
			}
		});
    	
    	// The progress bar is shown only when the controller starts a fetch. updateList hides it
    	// only after getGotData reports data.
    	if (ValvobexInboxController.instance.getDataIfNecessary())
    		ValvobexDisplayUtils.setProgressBar(this, true);
    	else
    		ValvobexDisplayUtils.setProgressBar(this, false);
    }
    
    
    /**
     * Posted to the UI thread in every case. It ends the pull animation, redraws the rows from the
     * controller's current chats and refreshes the empty-state layout. It keeps the progress bar
     * on while the controller has no data yet.
     */
    private void updateList() {
    	runOnUiThread(new Runnable() {
			public void run() {
				listView.onRefreshComplete();
				adapter.notifyDataSetChanged();
				
				setNoMessagesView();
				
				if (ValvobexInboxController.instance.getGotData())
					ValvobexDisplayUtils.setProgressBar(ValvobexInboxActivity.this, false);
			
			}
		});
    }
    
    @Override 
    protected void onDestroy() {
    	super.onDestroy();
    	// Pairs with the two registrations made in onCreate.
    	ValvobexInboxController.unregisterObserver(this);
    	ValvobexController.unregisterObserver(this);
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	// The cleared flag is written to preferences so it persists, and then the controller
    	// recounts new chats.
    	ValvobexPreferences.instance.userInfo.displayNewMessage = false;
		ValvobexPreferences.instance.write();
		
		ValvobexInboxController.instance.updateNewChatsNumber();
    }

    @Override 
    protected void onResume() {
    	super.onResume();
    	// Redraws on every return to the screen, so badges reflect any chats read in a screen
    	// opened from here.
    	updateList();
    }
    

    /***  Observers ***/
    
	public void gotNewChats() {
		updateList();
	}

	/**
	 * Left empty: this screen lists chats, not individual messages.
	 */
	public void gotNewMessages(List messages) {
	}

	public void closeButtonClicked() {
	}

	/**
	 * Only handles the user becoming signed in: it restores the hint views, hides the unsigned
	 * view and shows the compose button. It does nothing while the user is still anonymous, and
	 * the changed flag is not consulted.
	 */
	public void gotUserData(boolean changed) {
		runOnUiThread(new Runnable() {
			public void run() {
				ValvobexUnsignedView unsigned = (ValvobexUnsignedView)findViewById(ValvobexResources.getResourceId("id/valvobexUnsigned"));
		    	if (!ValvobexPreferences.instance.user.isAnonymous()) 
		    	{
		    		findViewById(ValvobexResources.getResourceId("id/valvobexInboxNoMessagesArrow")).setVisibility(View.VISIBLE);
		    		findViewById(ValvobexResources.getResourceId("id/valvobexInboxNoMessagesText2")).setVisibility(View.VISIBLE);
		    		unsigned.setVisibility(View.GONE);
		    		findViewById(ValvobexResources.getResourceId("id/valvobexTitleRightButton")).setVisibility(View.VISIBLE);
		    	}
				
			}
		});		
		
	}

	public void userScoreCoinsUpdated() {
	}

	public void userCreated() {
	}

	/**
	 * Also ends a pull-to-refresh started from the list.
	 */
	public void onUpdateDone() {
		updateList();
	}


	public void gotApplicationData() {
	}
}
