/*
 * Supplies the inbox rows directly from the inbox controller's shared chat list instead of keeping
 * its own copy, so notifyDataSetChanged is enough to show the controller's changes. getView reuses
 * row views through a ViewHolder kept in each row's tag. It shows the app image for system chats
 * or the user's picture otherwise, then fills in the name, the latest message, a relative time and
 * a new-message badge. Image loads receive one listener, built once from ValvobexDisplayUtils for
 * this adapter.
 */
package com.valvobex.features.inbox;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvobex.api.ValvobexChat;
import com.valvobex.api.ValvobexMessage;
import com.valvobex.controller.ValvobexInboxController;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexAppImage;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexImageRepositoryListener;
import com.valvobex.utils.ValvobexTimeUtils;

import java.util.List;

public class ValvobexInboxAdapter extends BaseAdapter {
	
	/**
	 * the view holder
	 */
    static class ViewHolder {
        public ImageView userImage;
        public TextView text1;
        public TextView text2;
        public TextView time;
        public TextView badge;
        public ValvobexAppImage appImage;
    }
    
    
    private LayoutInflater inflater;                    // the inflater
    /**
     * Holds the holder of the row being bound and is only meaningful during a getView call.
     */
    private ViewHolder viewHolder;                      // the current view holder
    private ValvobexInboxActivity activity;
    private ValvobexImageRepositoryListener updateListListener;
 
    /**
     * Class constructor
     * @param activity the inbox activity
     */
    public ValvobexInboxAdapter(ValvobexInboxActivity activity) {
        inflater = LayoutInflater.from(activity);
        this.activity = activity;
        // One listener is created here and shared by every row's image load.
        updateListListener = ValvobexDisplayUtils.getUpdateListListener(activity, this);        
    }
    
    /**
     * Posts notifyDataSetChanged to the UI thread so it can be requested from any thread.
     */
    private void updateList() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				notifyDataSetChanged();
			}
		});
	}

    
    
    /**
     * Returns the number of rows in the adapter
     */
	public int getCount() {
		List<ValvobexChat> chats = ValvobexInboxController.instance.getChats();
		// A null list counts as zero rows, which makes the activity show its no-messages layout
		// before the first load.
		return chats == null ? 0 : chats.size();
	}
	
	 /**
     * Unused method but needed for the inheritance
     */
    public Object getItem(int position) {
        return null;
    }

    /**
     * Unused method but needed for the inheritance
     */
    public long getItemId(int position) {
        return 0;
    }
    
    /**
     * Returns a view for the current row
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is inflated only when no recycled view is offered. The holder caches its child
        // lookups so that reuse skips findViewById.
        if (convertView == null) 
        {
            convertView =  inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_inbox_item"), null);
            
            // the view holder saves all the views of the current row.
            viewHolder = new ViewHolder();
            viewHolder.userImage = (ImageView)convertView.findViewById(ValvobexResources.getResourceId("id/valvobexUserImage"));
            viewHolder.appImage = (ValvobexAppImage)convertView.findViewById(ValvobexResources.getResourceId("id/valvobexInboxAppImage"));
            viewHolder.text1 = (TextView)convertView.findViewById(ValvobexResources.getResourceId("id/valvobexText1"));
            viewHolder.text2 = (TextView)convertView.findViewById(ValvobexResources.getResourceId("id/valvobexText2"));
            viewHolder.time = (TextView)convertView.findViewById(ValvobexResources.getResourceId("id/valvobexTime"));
            viewHolder.badge = (TextView)convertView.findViewById(ValvobexResources.getResourceId("id/valvobexBadge"));
            
            convertView.setTag(viewHolder);
        } 
        else 
        {
            // Recycled rows carry the holder stored by setTag when they were first inflated.
            viewHolder = (ViewHolder)convertView.getTag();
        }
        
        // Unlike the activity's click handler, this position has no header offset.
        ValvobexChat chat = (ValvobexChat)ValvobexInboxController.instance.getChats().get(position);
        
        // A row gets the app image if either the chat or its user is marked system. The other
        // image view is hidden each time because a recycled row may still show the other kind.
        if (chat.isSystem || chat.user.isSystem()) {
        	viewHolder.userImage.setVisibility(View.GONE);
        	viewHolder.appImage.setVisibility(View.VISIBLE);
        	viewHolder.appImage.setImageBackground();
        	viewHolder.appImage.setImage(updateListListener);
        }
        else {
        	viewHolder.userImage.setVisibility(View.VISIBLE);
        	viewHolder.appImage.setVisibility(View.GONE);
	        ValvobexDisplayUtils.getUserImage(chat.user, viewHolder.userImage, updateListListener);
        }
        
        // Index 0 is treated as the latest message, so every listed chat needs at least one
        // message.
        ValvobexMessage latest = chat.messages.get(0);
		
        
        // Only a system chat with a non-empty messageName shows that name. Any other chat,
        // including a system chat with a null or empty name, shows the user's display name.
        if (!chat.isSystem || latest.messageName == null || latest.messageName.equals("")) {
        	viewHolder.text1.setText(ValvobexDisplayUtils.getDisplayName(chat.user));
        }
        else {
        	viewHolder.text1.setText(latest.messageName);
        }
        
        viewHolder.text1.setTextColor(ValvobexDisplayUtils.getLeadingColor());
        viewHolder.text2.setText(latest.message);
        
        viewHolder.time.setText(ValvobexTimeUtils.getServerTimeIntervalString(latest.time));
        
		int number = ValvobexPreferences.instance.userInfo.getNumberOfNewMessages(chat);
		
        // Zero uses INVISIBLE so the badge keeps its space; 3 new messages shows "3".
        if (number == 0)
        	viewHolder.badge.setVisibility(View.INVISIBLE);
        else {
        	viewHolder.badge.setVisibility(View.VISIBLE);
        	viewHolder.badge.setText(number + "");
        }
        
        return convertView;
    }
}
