/*
 * Feeds the side panel's list with one row per enabled feature from the shared application data,
 * and shows nothing when that data is absent. getView recycles rows through a ViewHolder stored in
 * each row's tag. For built-in features, matched by id, it sets the title, icon and a badge count
 * taken from the matching controller, with the title optionally replaced by an app string
 * resource. The "apps" feature instead turns the row into a horizontal strip of ValvobexAppAdItem
 * tiles, and saves the strip's scroll offset for the owning panel when scrolling stops. Custom
 * features get a title looked up from their id and an icon resolved from their icon name.
 */
package com.valvobex.panel;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvobex.api.ValvobexAppAd;
import com.valvobex.api.ValvobexApplicationData.ValvobexFeature;
import com.valvobex.controller.ValvobexAppAdsController;
import com.valvobex.controller.ValvobexChatroomController;
import com.valvobex.controller.ValvobexFeedController;
import com.valvobex.controller.ValvobexFriendsController;
import com.valvobex.controller.ValvobexInboxController;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexHorizontalScrollView;
import com.valvobex.utils.ValvobexHorizontalScrollView.ValvobexHorizontalScrollViewListener;

public class ValvobexPanelAdapter extends BaseAdapter {

	private Activity activity;
	private LayoutInflater inflater;
	/**
	 * Horizontal offset of the app-ad strip, captured each time its scrolling stops and read back
	 * through getAppAdScrollX.
	 */
	protected int xAppAdScroll;
	/**
	 * Notified through appAdsScrollEnded once a new strip offset has been stored.
	 */
	ValvobexPanel panel;

	public ValvobexPanelAdapter(ValvobexPanel panel, Activity activity) {
		inflater = LayoutInflater.from(activity);
		// Passes this adapter to getUpdateListListener along with the activity.
		ValvobexDisplayUtils.getUpdateListListener(activity, this);
		this.activity = activity;
		this.panel = panel;
	}

	/**
	 * Caps counts above ten. For example, 10 becomes "10" and 11 becomes "10+"; zero and negative
	 * values are simply turned into text.
	 */
	private String getBadgeString(Integer feedItemNumber) {
		String badgeString = "";

		if (feedItemNumber > 10) {
			badgeString = "10+";
		} else {
			badgeString += feedItemNumber;
		}

		return badgeString;
	}

	static class ViewHolder {
		public TextView itemText;
		public TextView badgeView;
		public ImageView iconImage;
		public ViewGroup featureParent;
		public ViewGroup appsParent;
		public ViewGroup appsLayout;
		public TextView appsName;
		public ValvobexHorizontalScrollView appsScroll;
	}
	/**
	 * Holds the most recently bound row's holder; the scroll listener below reads the strip of the
	 * row it was attached to, not this field.
	 */
	ViewHolder viewHolder;

	public int getAppAdScrollX() {
		return xAppAdScroll;
	}

	/**
	 * With no application data the list has zero rows. Otherwise it has one row per enabled
	 * feature, which is the same list getView indexes.
	 */
	public int getCount() {
		return ValvobexPreferences.instance.applicationData != null ? ValvobexPreferences.instance.applicationData.enabledFeatures.size() : 0;
	}

