/*
 * Feeds a list view with the recipients a message can be sent to, read live from the followers,
 * followings and nearby lists of ValvobexFriendsController.instance. Without a search, the rows
 * form three sections: one "talk to us" row, a friends section (followers then followings) and a
 * nearby section. Each of the last two shows at most four users plus a more row until
 * setMoreFriends or setMoreNearby lifts that cap. While the activity has a search, the rows are
 * instead the users whose first or last name starts with the search text. getCount rebuilds
 * sectionSizes or searchedUsers on every call, and getItem and getView read that state, so they
 * depend on getCount having run for the current data.
 */
package com.valvobex.features.inbox;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvobex.api.ValvobexUser;
import com.valvobex.controller.ValvobexFriendsController;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexAppImage;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexImageRepositoryListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Name matching lower-cases with the device's default locale, and this annotation keeps lint from
 * flagging those calls.
 */
@SuppressLint("DefaultLocale")
public class ValvobexSendToAdapter extends BaseAdapter {

	/**
	 * Largest number of users a section lists before it shows a more row instead of the rest.
	 */
	private final static int MAX_FRIENDS = 4;
	/**
	 * Row counts of the "talk to us", friends and nearby sections in display order, filled by
	 * calcSectionSizes; a zero hides that section.
	 */
	private int[] sectionSizes = new int[3];
	private LayoutInflater inflater;
	/**
	 * When true, the friends section lists every follow instead of stopping at MAX_FRIENDS.
	 */
	private boolean moreFriends = false;
	private boolean moreNearby = false;
	/**
	 * Search results rebuilt by createSearchedUsers; a raw List that holds only ValvobexUser
	 * objects.
	 */
	private List searchedUsers = new ArrayList();
	private ValvobexSendToActivity activity;
	private ValvobexImageRepositoryListener updateListListener;
	/**
	 * Holder of the row most recently bound; getView reassigns it on every call.
	 */
	private ViewHolder viewHolder; // view lookup cache stored in tag

	public ValvobexSendToAdapter(ValvobexSendToActivity context) {
		this.inflater = LayoutInflater.from(context);
		this.activity = context;
		// Listener obtained for this adapter and passed to every image load in getView.
		updateListListener = ValvobexDisplayUtils.getUpdateListListener(context, this);
	}

	/**
	 * Maps an absolute row to a section by cumulative sizes, e.g. with sizes {1, 6, 5} row 0 is
	 * section 0, rows 1 to 6 are section 1 and row 7 onward is section 2. An empty section has an
	 * empty range and is skipped.
	 */
	private int calcSection(int position) {
		if (position < sectionSizes[0])
			return 0;
		if (position < sectionSizes[0] + sectionSizes[1])
			return 1;

		return 2;
	}

	/**
	 * Both follow lists are locked together so their combined size is read consistently. Example:
	 * 7 follows give 6 rows while collapsed and 8 rows once moreFriends is set; exactly 4 follows
	 * give 5 rows either way.
	 */
	private void calcSectionSizes() {

		sectionSizes[0] = 1; // "talk to us"

		synchronized (ValvobexFriendsController.instance.followers) {
			synchronized (ValvobexFriendsController.instance.followings) {
				int followsCount = ValvobexFriendsController.instance.followers.size() + ValvobexFriendsController.instance.followings.size();

				if (followsCount > 0) {
					if (followsCount > MAX_FRIENDS && !moreFriends)
						sectionSizes[1] = 6; // section header + 4 top friends + more button
					else
						sectionSizes[1] = 1 + followsCount;
				}
				else
					sectionSizes[1] = 0;
			}
		}
		
		// The nearby section follows the same rule: e.g. 10 nearby users give 6 rows collapsed and
		// 11 expanded.
		synchronized (ValvobexFriendsController.instance.nearby) {
			int nearbyCount = ValvobexFriendsController.instance.nearby.size();
			
			if (nearbyCount > 0) {
				if (nearbyCount > MAX_FRIENDS && !moreNearby)
					sectionSizes[2] = 6; // section header + 4 top nearby + more button
				else
					sectionSizes[2] = 1 + nearbyCount;
			}
			else
				sectionSizes[2] = 0;
		}
	}
	
