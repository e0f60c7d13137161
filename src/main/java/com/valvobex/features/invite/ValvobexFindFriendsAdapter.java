package com.valvobex.features.invite;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvobex.api.ValvobexUser;
import com.valvobex.facebook.ValvobexFacebookAgent;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.features.ValvobexFollowButton;
import com.valvobex.features.profile.ValvobexProfileActivity;
import com.valvobex.features.profile.ValvobexProfileBridge;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.general.ValvobexUserIdentifier;
import com.valvobex.twitter.ValvobexTwitterAgent;
import com.valvobex.utils.ValvobexActionUtils;
import com.valvobex.utils.ValvobexAppImage;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexImageRepositoryListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The Adapter of the find friends activity.
 */
public class ValvobexFindFriendsAdapter extends BaseAdapter {

	/**
	 * View Holder class for reusing the views.
	 */
	static class ViewHolder {
		/**
		 * The holder mixes user-row views and section-header views; one layout serves both kinds
		 * of row, and getView toggles which half is visible.
		 */
		public TextView textView;
		public TextView distanceView;
		public TextView sectionTextView;
		public ValvobexFollowButton userButton;
		public View sectionView;
		public View userView;
		public ImageView userImage;
		public Button sectionButton;
		public ValvobexAppImage appImage;
		public ImageView sectionImageView;
	}

	/**
	 * The item type used in the list.
	 */
	enum FindFriendsType {
		/**
		 * Headers carry no user; only USER items have the user field set.
		 */
		FACEBOOK_HEADER,
		TWITTER_HEADER,
		USER
	};

	/**
	 * Each item contains the type and optional user object.
	 */
	class FindFriendsItem {

		public FindFriendsType type;
		public ValvobexUser user;
	}

	/**
	 * An inflater shared across the list.
	 */
	private LayoutInflater inflater;

	/**
	 * A reused view holder shared by the views in the list.
	 */
	private ViewHolder viewHolder;

	/**
	 * The listener that updates list when new items are received.
	 */
	private ValvobexImageRepositoryListener updateListListener;

	/**
	 * Holds the size of each of the two sections.
	 */
	private int[] sectionSizes = new int[2];

	/**
	 * Rebuilt from scratch on every getCount while a search is active, so positions index into the
	 * list built by the most recent count.
	 */
	private List searchedUsers = new ArrayList();
	ValvobexFindFriendsActivity activity;

	/**
	 * Creates a new adapter for the find friends list.
	 * 
	 * @param activity The activity showing the list.
	 */
	public ValvobexFindFriendsAdapter(ValvobexFindFriendsActivity activity) {
		inflater = LayoutInflater.from(activity);
		this.activity = activity;
		updateListListener = ValvobexDisplayUtils.getUpdateListListener(
				activity, this);
	}

