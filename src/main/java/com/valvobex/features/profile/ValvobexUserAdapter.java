/*
 * Backs a list of user rows, either the full user list or a prefix-filtered subset chosen by
 * asking the searchable activity on each call. The ListView calls getCount, then getItem and
 * getView, per position. getCount rebuilds searchedUsers while searching, and getItem then reads
 * that same list, so both must see the same search state. Each row shows a follow button, image,
 * display name and one optional secondary line, and tapping the name or image opens the profile
 * screen. The display flags and the user list are set from outside and take effect on the next
 * bind.
 */
package com.valvobex.features.profile;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvobex.api.ValvobexUser;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.features.ValvobexFollowButton;
import com.valvobex.general.ValvobexResources;
import com.valvobex.general.ValvobexUserIdentifier;
import com.valvobex.utils.ValvobexActionUtils;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexImageRepositoryListener;

import java.util.ArrayList;
import java.util.List;

public class ValvobexUserAdapter extends BaseAdapter 
{
	private LayoutInflater inflater;
	/**
	 * Overwritten on every getView call, so it ends up holding the holder of whichever row was
	 * bound last.
	 */
	private ViewHolder viewHolder;
	private List users;
	Activity activity;
	private ValvobexImageRepositoryListener updateListListener;
	/**
	 * Reused across calls and only ever cleared and refilled by createSearchedUsers.
	 */
	private List searchedUsers = new ArrayList();
	private ValvobexSearchableUserListActivity searchableActivity;
	/**
	 * The three display flags start off, so by default neither text2 nor text3 is touched in
	 * getView.
	 */
	private boolean displayFollowers = false;
	private boolean displayDistance = false;
	private boolean displayCity = false;
	
	/**
	 * Rebuilds the filtered list from scratch on every call, so it always reflects the current
	 * search string; matching lowercases the name but not the search string, which the searchable
	 * activity gives already lowercased.
	 */
	private void createSearchedUsers()
	{
		searchedUsers.clear();
		ValvobexUser tempUser = null;
		String searchString = null;
		if (this.users != null)
		{
			for (Object o : this.users)
			{
				tempUser = (ValvobexUser)o;
				// Read again for each user, so the filter always uses the activity's current
				// string.
				searchString = searchableActivity.getSearchString();
				if (tempUser.firstName != null && tempUser.firstName.toLowerCase().startsWith(searchString))
				{
					searchedUsers.add(tempUser);
					// Skips the last-name test once the first name matched, so a user is added at
					// most once; with search "a", "Anna Adams" matches both names and still
					// appears once.
					continue;
				}
				if (tempUser.lastName != null && tempUser.lastName.toLowerCase().startsWith(searchString))
				{
					searchedUsers.add(tempUser);
				}
			}
		}
	}
    
    public ValvobexUserAdapter(ValvobexSearchableUserListActivity searchableActivity, Activity activity)
    {
        this.inflater = LayoutInflater.from(activity);
        this.activity = activity;
        this.searchableActivity = searchableActivity;
        
        this.updateListListener = ValvobexDisplayUtils.getUpdateListListener(activity, this);
    }
    
    @Override
    public int getCount() 
    {
    	// While searching, the filtered list is rebuilt on every count query; getItem relies on
    	// this having run first for the current search.
    	if (searchableActivity != null && searchableActivity.isSearching())
    	{
    		createSearchedUsers();
    		return searchedUsers.size();
    	}
    	else
    	{
    		return users == null ? 0 : users.size();
    	}
    }
    
    @Override
    public Object getItem(int position) 
    {
    	if (searchableActivity != null && searchableActivity.isSearching())
    	{
    		return searchedUsers.get(position);
    	}
    	else
    	{
    		return users.get(position);
    	}
    }
    