	/**
	 * Rebuilds the results from scratch in list order, follows before nearby. The else-if adds a
	 * user once per list even when both names match, and a user held in more than one list is
	 * added once per list. An empty search text matches every user with a non-null first or last
	 * name, since any string starts with "".
	 */
	private void createSearchedUsers() {
		searchedUsers.clear();

		// Search follows
		synchronized (ValvobexFriendsController.instance.followers) {
			for (ValvobexUser user : (List<ValvobexUser>) ValvobexFriendsController.instance.followers) {
				String searchStr = activity.searchEdit.getText().toString().toLowerCase();
				if (user.firstName != null && user.firstName.toLowerCase().startsWith(searchStr))
					searchedUsers.add(user);
				else if (user.lastName != null && user.lastName.toLowerCase().startsWith(searchStr))
					searchedUsers.add(user);
			}
		}

		synchronized (ValvobexFriendsController.instance.followings) {
			for (ValvobexUser user : (List<ValvobexUser>) ValvobexFriendsController.instance.followings) {
				String searchStr = activity.searchEdit.getText().toString().toLowerCase();
				if (user.firstName != null && user.firstName.toLowerCase().startsWith(searchStr))
					searchedUsers.add(user);
				else if (user.lastName != null && user.lastName.toLowerCase().startsWith(searchStr))
					searchedUsers.add(user);
			}
		}
		
		synchronized (ValvobexFriendsController.instance.nearby) {
			for (ValvobexUser user : (List<ValvobexUser>) ValvobexFriendsController.instance.nearby) {
				String searchStr = activity.searchEdit.getText().toString().toLowerCase();
				if (user.firstName != null && user.firstName.toLowerCase().startsWith(searchStr))
					searchedUsers.add(user);
				else if (user.lastName != null && user.lastName.toLowerCase().startsWith(searchStr))
					searchedUsers.add(user);
			}
		}
	}

	public void setMoreFriends(boolean value) {
		moreFriends = value;
	}
	
	public void setMoreNearby(boolean value) {
		moreNearby = value;
	}