	/**
	 * Rows are built straight from the feature list, so no item object or stable id is offered.
	 */
	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}
	
	/**
	 * With overrideStrings on, the app's own string resource named by key wins. Otherwise the
	 * server-supplied title is used; for example, a feed feature with overrideStrings off shows
	 * feature.name.
	 */
	private String getFeatureTitle(String key, String alternateTitle) {
		return ValvobexPreferences.instance.applicationData.overrideStrings ? activity.getString(ValvobexResources.getResourceId(key)) : alternateTitle;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View returnView = convertView;
		if (returnView == null) {
			// Only a new row pays for inflation and the eight child lookups.
			ViewGroup tempView = (ViewGroup) inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_panel_item"), null);
			viewHolder = new ViewHolder();
			viewHolder.featureParent = (ViewGroup) tempView.findViewById(ValvobexResources.getResourceId("id/valvobexPanelFeatureParent"));
			viewHolder.appsParent = (ViewGroup) tempView.findViewById(ValvobexResources.getResourceId("id/valvobexPanelAppsParent"));
			viewHolder.appsName = (TextView) tempView.findViewById(ValvobexResources.getResourceId("id/valvobexPanelAppsName"));
			viewHolder.appsScroll = (ValvobexHorizontalScrollView) tempView.findViewById(ValvobexResources.getResourceId("id/valvobexPanelApps"));
			viewHolder.appsLayout = (ViewGroup) tempView.findViewById(ValvobexResources.getResourceId("id/valvobexPanelAppsLayout"));
			viewHolder.itemText = (TextView) tempView.findViewById(ValvobexResources.getResourceId("id/valvobexPanelItemText"));
			viewHolder.iconImage = (ImageView) tempView.findViewById(ValvobexResources.getResourceId("id/valvobexPanelItemIcon"));
			viewHolder.badgeView = (TextView) tempView.findViewById(ValvobexResources.getResourceId("id/valvobexPanelItemBadge"));
			// Storing the holder in the tag lets a recycled row skip those lookups in the else
			// branch.
			tempView.setTag(viewHolder);
			returnView = tempView;
		} else {
			viewHolder = (ViewHolder) returnView.getTag();
		}

		// If the position is not below the current list size, the row is returned as it is,
		// keeping whatever content it last showed.
		if (position < ValvobexPreferences.instance.applicationData.enabledFeatures.size()) {
			ValvobexFeature feature = ValvobexPreferences.instance.applicationData.enabledFeatures.get(position);
			// Each row starts as a feature row, which resets a recycled row that last showed the
			// app strip.
			viewHolder.featureParent.setVisibility(View.VISIBLE);
			viewHolder.appsParent.setVisibility(View.GONE);
			String title = feature.name;
			if (!feature.custom) {
				// Set only by the inbox branch so that its badge style is not overwritten by the
				// default style applied after the chain.
				boolean alreadySet = false;
				if (feature.id != null && feature.id.equals("feed")) {
					title = getFeatureTitle("string/valvobex_text_activity_tab_title", title);
					viewHolder.itemText.setText(title);
					viewHolder.iconImage.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_activity_icon"));
					int newFeedMessagesNumber = ValvobexFeedController.instance.getNewMessagesNumber();
					// Zero hides the badge; any other count goes through getBadgeString. The same
					// pattern repeats for blog, invite and radar.
					if (newFeedMessagesNumber == 0) {
						viewHolder.badgeView.setVisibility(View.GONE);
					} else {
						String badgeString = getBadgeString(newFeedMessagesNumber);
						viewHolder.badgeView.setVisibility(View.VISIBLE);
						viewHolder.badgeView.setText(newFeedMessagesNumber > 0 ? "" + badgeString : badgeString);
					}
				} else if (feature.id != null && feature.id.equals("inbox")) {
					title = getFeatureTitle("string/valvobex_text_messages_tab_title", title);
					viewHolder.itemText.setText(title);
					viewHolder.iconImage.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_messages_icon"));
					int newChatsNumber = ValvobexInboxController.instance.getNewChatsNumber();
					if (newChatsNumber == 0) {
						viewHolder.badgeView.setVisibility(View.GONE);
					} else {
						String badgeString = getBadgeString(newChatsNumber);
						viewHolder.badgeView.setVisibility(View.VISIBLE);
						viewHolder.badgeView.setText(newChatsNumber > 0 ? "" + badgeString : badgeString);
					}
					// The inbox uses a second badge drawable with grey text and a white shadow,
					// unlike the default dark-shadowed style.
					viewHolder.badgeView.setBackgroundResource(ValvobexResources.getResourceId("drawable/valvobex_badge_2"));
					viewHolder.badgeView.setPadding(0, 0, 0, 0);
					viewHolder.badgeView.setTextColor(Color.rgb(102, 102, 102));
					viewHolder.badgeView.setShadowLayer(1, 0, 2, Color.rgb(255, 255, 255));
					alreadySet = true;
				} else if (feature.id != null && feature.id.equals("blog")) {
					title = getFeatureTitle("string/valvobex_text_blog_tab_title", title);
					viewHolder.itemText.setText(title);
					viewHolder.iconImage.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_blog_icon"));
					int newTopicsNumber = ValvobexChatroomController.instance.getNewTopicsNumber();
					if (newTopicsNumber == 0) {
						viewHolder.badgeView.setVisibility(View.GONE);
					} else {
						String badgeString = getBadgeString(newTopicsNumber);
						viewHolder.badgeView.setVisibility(View.VISIBLE);
						viewHolder.badgeView.setText(newTopicsNumber > 0 ? "" + badgeString : badgeString);
					}
				} else if (feature.id != null && feature.id.equals("invite")) {
					title = getFeatureTitle("string/valvobex_text_find_and_invite_friends_tab_title", title);
					viewHolder.itemText.setText(title);
					viewHolder.iconImage.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_invite_icon"));
					int unfollowers = ValvobexFriendsController.instance.getUnfollowedUsersNumber();
					if (unfollowers == 0) {
						viewHolder.badgeView.setVisibility(View.GONE);
					} else {
						String badgeString = getBadgeString(unfollowers);
						viewHolder.badgeView.setVisibility(View.VISIBLE);
						viewHolder.badgeView.setText(unfollowers > 0 ? "" + badgeString : badgeString);
					}
				} else if (feature.id != null && feature.id.equals("feedback")) {
					title = getFeatureTitle("string/valvobex_text_feedback_tab_title", title);
					viewHolder.itemText.setText(title);
					viewHolder.iconImage.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_feedback_icon"));
					// Feedback, leaderboard and quiz rows never show a badge.
					viewHolder.badgeView.setVisibility(View.GONE);
				} else if (feature.id != null && feature.id.equals("leaderboard")) {
					title = getFeatureTitle("string/valvobex_text_leaderboard_tab_title", title);
					viewHolder.itemText.setText(title);
					viewHolder.iconImage.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_leaderboard_icon"));
					viewHolder.badgeView.setVisibility(View.GONE);
				} else if (feature.id != null && feature.id.equals("quiz")) {
					title = getFeatureTitle("string/valvobex_text_quiz_tab_title", title);
					viewHolder.itemText.setText(title);
					viewHolder.iconImage.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_quiz_icon"));
					viewHolder.badgeView.setVisibility(View.GONE);
				} else if (feature.id != null && feature.id.equals("radar")) {
					title = getFeatureTitle("string/valvobex_text_radar_tab_title", title);
					viewHolder.itemText.setText(title);
					viewHolder.iconImage.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_radar_icon"));
					int nearbyNumber = ValvobexFriendsController.instance.getNearByUsersNumber();
					if (nearbyNumber == 0) {
						viewHolder.badgeView.setVisibility(View.GONE);
					} else {
						String badgeString = getBadgeString(nearbyNumber);
						viewHolder.badgeView.setVisibility(View.VISIBLE);
						viewHolder.badgeView.setText(nearbyNumber > 0 ? "" + badgeString : badgeString);
					}
				} else if (feature.id != null && feature.id.equals("apps")) {
					// The title is written both to the hidden feature text and to the strip's
					// heading.
					title = getFeatureTitle("string/valvobex_text_more_apps_tab_title", title);
					viewHolder.itemText.setText(title);
					viewHolder.appsName.setText(title);
					viewHolder.featureParent.setVisibility(View.GONE);
					viewHolder.appsParent.setVisibility(View.VISIBLE);

					// Clears tiles left by an earlier bind of this row, so tiles are not added
					// twice.
					viewHolder.appsLayout.removeAllViewsInLayout();

					// Holding the list's lock keeps the size check and the loop consistent with
					// any other code that locks the same list.
					synchronized (ValvobexAppAdsController.instance.appAds) {
						// With no ads the whole row is hidden and returned early, skipping the
						// badge styling and the final VISIBLE. A recycled row is shown again only
						// when a later bind reaches the end of the feature branch.
						if (ValvobexAppAdsController.instance.appAds.size() == 0) {
							viewHolder.appsParent.setVisibility(View.GONE);
							returnView.setVisibility(View.GONE);
							return returnView;
						}
						// Every bind creates a new tile view for each ad; tiles are not reused.
						for (ValvobexAppAd appAd : ValvobexAppAdsController.instance.appAds) {
							ValvobexAppAdItem appAdItem = new ValvobexAppAdItem(activity);
							appAdItem.setAppAd(appAd);
							viewHolder.appsLayout.addView(appAdItem);
						}
					}

					// Copied to a final local so the listener reads the strip of this row, not
					// whatever viewHolder points to when scrolling stops.
					final ValvobexHorizontalScrollView appsScroll = viewHolder.appsScroll;
					appsScroll.setListener(new ValvobexHorizontalScrollViewListener() {
						public void onScrollStopped() {
							// The offset is stored before the panel is told, so the panel can read
							// it through getAppAdScrollX.
							xAppAdScroll = appsScroll.getScrollX();
							panel.appAdsScrollEnded();
						}
					});
				}
				// Applies the default badge style to every built-in row except the inbox, which
				// also resets a recycled row that last carried the inbox style.
				if (!alreadySet) {
					viewHolder.badgeView.setBackgroundResource(ValvobexResources.getResourceId("drawable/valvobex_badge"));
					viewHolder.badgeView.setPadding(0, 0, 0, 0);
					viewHolder.badgeView.setTextColor(Color.rgb(204, 204, 204));
					viewHolder.badgeView.setShadowLayer(1, 0, 2, Color.rgb(0, 0, 0));
				}
			} else {
				// Custom features use the server name unless an app string named after the feature
				// id exists, e.g. id "news" looks up string/valvobex_text_news_tab_title.
				String overrideName = feature.name;
				if (ValvobexPreferences.instance.applicationData.overrideStrings) {
					Resources res = activity.getResources();
					String key = String.format("string/valvobex_text_%s_tab_title", feature.id);
					// getIdentifier returns 0 when the app defines no such string, and in that
					// case the server name is kept.
					int id = res.getIdentifier(key, null, activity.getPackageName());
					if (id != 0) {
						overrideName = activity.getString(id);
					}
				}
				viewHolder.itemText.setText(overrideName);
				viewHolder.badgeView.setVisibility(View.GONE);
				// The icon resource is resolved from the feature's icon name by
				// ValvobexDisplayUtils.
				viewHolder.iconImage.setImageResource(ValvobexDisplayUtils.getIconFromName(feature.icon));
			}
			// Restores visibility that the empty-apps path may have turned off on this recycled
			// row.
			returnView.setVisibility(View.VISIBLE);
		}
		return returnView;
	}
}