	/**
	 * Calculates the section of the item using the global variable sectionSizes
	 */
	private int calcSection(int position) {
		// Calculate the section.
		if (position >= sectionSizes[0]) {
			// Positions at or beyond the Facebook size, header included, belong to Twitter.
			// Example: 3 Facebook users give sectionSizes[0] = 4, so position 4 is the Twitter
			// header.
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * Saves the section size for Facebook and Twitter users.
	 */
	private void calcSectionSizes() {
		// Save the Facebook section size.
		synchronized (ValvobexFacebookAgent.instance.getAppUsers()) {
			// Each size adds 1 for the section's header row, so an empty network still shows its
			// header.
			sectionSizes[0] = ValvobexFacebookAgent.instance.getAppUsers().size()
					+ 1;
		}

		// Save the Twitter section size.
		synchronized (ValvobexTwitterAgent.instance.appUsers) {
			sectionSizes[1] = ValvobexTwitterAgent.instance.appUsers.size()
					+ 1;
		}
	}

	@SuppressLint("DefaultLocale")
	private void createSearchedUsers() {
		// Lookups are taken under each agent list's lock so the list is not changed mid-iteration;
		// users are added from both networks, so a user present in both appears twice.
		searchedUsers.clear();
		synchronized (ValvobexFacebookAgent.instance.getAppUsers()) {
			Iterator iter = ValvobexFacebookAgent.instance.getAppUsers().iterator();
			while (iter.hasNext()) {
				// Get the user.
				ValvobexUser user = (ValvobexUser) iter.next();

				// Check if the user has a firstName or lastName starting with
				// the searched string.
				String searchString = activity.searchEdit.getText().toString()
						.toLowerCase();
				// The match is a case-insensitive prefix test on first or last name; the else
				// branch keeps a user who matches on both from being added twice. An empty search
				// string matches every user with a non-null first or last name.
				if (user.firstName != null
						&& user.firstName.toLowerCase().startsWith(searchString)) {
					searchedUsers.add(user);
				} else {
					if (user.lastName != null
							&& user.lastName.toLowerCase().startsWith(searchString)) {
						searchedUsers.add(user);
					}
				}
			}
		}

		synchronized (ValvobexTwitterAgent.instance.appUsers) {
			Iterator iter = ValvobexTwitterAgent.instance.appUsers.iterator();
			while (iter.hasNext()) {
				// Get the user.
				ValvobexUser user = (ValvobexUser) iter.next();

				// Check if the user has a firstName or lastName starting with
				// the searched string.
				String searchString = activity.searchEdit.getText().toString()
						.toLowerCase();
				if (user.firstName != null && user.firstName.toLowerCase().startsWith(searchString)) {
					searchedUsers.add(user);
				} else {
					if (user.lastName != null && user.lastName.toLowerCase().startsWith(searchString)) {
						searchedUsers.add(user);
					}
				}
			}
		}
	}

	private FindFriendsItem getRegularItem(int position) {
		// Create the item to be returned.
		FindFriendsItem item = new FindFriendsItem();

		// Calculate the section.
		int section = calcSection(position);
		if (section == 0) {
			// Check if the current item is the Facebook header.
			if (position == 0) {
				// Set the header as the item.
				item.type = FindFriendsType.FACEBOOK_HEADER;
			} else {
				// Fetch the Facebook user that relates to the current item.
				synchronized (ValvobexFacebookAgent.instance.getAppUsers()) {
					// Set the item as a user and assign a user object.
					item.type = FindFriendsType.USER;
					// Offset by 1 for the Facebook header at position 0; this relies on
					// sectionSizes having been computed by a getCount call made since the list
					// last changed.
					item.user = (ValvobexUser) ValvobexFacebookAgent.instance.getAppUsers()
							.get(position - 1);
				}
			}
		} else {
			// Check if the current item is the Twitter header.
			int twitterHeaderIndex = sectionSizes[0];
			if (position == twitterHeaderIndex) {
				// Set the header as the item.
				item.type = FindFriendsType.TWITTER_HEADER;
			} else {
				// Fetch the Twitter user that relates to the current item.
				synchronized (ValvobexTwitterAgent.instance.appUsers) {
					// Set the item as a user and assign a user object.
					item.type = FindFriendsType.USER;
					// Example: with sectionSizes[0] = 4, position 5 maps to Twitter user index 5 -
					// (4 + 1) = 0.
					item.user = (ValvobexUser) ValvobexTwitterAgent.instance.appUsers
							.get(position - (twitterHeaderIndex + 1));
				}
			}
		}
		return item;
	}

	private FindFriendsItem getSearchItem(int position) {
		// Create the item to be returned.
		FindFriendsItem item = new FindFriendsItem();

		// Fetch the searched user that relates to the current item.
		// Set the item as a user and assign a user object.
		item.type = FindFriendsType.USER;
		// Valid only for positions below the size reported by the last getCount; the search list
		// is not rebuilt here.
		item.user = (ValvobexUser) searchedUsers.get(position);

		return item;
	}

	/**
	 * Gets the item counts.
	 */
	public int getCount() {
		int count;

		// getCount recomputes sizes or search results each time, so getItem and getView depend on
		// it having been called first for the current data.
		if (!activity.hasSearch) {
			// Update the section sizes.
			calcSectionSizes();
			count = sectionSizes[0] + sectionSizes[1];
		} else {
			createSearchedUsers();
			count = searchedUsers.size();
		}

		// Return the final count.
		return count;
	}

	/**
	 * Returns an item from the lists according to the given index.
	 */
	public Object getItem(int position) {
		if (activity.hasSearch) {
			return getSearchItem(position);
		} else {
			return getRegularItem(position);
		}
	}

	/**
	 * Returns the item id, which is always 0.
	 */
	public long getItemId(int position) {
		// All rows report id 0, so ids cannot tell items apart.
		return 0;
	}

	/**
	 * Returns the view of the item in the specified position.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Check if a new item view should be inflated.
		if (convertView == null) {
			// Inflate the view and get a new view holder.
			ViewGroup viewGroup = (ViewGroup) inflater.inflate(
					ValvobexResources
							.getResourceId("layout/valvobex_user_section_item"),
					null);
			// The holder is kept in a field as well as the tag, so it always refers to the row
			// currently being bound.
			viewHolder = new ViewHolder();

			// Assign the views to viewholder.
			viewHolder.userButton = (ValvobexFollowButton) viewGroup
					.findViewById(ValvobexResources
							.getResourceId("id/valvobexUserItemFollow"));
			viewHolder.userImage = (ImageView) viewGroup
					.findViewById(ValvobexResources
							.getResourceId("id/valvobexUserItemUserImage"));
			viewHolder.appImage = (ValvobexAppImage) viewGroup
					.findViewById(ValvobexResources
							.getResourceId("id/valvobexUserItemAppImage"));
			viewHolder.textView = (TextView) viewGroup
					.findViewById(ValvobexResources
							.getResourceId("id/valvobexUserItemUserName"));
			viewHolder.distanceView = (TextView) viewGroup
					.findViewById(ValvobexResources
							.getResourceId("id/valvobexUserItemDistance"));

			viewHolder.sectionView = viewGroup
					.findViewById(ValvobexResources
							.getResourceId("id/valvobexUserSectionSection"));
			viewHolder.userView = viewGroup
					.findViewById(ValvobexResources
							.getResourceId("id/valvobexUserSectionUser"));

			viewHolder.sectionTextView = (TextView) viewGroup
					.findViewById(ValvobexResources
							.getResourceId("id/valvobexUserSectionSectionText"));
			viewHolder.sectionImageView = (ImageView) viewGroup
					.findViewById(ValvobexResources
							.getResourceId("id/valvobexUserSectionSectionImage"));
			viewHolder.sectionButton = (Button) viewGroup
					.findViewById(ValvobexResources
							.getResourceId("id/valvobexUserSectionSectionButton"));

			// Associate the holder with the returned view.
			viewGroup.setTag(viewHolder);
			convertView = viewGroup;
		} else {
			// Get the holder from the previous view.
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Row kind can change when a view is recycled, so each branch below sets the visibility of
		// both halves rather than relying on the previous state.
		final FindFriendsItem item = (FindFriendsItem) getItem(position);
		if (item.type != FindFriendsType.FACEBOOK_HEADER
				&& item.type != FindFriendsType.TWITTER_HEADER) {
			viewHolder.sectionView.setVisibility(View.GONE);
			viewHolder.userView.setVisibility(View.VISIBLE);

			// Set the name and title colors.
			viewHolder.textView.setText(ValvobexDisplayUtils
					.getDisplayName(item.user));
			viewHolder.textView.setTextColor(ValvobexDisplayUtils
					.getLeadingColor());

			// Fill the followers string.
			String followersString = ValvobexDisplayUtils.getFollowersString(
					activity, item.user);
			// A null followers string hides the line entirely instead of showing an empty one.
			if (followersString == null) {
				viewHolder.distanceView.setVisibility(View.GONE);
			} else {
				viewHolder.distanceView.setText(followersString);
				viewHolder.distanceView.setVisibility(View.VISIBLE);
			}

			// Set the image. Clicking it opens the user's profile.
			viewHolder.userImage.setVisibility(View.VISIBLE);
			viewHolder.userImage.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// Start the profile activity.
					Intent i = new Intent(activity,
							ValvobexProfileActivity.class);
					i.putExtra("user", new ValvobexUserIdentifier(item.user));
					// Request code 101 starts the profile screen; 102 below is used for both
					// network login requests.
					activity.startActivityForResult(i, ValvobexFeatureActivity.VALVOBEX_GENERAL_REQUEST_CODE);
				}
			});

			// Remove the App Image from the row.
			viewHolder.appImage.setVisibility(View.GONE);

			// Set the follow or unfollow button.
			viewHolder.userButton.setVisibility(View.VISIBLE);
			// Follow state is reset on every bind, since a recycled button may still show another
			// user's state.
			viewHolder.userButton.setFollowing(activity, item.user.isFavorite);
			viewHolder.userButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// Toggle following of this user.
					ValvobexFollowButton followButton = (ValvobexFollowButton) v;
					ValvobexActionUtils.onClickFollow(activity, 
							item.user, followButton);
				}
			});

			// Try to get the user image from the shared repository.
			ValvobexDisplayUtils.getUserImage(item.user, viewHolder.userImage,
					updateListListener);
		} else {
			viewHolder.sectionView.setVisibility(View.VISIBLE);
			viewHolder.userView.setVisibility(View.GONE);

			viewHolder.sectionButton.setVisibility(View.VISIBLE);
			viewHolder.sectionImageView.setVisibility(View.VISIBLE);

			if (item.type == FindFriendsType.FACEBOOK_HEADER) {
				// Set the text.
				viewHolder.sectionTextView.setText(activity
						.getString(ValvobexResources
								.getResourceId("string/valvobex_text_facebook_friends_title")));

				// Set the image.
				viewHolder.sectionImageView.setImageResource(ValvobexResources
						.getResourceId("drawable/valvobex_facebook_shade_icon"));

				// The header button is either "follow all" when already connected or "connect"
				// otherwise; the choice is re-evaluated on each bind, so a refresh after login
				// switches it.
				if (ValvobexPreferences.isConnectedToFacebook()) {
					// Modify button since it is an "follow all" button now.
					viewHolder.sectionButton
							.setBackgroundResource(ValvobexResources
									.getResourceId("drawable/valvobex_black_button"));
					viewHolder.sectionButton.setText(activity
							.getString(ValvobexResources
									.getResourceId("string/valvobex_text_follow_all_button")));
					viewHolder.sectionButton
							.setOnClickListener(new View.OnClickListener() {

								@SuppressWarnings("unchecked")
								public void onClick(View v) {
									// Follow all of the user.
									ValvobexActionUtils
											.followUsers(ValvobexFacebookAgent.instance.getAppUsers());
								}
							});
				} else {
					// Modify the button so it will be a "connect" button.
					viewHolder.sectionButton
							.setBackgroundResource(ValvobexResources
									.getResourceId("drawable/valvobex_facebook_button"));
					viewHolder.sectionButton.setText(activity
							.getString(ValvobexResources
									.getResourceId("string/valvobex_text_connect_button")));
					viewHolder.sectionButton
							.setOnClickListener(new View.OnClickListener() {

								public void onClick(View v) {
									// Start the bridge activity so we will be
									// connected to Facebook.
									Intent i = new Intent(activity,
											ValvobexProfileBridge.class);
									i.putExtra("network", "facebook");
									i.putExtra("action", "login");
									// replaceDetails false is passed with every network login
									// started from this list.
									i.putExtra("replaceDetails", false);
									activity.startActivityForResult(i, ValvobexFeatureActivity.VALVOBEX_CONNECT_REQUEST_CODE);
								}
							});
				}
			} else {
				// Set the image.
				viewHolder.sectionImageView.setImageResource(ValvobexResources
						.getResourceId("drawable/valvobex_twitter_shade_icon"));

				// Set the text.
				viewHolder.sectionTextView.setText(activity
						.getString(ValvobexResources
								.getResourceId("string/valvobex_text_twitter_friends_title")));

				if (ValvobexPreferences.isConnectedToTwitter()) {
					// Modify button since it is an "follow all" button now.
					viewHolder.sectionButton
							.setBackgroundResource(ValvobexResources
									.getResourceId("drawable/valvobex_black_button"));
					viewHolder.sectionButton.setText(activity
							.getString(ValvobexResources
									.getResourceId("string/valvobex_text_follow_all_button")));
					viewHolder.sectionButton
							.setOnClickListener(new View.OnClickListener() {

								@SuppressWarnings("unchecked")
								public void onClick(View v) {
									// Follow all of the user.
									ValvobexActionUtils
											.followUsers(ValvobexTwitterAgent.instance.appUsers);
								}
							});
				} else {
					// Modify the button so it will be a "connect" button.
					viewHolder.sectionButton
							.setBackgroundResource(ValvobexResources
									.getResourceId("drawable/valvobex_twitter_button"));
					viewHolder.sectionButton.setText(activity
							.getString(ValvobexResources
									.getResourceId("string/valvobex_text_connect_button")));
					viewHolder.sectionButton
							.setOnClickListener(new View.OnClickListener() {

								public void onClick(View v) {
									// Start the bridge activity so we will be
									// connected to Twitter.
									Intent i = new Intent(activity,
											ValvobexProfileBridge.class);
									i.putExtra("network", "twitter");
									i.putExtra("action", "login");
									i.putExtra("replaceDetails", false);
									activity.startActivityForResult(i, ValvobexFeatureActivity.VALVOBEX_CONNECT_REQUEST_CODE);
								}
							});
				}
			}

			// Remove the padding of the section button.
			viewHolder.sectionButton.setPadding(0, 0, 0, 0);
		}

		// Padding on the section button is cleared after the background change, which may
		// otherwise bring its own padding.
		return convertView;
	}
}