	/**
	 * Posts notifyDataSetChanged to the activity's UI thread, so it can be called from any thread.
	 */
	private void updateList() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				notifyDataSetChanged();
			}
		});
	}

	/**
	 * Besides returning the row count, this refreshes the sectionSizes or searchedUsers that
	 * getItem uses for the same positions.
	 */
	public int getCount() {
		int count = 0;
		
		if (!activity.hasSearch) {
			calcSectionSizes();
			count = sectionSizes[0] + sectionSizes[1] + sectionSizes[2];
		} else {
			createSearchedUsers();
			count = searchedUsers.size();
		}
		
		return count;
	}

	enum SendToType {
		TALK_TO_US,
		FRIENDS_HEADER,
		NEARBY_HEADER,
		USER,
		MORE_FRIENDS,
		MORE_NEARBY
	}

	/**
	 * One row's kind; user is set only for USER rows.
	 */
	class SendToItem {
 		public SendToType type;
		public ValvobexUser user;
	}

	/**
	 * Chooses the layout with the same hasSearch flag getCount used, so positions match the state
	 * it last built.
	 */
	public Object getItem(int position) {
		if (!activity.hasSearch)
			return getRegularItem(position);

		return getSearchItem(position);
	}

	/**
	 * Every row reports the same id, 0.
	 */
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Caches a row's child views on the row itself via setTag, so a recycled row skips the
	 * findViewById lookups.
	 */
	static class ViewHolder {
		public View sectionView;
		public TextView sectionTextView;
		public View userView;
		public ImageView userImage;
		public ValvobexAppImage appImage;
		public TextView textView;
		public TextView distanceView;
	}

	/**
	 * Indexes searchedUsers as last built by getCount; every search row is a USER row.
	 */
	private Object getSearchItem(int position) {
		SendToItem item = new SendToItem();
		
		item.type = SendToType.USER;
		item.user = (ValvobexUser) searchedUsers.get(position);

		return item;
	}

	private SendToItem getRegularItem(int position) {
		SendToItem item = new SendToItem();

		if (position == 0) // "talk to us"
			item.type = SendToType.TALK_TO_US;
		else if (calcSection(position) == 1) {
			if (position == 1) // friends header
				item.type = SendToType.FRIENDS_HEADER;
			else {
				synchronized (ValvobexFriendsController.instance.followers) {
					synchronized (ValvobexFriendsController.instance.followings) {
						int followersSize = ValvobexFriendsController.instance.followers.size();
						int followingsSize = ValvobexFriendsController.instance.followings.size();
						int followsCount = followersSize + followingsSize;

						// Example with 7 follows collapsed (sizes {1, 6, ...}): rows 2 to 5 become
						// indexes 0 to 3, and row 6 becomes index 4, which equals sectionSizes[1]
						// - 2 and so is the more row.
						position -= 2; // Talk to us + friends header
						
						if (!moreFriends && (followsCount > MAX_FRIENDS) && (position == sectionSizes[1] - 2)) 
							item.type = SendToType.MORE_FRIENDS;
						else {
							item.type = SendToType.USER;
							// Followers come before followings: with 3 followers, index 3 maps to
							// followings[0].
							if (position < followersSize)
								item.user = (ValvobexUser)ValvobexFriendsController.instance.followers.get(position);
							else
								item.user = (ValvobexUser)ValvobexFriendsController.instance.followings.get(position - followersSize);
						}
					}
				}
			}
		}
		else if (sectionSizes[2] == 0) {
			// No nearby section, so a position past the friends section has no item and null is
			// returned.
			item = null;
		}
		else {
			int nearbyHeaderPosition = sectionSizes[0] + sectionSizes[1];
			if (position == nearbyHeaderPosition) 
				item.type = SendToType.NEARBY_HEADER;
			else {
				synchronized (ValvobexFriendsController.instance.nearby) {
					int listSize = ValvobexFriendsController.instance.nearby.size();

					// Example with sizes {1, 6, 6}: the nearby header sits at row 7, row 8 becomes
					// index 0, and row 12 becomes index 4, which equals sectionSizes[2] - 2 and so
					// is the more row while collapsed.
					position -= nearbyHeaderPosition + 1;
					
					if (!moreNearby && (listSize > MAX_FRIENDS) && (position == sectionSizes[2] - 2)) 
						item.type = SendToType.MORE_NEARBY;
					else {
						item.type = SendToType.USER;
						item.user = (ValvobexUser)ValvobexFriendsController.instance.nearby.get(position);
					}
				}
			}
		}
		
		return item;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {
			// Inflated without a parent; the holder is built once per new row and attached to it
			// below.
			ViewGroup v = (ViewGroup) this.inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_user_section_item"), null);

			viewHolder = new ViewHolder();
			viewHolder.userImage = (ImageView) v.findViewById(ValvobexResources.getResourceId("id/valvobexUserItemUserImage"));
			viewHolder.appImage = (ValvobexAppImage) v.findViewById(ValvobexResources.getResourceId("id/valvobexUserItemAppImage"));
			viewHolder.textView = (TextView) v.findViewById(ValvobexResources.getResourceId("id/valvobexUserItemUserName"));
			viewHolder.distanceView = (TextView) v.findViewById(ValvobexResources.getResourceId("id/valvobexUserItemDistance"));
			viewHolder.sectionView = v.findViewById(ValvobexResources.getResourceId("id/valvobexUserSectionSection"));
			viewHolder.userView = v.findViewById(ValvobexResources.getResourceId("id/valvobexUserSectionUser"));
			viewHolder.sectionTextView = (TextView) v.findViewById(ValvobexResources.getResourceId("id/valvobexUserSectionSectionText"));

			v.setTag(viewHolder);
			convertView = v;
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		SendToItem	item = (SendToItem)getItem(position);
		// Each branch sets the visibility of the parts it uses, because a recycled row may last
		// have shown a different kind of item. Header rows show only the section part.
		if ((item.type == SendToType.FRIENDS_HEADER) || (item.type == SendToType.NEARBY_HEADER)) {
			viewHolder.sectionView.setVisibility(View.VISIBLE);
			viewHolder.userView.setVisibility(View.GONE);
			if (item.type == SendToType.FRIENDS_HEADER)
				viewHolder.sectionTextView.setText(activity.getString(ValvobexResources.getResourceId("string/valvobex_text_friends_title")));
			else
				viewHolder.sectionTextView.setText(activity.getString(ValvobexResources.getResourceId("string/valvobex_text_people_nearby_header")));
		} else {
			if (item.type == SendToType.TALK_TO_US) {
				// The "talk to us" row uses the distance line for its description and shows the
				// app image in place of a user picture.
				viewHolder.distanceView.setVisibility(View.VISIBLE);
				viewHolder.sectionView.setVisibility(View.GONE);
				viewHolder.userView.setVisibility(View.VISIBLE);
				viewHolder.textView.setText(activity.getString(ValvobexResources.getResourceId("string/valvobex_text_talk_to_us_title")));
				viewHolder.distanceView.setText(activity.getString(ValvobexResources.getResourceId("string/valvobex_text_talk_to_us_description")));
				viewHolder.textView.setTextColor(ValvobexDisplayUtils.getLeadingColor());
				viewHolder.userImage.setVisibility(View.GONE);
				viewHolder.appImage.setVisibility(View.VISIBLE);
				
				viewHolder.appImage.setImageBackground();
				viewHolder.appImage.setImage(updateListListener);
			} else if ((item.type == SendToType.MORE_FRIENDS) || (item.type == SendToType.MORE_NEARBY)) {
				viewHolder.distanceView.setVisibility(View.GONE);
				viewHolder.sectionView.setVisibility(View.GONE);
				viewHolder.userView.setVisibility(View.VISIBLE);
				viewHolder.textView.setText(activity.getString(ValvobexResources.getResourceId("string/valvobex_text_more_title")));
				// A light grey title, unlike the leading colour used for user and "talk to us"
				// rows.
				viewHolder.textView.setTextColor(Color.rgb(204, 204, 204));
				viewHolder.userImage.setVisibility(View.VISIBLE);
				viewHolder.userImage.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_arrow_down"));
				// The arrow is centred, so user rows set FIT_XY again when a recycled more row is
				// reused for them.
				viewHolder.userImage.setScaleType(ImageView.ScaleType.CENTER);
				viewHolder.appImage.setVisibility(View.GONE);
			} else {
				viewHolder.sectionView.setVisibility(View.GONE);
				viewHolder.userView.setVisibility(View.VISIBLE);
				viewHolder.textView.setText(ValvobexDisplayUtils.getDisplayName(item.user));
				viewHolder.textView.setTextColor(ValvobexDisplayUtils.getLeadingColor());
				String str = ValvobexDisplayUtils.getDistanceString(item.user);
				// Users without a distance string have the distance line hidden.
				if (str == null)
					viewHolder.distanceView.setVisibility(View.GONE);
				else {
					viewHolder.distanceView.setText(str);
					viewHolder.distanceView.setVisibility(View.VISIBLE);
				}

				viewHolder.userImage.setVisibility(View.VISIBLE);
				viewHolder.userImage.setScaleType(ImageView.ScaleType.FIT_XY);
				viewHolder.appImage.setVisibility(View.GONE);
				ValvobexDisplayUtils.getUserImage(item.user, viewHolder.userImage, updateListListener);
			}
		}

		return convertView;
	}

}