    @Override
    public long getItemId(int position) 
    {
        // Every row reports id 0, so nothing can be told apart by item id.
        return 0;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
        // A ViewHolder keeps references to children views to avoid unneccessary calls
        // to findViewById() on each row.
        ViewHolder holder;

        // When convertView is not null, we can reuse it directly, there is no need
        // to re-inflate it. We only inflate a new View when the convertView supplied
        // by ListView is null.
        if (convertView == null) 
        {
            // Inflated without a parent, so the layout's root layout params are not applied
            // against the list.
            convertView = inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_user_item"), null);

            // Creates a ViewHolder and store references to the children views
            // we want to bind data to.
            holder = new ViewHolder();
            
            holder.followButton = (ValvobexFollowButton)convertView.findViewById(ValvobexResources.getResourceId("id/valvobexListItemFollow"));
            holder.userImage = (ImageView)convertView.findViewById(ValvobexResources.getResourceId("id/valvobexListItemImage"));
            holder.text1 = (TextView)convertView.findViewById(ValvobexResources.getResourceId("id/valvobexListItemText1"));
            holder.text2 = (TextView)convertView.findViewById(ValvobexResources.getResourceId("id/valvobexListItemText2"));
            holder.text3 = (TextView)convertView.findViewById(ValvobexResources.getResourceId("id/valvobexListItemText3"));

            convertView.setTag(holder);
            viewHolder = holder;
        } 
        else 
        {
            holder = (ViewHolder)convertView.getTag();
            viewHolder = holder;
        }
        
        final ValvobexUser item = (ValvobexUser) getItem(position);
        
        // follow button
        final ValvobexFollowButton followButton = holder.followButton;
        // Set on every bind because recycled rows still carry the previous user's follow state and
        // visibility.
        followButton.setFollowing(activity, item.isFavorite);
        if (item.isMe())
        {
        	followButton.setVisibility(View.GONE);
        }
        else
        {
        	followButton.setVisibility(View.VISIBLE);
        }
        
        // Replaced on each bind so the click acts on this row's user, not the one the recycled
        // view showed before.
        followButton.setOnClickListener(new View.OnClickListener() 
        {
    		@Override
    		public void onClick(View v) 
    		{
    			ValvobexActionUtils.onClickFollow(activity, item, followButton);
    		}
    	});
        
        // image button
        ValvobexDisplayUtils.getUserImage(item, holder.userImage, updateListListener);
        
        // text1 & user image open the profile
        holder.text1.setText(ValvobexDisplayUtils.getDisplayName(item));
        holder.text1.setTextColor(ValvobexDisplayUtils.getLeadingColor());
        
        // One listener is shared by the name text and the image, so both open the same profile
        // screen for this row's user.
        View.OnClickListener itemClickListener = new View.OnClickListener()
        {
			@Override
			public void onClick(View v) 
			{
				Intent intent = new Intent(activity, ValvobexProfileActivity.class);
	            intent.putExtra("user", new ValvobexUserIdentifier(item));
	            activity.startActivityForResult(intent, ValvobexFeatureActivity.VALVOBEX_GENERAL_REQUEST_CODE);
			}
        };
        
        holder.text1.setOnClickListener(itemClickListener);
        holder.userImage.setOnClickListener(itemClickListener);
        
        // text2
        
        if (displayCity)
        {
	        holder.text2.setVisibility(View.VISIBLE);
	        holder.text2.setText(item.city);
        }
        
        // Checked after the city, so when both flags are set the followers string overwrites the
        // city in text2.
        if (displayFollowers)
        {
        	// display followers
	        holder.text2.setVisibility(View.VISIBLE);
	        holder.text2.setText(ValvobexDisplayUtils.getFollowersString(activity, item));
        }
        
        if (displayDistance)
        {
	        // text3
	        String distanceString = ValvobexDisplayUtils.getDistanceString(item);
	        
	        // A null distance hides text3; otherwise the text is set before the view is shown.
	        if (distanceString == null)
	        {
	        	holder.text3.setVisibility(View.GONE);
	        }
	        else
	        {
	        	holder.text3.setText(distanceString);
	        	holder.text3.setVisibility(View.VISIBLE);
	        }
        }

        return convertView;
    }
    
    public void setDisplayCity(boolean displayCity)
    {
    	this.displayCity =  displayCity;
    }
    
    public void setDisplayDistance(boolean displayDistance)
    {
    	this.displayDistance =  displayDistance;
    }
    
    public void setDisplayFollowers(boolean showFollowers)
    {
    	this.displayFollowers = showFollowers;
    }
    
    public void setUsers(List users)
    {
    	this.users = users;
    }
    
    /**
     * Caches the row's child views in the row's tag, so a recycled row skips the findViewById
     * lookups.
     */
    class ViewHolder 
    {
        public TextView text1;
        public TextView text2;
        public TextView text3;
        public ImageView userImage;
        public ValvobexFollowButton followButton;
    }
}
