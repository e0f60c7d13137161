/*
 * Draws chat messages as rows for the chat screen's ListView. The list it is given is newest first
 * and shared with the activity, which inserts into and appends to it. getCount and getView lock on
 * that list while reading, and getView reverses positions so the oldest message is the top row.
 * Each row shows a day header when its day differs from the row above it. The top row also shows a
 * "load earlier" control once a full page is held. Each row uses either the left layout (other
 * side or system) or the right layout (own messages), with a sender image that opens that sender's
 * profile.
 */
package com.valvobex.features.inbox;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvobex.api.ValvobexMessage;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.features.profile.ValvobexProfileActivity;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.general.ValvobexUserIdentifier;
import com.valvobex.utils.ValvobexAppImage;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexImageRepositoryListener;
import com.valvobex.utils.ValvobexTimeUtils;

import java.util.List;

public class ValvobexChatAdapter extends BaseAdapter {

	/**
	 * Newest first; null means nothing is loaded yet.
	 */
	private List messages;
	private LayoutInflater inflater;
	ValvobexChatActivity activity;
	private ValvobexImageRepositoryListener updateListListener;

	public ValvobexChatAdapter(ValvobexChatActivity activity) {
		this.activity = activity;
		this.inflater = LayoutInflater.from(activity);
		// Passed to every image load in getView.
		updateListListener = ValvobexDisplayUtils.getUpdateListListener(activity, this);
	}

	@Override
	public int getCount() {
		// A null list before the first load gives zero rows.
		if (messages == null)
			return 0;
		synchronized (messages) {
			return messages.size();
		}
	}

