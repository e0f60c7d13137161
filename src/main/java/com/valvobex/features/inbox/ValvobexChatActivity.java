/*
 * Shows one conversation with the user named by the "user" intent extra, and sends replies to that
 * user. onCreate wires up the list and the send button, then updateData loads the newest page
 * through ValvobexProtocolWrapper. The loaded chat's messages list becomes the adapter's own list,
 * so appends from getEarlierMessages, inserts from gotNewMessages and locally added sent messages
 * all change what the adapter draws. That list is kept newest first, and each change ends in
 * updateList, which refreshes the rows and hides the progress bar on the UI thread. The activity
 * observes the inbox controller from onCreate to onDestroy and registers for incoming messages in
 * onStart.
 */
package com.valvobex.features.inbox;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.valvobex.api.ValvobexChat;
import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexMessage;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexUser;
import com.valvobex.controller.ValvobexInboxController;
import com.valvobex.controller.ValvobexInboxControllerObserver;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.general.ValvobexUserIdentifier;
import com.valvobex.service.ValvobexMessagesObserver;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexUserRepository;

import java.util.Date;
import java.util.List;

public class ValvobexChatActivity extends ValvobexFeatureActivity implements ValvobexInboxControllerObserver, ValvobexMessagesObserver {
	private ListView listView;
	EditText editText;
	ValvobexChatAdapter adapter;
	private ValvobexUser user;
	/**
	 * Null until the first gotChat arrives, which is why onComposeResult checks it before adding a
	 * sent message.
	 */
	protected ValvobexChat chat;
	/**
	 * Copied from the loaded chat and false before it loads; while true, replies go to the
	 * application owner and are not added to the list.
	 */
	protected boolean isSystem;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ValvobexResources.getResourceId("layout/valvobex_chat"));
		
		adapter = new ValvobexChatAdapter(this);
		// Paired with unregisterObserver in onDestroy.
		ValvobexInboxController.registerObserver(this);
		
		ValvobexUserIdentifier userIdentifier = (ValvobexUserIdentifier)getIntent().getSerializableExtra("user");
		// The extra must be present and hold a ValvobexUserIdentifier, or the cast or the field
		// access here throws.
		user = ValvobexUserRepository.instance.getUser(userIdentifier.appId, userIdentifier.userId);
		
		initTitleBar().setTitle(ValvobexDisplayUtils.getDisplayName(user));
		
		listView = (ListView)findViewById(ValvobexResources.getResourceId("id/valvobexChatList"));
		listView.setAdapter(adapter);
		// New rows appear at the bottom, and the list scrolls to them on every data change.
		listView.setStackFromBottom(true);
		listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		
		editText = (EditText)findViewById(ValvobexResources.getResourceId("id/valvobexChatEditText"));
		findViewById(ValvobexResources.getResourceId("id/valvobexChatSend")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The field is cleared as soon as the text is handed off, before the send has
				// finished.
				onComposeResult(editText.getText().toString());
				editText.setText("");
			}
		});
		
		updateData();
	}
	
	private void updateData()
	{
		ValvobexDisplayUtils.setProgressBar(this, true);
		// A null list makes the adapter report zero rows, so the screen is empty while the first
		// page loads.
		adapter.setMessages(null);
		adapter.notifyDataSetChanged();
		new ValvobexProtocolWrapper(new ValvobexEventListener() {
			@Override
			public void gotChat(ValvobexChat chat) {
				ValvobexPreferences.instance.userInfo.setChatViewed(chat);
				ValvobexChatActivity.this.chat = chat;
				// The adapter now holds the same list object as the chat, not a copy.
				adapter.setMessages(chat.messages);
				ValvobexChatActivity.this.isSystem = chat.isSystem;
				updateList();
			}
		}).getChat(user, 0);
	}
	
	public void getEarlierMessages()
	{
		ValvobexDisplayUtils.setProgressBar(this, true);
		new ValvobexProtocolWrapper(new ValvobexEventListener() {
			@Override
			public void gotChat(ValvobexChat chat) {
				// Locked on the list like the adapter's reads and gotNewMessages' inserts.
				synchronized (ValvobexChatActivity.this.chat.messages) {
					ValvobexChatActivity.this.chat.messages.addAll(chat.messages);
				}
				updateList();
			}
		}).getChat(user, chat.messages.size());
	}
	
	@Override
	public void onUpdateDone() {
	}

	@Override
	public void gotNewChats() {
		updateList();
	}

	@Override
	protected void onStart() {
		super.onStart();
		valvobexAgent.registerMessageObserver(this);
	}
	
	@Override
	public void gotNewMessages(List newMessages) {
		// Null until the first chat arrives, so messages received before then are dropped here.
		List messages = adapter.getMessages();
		if(messages != null) {
			ValvobexMessage latestMsg = null;
			int addIndex = 0;
			for(ValvobexMessage msg : (List<ValvobexMessage>)newMessages) {
				// Only messages from this conversation's user are taken; others are ignored.
				if(user.equals(msg.sender))
				{
					if(latestMsg == null)
						latestMsg = msg;
					synchronized (messages) {
						// Each insert goes after the previous one, so a batch [a,b] placed onto
						// [x,y] gives [a,b,x,y].
						messages.add(addIndex, msg);
						addIndex++;
					}
				}
			}
			if(latestMsg != null){
				// Marks the chat viewed using the first matching message of the batch.
				ValvobexPreferences.instance.userInfo.setChatViewed(latestMsg);
			}
			updateList();
		}
	}

    @Override
    public boolean isInChatWithUser(String appId, String userId) {
        return this.user.isEqualsTo(appId, userId);
    }

    @Override
	public void onBackPressed() {
	    // Back with an empty draft leaves at once; otherwise a confirmation dialog guards the
	    // typed text.
	    if (editText.getText().toString().equals("")) {
	        super.onBackPressed();
	    }
	    else {
	        ValvobexDisplayUtils.displayYesNoDialog(
	                this,
	                getString(ValvobexResources.getResourceId("string/valvobex_text_delete_message_title")),
	                getString(ValvobexResources.getResourceId("string/valvobex_text_delete_message_description")),
	                getString(ValvobexResources.getResourceId("string/valvobex_text_confirm_yes_button")),
	                getString(ValvobexResources.getResourceId("string/valvobex_text_cancel_button")),
	                new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
	                        switch (which) {
	                            case DialogInterface.BUTTON_POSITIVE:
	                                // Only the positive button leaves the screen; cancelling keeps
	                                // the draft.
	                                ValvobexChatActivity.super.onBackPressed();
	                                break;
	                        }
	                    }
	                }
	                );		    
		}
	}
	
	protected void onComposeResult(String text) {
		// Null or empty input sends nothing.
		if(text == null || text.equals(""))
			return;
		ValvobexUser dest;
		if(isSystem) {
			// system chats are answered by the application owner
			dest = new ValvobexUser();
			dest.appId = ValvobexPreferences.appId;
			dest.userId = "_OWNER";
		} else {
			dest = user;
		}
		new ValvobexProtocolWrapper(new ValvobexEventListener() {
			@Override
			public void onDone() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Only non-system chats show the reply locally, built with the current
						// user as sender.
						if(!isSystem) {
							ValvobexMessage msg = new ValvobexMessage();
							msg.sender = ValvobexPreferences.instance.user;
							msg.message = text;
							// The device clock minus the stored timeDiff, so a timeDiff of 2000
							// dates the message 2 seconds before device time.
							msg.time = new Date(System.currentTimeMillis() - ValvobexPreferences.instance.timeDiff);
							if(ValvobexChatActivity.this.chat != null) {
								// Index 0 is the newest end, which is drawn as the bottom row.
								ValvobexChatActivity.this.chat.messages.add(0, msg);
							}
							adapter.notifyDataSetChanged();
						} else {
							new AlertDialog.Builder(ValvobexChatActivity.this).setMessage("Message successfully sent").setPositiveButton("OK", null).show();
						}
					}
				});
			}
		}).sendMessage(dest, text, 0, 0);
	}

	protected void updateList() {
		// Called from protocol callbacks as well as from UI code, so the adapter refresh and
		// progress bar change are posted to the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
				ValvobexDisplayUtils.setProgressBar(ValvobexChatActivity.this, false);
			} 
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ValvobexInboxController.unregisterObserver(this);
	}

}
