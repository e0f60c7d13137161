/*
 * Feeds the invite screen's social-network friend list: each row shows a user's picture and
 * display name, plus an invite button for the adapter's network. Rows come from the full user
 * list. While the activity's hasSearch flag is set, they come instead from a filtered copy that
 * getCount rebuilds from the search box text on every call.
 */
package com.valvobex.features.invite;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvobex.api.ValvobexSocialNetworkUser;
import com.valvobex.events.ValvobexEventLogger;
import com.valvobex.facebook.ValvobexFacebookAgent;
import com.valvobex.features.ValvobexFollowButton;
import com.valvobex.general.ValvobexResources;
import com.valvobex.twitter.ValvobexTwitterAgent;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexImageRepositoryListener;

import java.util.ArrayList;
import java.util.List;

public class ValvobexSocialUserAdapter extends BaseAdapter {
	/**
	 * Null until setUsers is called; getCount treats null as an empty list.
	 */
	private List users;
	private List searchedUsers = new ArrayList();
	private LayoutInflater inflater;
	ValvobexInviteActivity activity;
	String network;
	private ValvobexImageRepositoryListener updateListListener;

	public ValvobexSocialUserAdapter(ValvobexInviteActivity activity, String network) {
		inflater = LayoutInflater.from(activity);
		this.activity = activity;
		this.network = network;
		this.updateListListener = ValvobexDisplayUtils.getUpdateListListener(activity, this);
	}

	@SuppressWarnings("unchecked")
	private void createSearchedUsers() {
		// Matching is a case-insensitive prefix test on first or last name. With the search "an",
		// both "Anna Smith" and "Tom Anderson" match, and the else branch keeps a user who matches
		// on both names from being added twice. Null names never match.
		searchedUsers.clear();
		if (users != null) {
			for (ValvobexSocialNetworkUser user : (List<ValvobexSocialNetworkUser>) users) {
				String searchString = activity.searchEdit.getText().toString().toLowerCase();
				if (user.firstName != null && user.firstName.toLowerCase().startsWith(searchString)) {
					searchedUsers.add(user);
				} else if (user.lastName != null && user.lastName.toLowerCase().startsWith(searchString)) {
					searchedUsers.add(user);
				}
			}
		}
	}

	public int getCount() {
		if (!activity.hasSearch) {
			return users == null ? 0 : users.size();
		} else {
			// getItem reads searchedUsers without rebuilding it, so it relies on this call having
			// run with the current search text.
			createSearchedUsers();
			return searchedUsers.size();
		}
	}

	public Object getItem(int position) {
		if (!activity.hasSearch) {
			return users.get(position);
		} else {
			return searchedUsers.get(position);
		}
	}

	public long getItemId(int position) {
		return 0;
	}

	private ViewHolder viewHolder;

	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Only a newly inflated row looks up its child views; a recycled row gets them back
			// from its tag.
			convertView = inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_user_item"), null);

			viewHolder = new ViewHolder();
			viewHolder.followButton = (ValvobexFollowButton) convertView.findViewById(ValvobexResources.getResourceId("id/valvobexListItemFollow"));
			viewHolder.userImage = (ImageView) convertView.findViewById(ValvobexResources.getResourceId("id/valvobexListItemImage"));
			viewHolder.text1 = (TextView) convertView.findViewById(ValvobexResources.getResourceId("id/valvobexListItemText1"));
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		final ValvobexSocialNetworkUser item = (ValvobexSocialNetworkUser) getItem(position);

		final ValvobexFollowButton followButton = viewHolder.followButton;
		followButton.setInvite(activity, network);
		// The listener is replaced on every bind, so a recycled row invites the user it now shows
		// rather than the one it was built for. Facebook invites by user id and Twitter by screen
		// name, and only the Twitter path logs an invite event.
		followButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (network.equals("facebook")) {
					ValvobexFacebookAgent.instance.invite(activity, item.userId);
				} else if (network.equals("twitter")) {
					ValvobexTwitterAgent.instance.invite(activity, item.screenName);
					ValvobexEventLogger.instance.addEvent("invite-sent", "unknown");
				}
			}
		});

		ValvobexDisplayUtils.getSocialNetworkUserImage(item, viewHolder.userImage, updateListListener);
		viewHolder.text1.setText(ValvobexDisplayUtils.getSocialDisplayName(item));
		viewHolder.text1.setTextColor(ValvobexDisplayUtils.getLeadingColor());

		return convertView;
	}

	@SuppressWarnings("unchecked")
	public void setUsers(List users) {
		// Only replaces the list; the caller must then call notifyDataSetChanged, as the invite
		// activity does through updateList.
		this.users = users;
	}

	class ViewHolder {
		public ValvobexFollowButton followButton;
		public ImageView userImage;
		public TextView text1;
	}
}