	@Override
	public Object getItem(int position) {
		// Rows read the list directly in getView, so no item object or stable id is offered.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
        ValvobexMessage previousMessage;
        final ValvobexMessage message;
        synchronized (messages) {
            // messages are stored newest first, the list shows them oldest first
            int index = messages.size()-1-position;
            message = (ValvobexMessage)messages.get(index);
            // index+1 is the older neighbour, which is drawn in the row above; the top row has
            // none.
            if (position>0) {
                previousMessage = (ValvobexMessage)messages.get(index+1);
            } else {
                previousMessage = null;
            }
        }
        View retval;
        // Recycled rows keep the earlier row's state, so each visibility set below is set in both
        // branches.
        if (convertView == null) {
            retval = inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_chat_item"), null);
        } else {
            retval = convertView;
        }
        // For example, with maxMessagesPerUpdate at 20 and 20 messages held, the top row offers
        // loading earlier ones; with fewer held, the control is hidden.
        if (position==0 && messages.size()>=ValvobexPreferences.instance.applicationData.maxMessagesPerUpdate) {
	        retval.findViewById(ValvobexResources.getResourceId("id/valvobexChatLoadEarlier")).setVisibility(View.VISIBLE);
	        retval.findViewById(ValvobexResources.getResourceId("id/valvobexChatLoadEarlier")).setOnClickListener(
	        		new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								activity.getEarlierMessages();
							}
					});
        } else {
		    retval.findViewById(ValvobexResources.getResourceId("id/valvobexChatLoadEarlier")).setVisibility(View.GONE);
        }
        // A message goes left unless its sender is present, has a userId and isMe, so a message
        // with a null sender is drawn on the left.
        boolean left = !(message.sender!=null && message.sender.userId!=null && message.sender.isMe());
        boolean showDate;
        if (previousMessage!=null) {
	        long previousTime = ValvobexTimeUtils.getClientTime(previousMessage.time);
	        // The day start is the time with its remainder of 86400000 ms dropped, so 90,000,000
	        // becomes 86,400,000.
	        long previousDay = previousTime - previousTime%86400000;
	        long currentTime = ValvobexTimeUtils.getClientTime(message.time);
	        long currentDay = currentTime - currentTime%86400000;
        	showDate = previousDay!=currentDay;
        } else {
        	// The top row always shows its date.
        	showDate = true;
        }
        
        retval.findViewById(ValvobexResources.getResourceId("id/valvobexChatItemTime")).setVisibility(showDate?View.VISIBLE:View.GONE);
        if(showDate)
        	((TextView)retval.findViewById(ValvobexResources.getResourceId("id/valvobexChatItemTimeText"))).setText(ValvobexTimeUtils.getClientDate(message.time));

        if (left) {
            retval.findViewById(ValvobexResources.getResourceId("id/valvobexChatItemLeftLayout")).setVisibility(View.VISIBLE);
            retval.findViewById(ValvobexResources.getResourceId("id/valvobexChatItemRightLayout")).setVisibility(View.GONE);

            ValvobexAppImage appImage = (ValvobexAppImage)retval.findViewById(ValvobexResources.getResourceId("id/valvobexChatAppImage"));
            ImageView image = (ImageView)retval.findViewById(ValvobexResources.getResourceId("id/valvobexChatItemImage1"));
            image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent profileIntent = new Intent(activity, ValvobexProfileActivity.class);
					profileIntent.putExtra("user", new ValvobexUserIdentifier(message.sender));
					activity.startActivityForResult(profileIntent, ValvobexFeatureActivity.VALVOBEX_GENERAL_REQUEST_CODE);
				}
			});
            // System messages and system senders show the application image instead of a user
            // picture.
            if(message.isSystem || message.sender.isSystem()) {
            	image.setVisibility(View.GONE);
            	appImage.setVisibility(View.VISIBLE);
            	appImage.setImageBackground();
            	appImage.setImage(updateListListener);
            } else {
            	image.setVisibility(View.VISIBLE);
            	appImage.setVisibility(View.GONE);
                ValvobexDisplayUtils.getUserImage(message.sender, image, updateListListener);
            }
            
            ((TextView)retval.findViewById(ValvobexResources.getResourceId("id/valvobexChatItemMessage1"))).setText(message.message);
            ((TextView)retval.findViewById(ValvobexResources.getResourceId("id/valvobexChatItemTime1"))).setText(ValvobexTimeUtils.getServerTimeIntervalString(message.time));
        } else {
            retval.findViewById(ValvobexResources.getResourceId("id/valvobexChatItemLeftLayout")).setVisibility(View.GONE);
            retval.findViewById(ValvobexResources.getResourceId("id/valvobexChatItemRightLayout")).setVisibility(View.VISIBLE);

            ImageView image = (ImageView)retval.findViewById(ValvobexResources.getResourceId("id/valvobexChatItemImage2"));
            image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent profileIntent = new Intent(activity, ValvobexProfileActivity.class);
					profileIntent.putExtra("user", new ValvobexUserIdentifier(message.sender));
					activity.startActivityForResult(profileIntent, ValvobexFeatureActivity.VALVOBEX_GENERAL_REQUEST_CODE);
				}
			});
            ValvobexDisplayUtils.getUserImage(message.sender, image, updateListListener);

            ((TextView)retval.findViewById(ValvobexResources.getResourceId("id/valvobexChatItemMessage2"))).setText(message.message);
            ((TextView)retval.findViewById(ValvobexResources.getResourceId("id/valvobexChatItemTime2"))).setText(ValvobexTimeUtils.getServerTimeIntervalString(message.time));
        }
		
		return retval;
	}

	/**
	 * Stores the given reference without copying it, so the activity's later edits show after
	 * notifyDataSetChanged.
	 */
	public void setMessages(List messages) {
		if (messages == null) {
			this.messages = null;
		} else {
			this.messages = messages;
		}
	}
	
	/**
	 * Appends at the older end; the list must already be set, or this throws.
	 */
	public void addMessages(List newMessages) {
		if(newMessages != null)
			messages.addAll(newMessages);
	}
	
	public List getMessages() {
		return messages;
	}

}
