/*
 * Binds a social feed to an Android list, drawing two kinds of rows from one inflated layout: feed
 * messages (plain posts and follow, join or comment events) and liked objects (images, videos,
 * posts, topics, comments). getView picks the row kind from the item's class and type, then shows
 * or hides each section of the shared layout. A topics map, kept for the adapter's lifetime,
 * caches chatroom lookups for liked media. Those lookups run through the protocol wrapper and
 * redraw the list on the UI thread when they answer. Click handlers open profile or topic screens
 * for a result, change like or follow state locally before calling the server, or fire a post
 * event and finish the activity. Items must be supplied through the constructor or setItems before
 * rows can appear.
 */
package com.valvobex.features.feed;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvobex.ValvobexCommentButton;
import com.valvobex.ValvobexLikeButton;
import com.valvobex.api.ValvobexFeedMessage;
import com.valvobex.api.ValvobexLikeObject;
import com.valvobex.api.ValvobexMessage;
import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexTopic;
import com.valvobex.api.ValvobexUser;
import com.valvobex.controller.ValvobexController;
import com.valvobex.controller.ValvobexFeedController;
import com.valvobex.controller.ValvobexInviteController;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.features.ValvobexFollowButton;
import com.valvobex.features.chatroom.ValvobexTopicActivity;
import com.valvobex.features.profile.ValvobexProfileActivity;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.general.ValvobexUserIdentifier;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexImageRepositoryListener;
import com.valvobex.utils.ValvobexTimeUtils;
import com.valvobex.utils.ValvobexUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * List adapter whose rows are ValvobexFeedItem subclasses. Every row uses the same layout, so
 * getView must set the visibility of each section it relies on, or a recycled row keeps sections
 * left over from its previous item.
 */
public class ValvobexFeedAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	Activity activity;
	/**
	 * Raw list; getView casts each element to ValvobexFeedItem, so any other element type throws a
	 * ClassCastException when its row is drawn.
	 */
	List items;
	/**
	 * Built once from the activity and this adapter, then passed to every user and content image
	 * load in getView.
	 */
	private ValvobexImageRepositoryListener updateListListener;
	/**
	 * Keyed by a liked image's or video's data string. A topicId of -1 means the lookup is still
	 * pending or found no topic. Entries are added on first draw and never removed here.
	 */
	Map<String, TopicAndComments> topics = new HashMap<String, ValvobexFeedAdapter.TopicAndComments>();
	/**
	 * Holder of the row currently being bound; each getView call overwrites it.
	 */
	ViewHolder viewHolder;

	/**
	 * With isMyFeed the list comes straight from the feed controller singleton. Otherwise items
	 * stays null, getCount returns 0, and setItems must be called later.
	 */
	public ValvobexFeedAdapter(Activity activity, boolean isMyFeed) {
		inflater = LayoutInflater.from(activity);
		updateListListener = ValvobexDisplayUtils.getUpdateListListener(activity, this);
		this.activity = activity;
		if (isMyFeed) {
			setItems(ValvobexFeedController.instance.getItems());
		}
	}

	/**
	 * Starts the topic screen for topicId under the general request code, so the result returns to
	 * the hosting activity's onActivityResult.
	 */
	final void openTopic(int topicId, boolean isClean) {
		Intent intent = new Intent(activity, ValvobexTopicActivity.class);
		intent.putExtra("topicId", topicId);
		intent.putExtra("isClean", true);
		activity.startActivityForResult(intent, ValvobexFeatureActivity.VALVOBEX_GENERAL_REQUEST_CODE);
	}

	/**
	 * Passes the user to the profile screen wrapped in a ValvobexUserIdentifier under the "user"
	 * extra, again as a for-result launch.
	 */
	final void openUserProfile(ValvobexUser user) {
		Intent profileIntent = new Intent(activity, ValvobexProfileActivity.class);
		profileIntent.putExtra("user", new ValvobexUserIdentifier(user));
		activity.startActivityForResult(profileIntent, ValvobexFeatureActivity.VALVOBEX_GENERAL_REQUEST_CODE);
	}

	/**
	 * Shows numLikes as text and picks the on or off drawable from localIsLike. It runs on every
	 * bind and after every toggle, so the two views always match the item's local state. Example:
	 * 3 likes and not liked shows "3" with the off icon; one click makes it "4" with the on icon.
	 */
	private void updateLikeButton(ValvobexFeedItem feedItem, TextView likeText, ImageView likeImage) {
		likeText.setText("" + feedItem.numLikes);
		if (feedItem.localIsLike) {
			likeImage.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_like_on"));
		} else {
			likeImage.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_like_off"));
		}
	}

	@Override
	public int getCount() {
		// A null list yields zero rows, so the adapter can be attached before items arrive.
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Fills one row. New views are inflated and their holder built; recycled views reuse the
	 * holder stored in their tag. The item at position then picks which sections are visible and
	 * what they show.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Runs only for a fresh view. Every child is looked up once here and cached in the holder,
		// so later binds of a recycled view do no findViewById calls.
		if (convertView == null) {
			// Inflated with no parent, so the layout's root layout parameters are not applied
			// against the list.
			View v = inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_feed_item"), null);
			viewHolder = new ViewHolder();
			viewHolder.userImage = (ImageView)v.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemUserImage"));
			viewHolder.event = v.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemEvent"));
			viewHolder.eventText = (TextView)v.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemEventText"));
			viewHolder.eventTime = (TextView)v.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemEventTime"));
			viewHolder.eventFollow = (ValvobexFollowButton)v.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemEventFollow"));

			viewHolder.post = v.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemPost"));
			viewHolder.postText = (TextView)v.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemPostText"));
			viewHolder.postTime = (TextView)v.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemPostTime"));
			viewHolder.postItem = v.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemPostItem"));
			viewHolder.postItemImage = (ImageView)v.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemPostItemImage"));
			viewHolder.postItemText = (TextView)v.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemPostItemText"));
			viewHolder.postItemSubText = (TextView)v.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemPostItemSubText"));

			viewHolder.postLikeLayout = v.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemPostLikeLayout"));
			viewHolder.postLike = v.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemPostLike"));
			viewHolder.postLikeImage = (ImageView)v.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemPostLikeImage"));
			viewHolder.postLikeNumber = (TextView)v.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemPostLikeNumber"));
			viewHolder.postAction = (Button)v.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemPostAction"));

			viewHolder.like = v.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemLike"));
			viewHolder.likeText = (TextView)v.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemLikeText"));
			viewHolder.likeTime = (TextView)v.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemLikeTime"));
			viewHolder.likeItemLayout = v.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemLikeItemLayout"));
			viewHolder.likeItem = v.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemLikeItem"));
			viewHolder.likeItemImage = (ImageView)v.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemLikeItemImage"));
			viewHolder.likeItemPlay = (ImageButton)v.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemLikeItemPlay"));
			viewHolder.likeLikeLayout = v.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemLikeLikeLayout"));
			viewHolder.likeLike = v.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemLikeLike"));
			viewHolder.likeLikeImage = (ImageView)v.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemLikeLikeImage"));
			viewHolder.likeLikeNumber = (TextView)v.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemLikeLikeNumber"));

			viewHolder.likeComment = (ValvobexCommentButton)v.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemLikeComment"));
			viewHolder.likeShare = v.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemLikeShare"));
			viewHolder.likePostOuterLayout = v.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemLikePostOuterLayout"));
			viewHolder.likePostLayout = v.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemLikePostLayout"));
			viewHolder.likePostUserImage = (ImageView)v.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemLikePostUserImage"));

			viewHolder.likePostPost = v.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemLikePostPost"));
			viewHolder.likePostPostText = (TextView)v.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemLikePostPostText"));
			viewHolder.likePostPostTime = (TextView)v.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemLikePostPostTime"));
			viewHolder.likePostPostItem = v.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemLikePostPostItem"));
			viewHolder.likePostPostItemImage = (ImageView)v.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemLikePostPostItemImage"));
			viewHolder.likePostPostItemText = (TextView)v.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemLikePostPostItemText"));
			viewHolder.likePostPostItemSubText = (TextView)v.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemLikePostPostItemSubText"));
			viewHolder.likePostPostLikeLayout = v.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemLikePostPostLikeLayout"));
			viewHolder.likePostPostLike = v.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemLikePostPostLike"));
			viewHolder.likePostPostLikeImage = (ImageView)v.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemLikePostPostLikeImage"));
			viewHolder.likePostPostLikeNumber = (TextView)v.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemLikePostPostLikeNumber"));
			viewHolder.likePostPostAction = (Button)v.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemLikePostPostAction"));
			viewHolder.layout = v.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemLayout"));

			// The holder is stored as the view's tag so the recycled-view branch can fetch it
			// back.
			v.setTag(viewHolder);
			convertView = v;
		} else {
			viewHolder = (ViewHolder)convertView.getTag();
		}
		// The listeners below keep this row's holder; the field is replaced by the next row drawn.
		final ViewHolder viewHolder = this.viewHolder;
		// Reads the list directly by position; getItem is not used here.
		final ValvobexFeedItem feedItem = (ValvobexFeedItem)items.get(position);
		if (feedItem instanceof ValvobexFeedMessageItem) {
			final ValvobexFeedMessage message = ((ValvobexFeedMessageItem)feedItem).message;
			// Items involving anonymous users are hidden
			if (!message.sender.isAnonymous() && (message.otherUser == null || !message.otherUser.isAnonymous())) {
				// Set visible explicitly because a recycled row may have been hidden by an
				// anonymous or unknown item.
				viewHolder.layout.setVisibility(View.VISIBLE);
				// Message rows never use the like section, so it is hidden in case the recycled
				// view last showed a liked object.
				viewHolder.like.setVisibility(View.GONE);
				viewHolder.userImage.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						openUserProfile(message.sender);
					}});
				ValvobexDisplayUtils.getUserImage(message.sender, viewHolder.userImage, updateListListener);
				String senderName = ValvobexDisplayUtils.getDisplayName(message.sender);

				// messageType is stored as an int and compared against enum ordinals. NONE is a
				// plain post, drawn in the post section.
				if (message.messageType == ValvobexFeedMessage.MessageType.NONE.ordinal()) {
					viewHolder.event.setVisibility(View.GONE);
					viewHolder.postText.setText(senderName + " " + message.message);
					// Makes only the leading sender name clickable to the sender's profile.
					// Example: "Ann" gives the span 0..3 of "Ann <message>".
					ValvobexDisplayUtils.clickify(viewHolder.postText, ValvobexDisplayUtils.getLeadingColor(), 0, senderName.length(), message.sender, activity);

					viewHolder.postTime.setText(ValvobexTimeUtils.getServerTimeIntervalString(feedItem.time));
					viewHolder.post.setVisibility(View.VISIBLE);
					// The description block shows when any one of image URL, text or subtext is
					// non-empty. Each of the three parts is then shown or hidden on its own.
					if ((message.descImageUrl != null && !message.descImageUrl.equals("")) ||
							(message.descText != null && !message.descText.equals("")) ||
							(message.descSubText != null && !message.descSubText.equals(""))) {
						viewHolder.postItem.setVisibility(View.VISIBLE);
						if (message.descImageUrl != null && !message.descImageUrl.equals("")) {
							viewHolder.postItemImage.setVisibility(View.VISIBLE);
							ValvobexDisplayUtils.getImage(message.descImageUrl, viewHolder.postItemImage, updateListListener);
						} else {
							viewHolder.postItemImage.setVisibility(View.GONE);
						}
						if (message.descText != null && !message.descText.equals("")) {
							viewHolder.postItemText.setVisibility(View.VISIBLE);
							viewHolder.postItemText.setText(message.descText);
						} else {
							viewHolder.postItemText.setVisibility(View.GONE);
						}
						if (message.descSubText != null && !message.descSubText.equals("")) {
							viewHolder.postItemSubText.setVisibility(View.VISIBLE);
							viewHolder.postItemSubText.setText(message.descSubText);
						} else {
							viewHolder.postItemSubText.setVisibility(View.GONE);
						}
					} else {
						viewHolder.postItem.setVisibility(View.GONE);
					}

					// The action button appears only with a non-empty actionVerb. Its click fires
					// the post event for actionId, sets RESULT_OK and finishes the hosting
					// activity.
					if (message.actionVerb != null && !message.actionVerb.equals("")) {
						viewHolder.postAction.setVisibility(View.VISIBLE);
						viewHolder.postAction.setText(message.actionVerb);
						viewHolder.postAction.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								if (message.messageType == ValvobexFeedMessage.MessageType.NONE.ordinal()) {
									ValvobexController.instance.firePostEvent(message.actionId);
									activity.setResult(Activity.RESULT_OK);
									activity.finish();
								}
							}});
					} else {
						viewHolder.postAction.setVisibility(View.GONE);
					}

					// Like state is drawn before the listener is attached, so the row is correct
					// even if it is never clicked.
					updateLikeButton(feedItem, viewHolder.postLikeNumber, viewHolder.postLikeImage);
					viewHolder.postLike.setVisibility(View.VISIBLE);

					// The like count and flag change locally first, then the server call is made,
					// and the same holder's views are redrawn. The server result is not waited on.
					viewHolder.postLike.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							if (feedItem.localIsLike) {
								feedItem.numLikes -= 1;
								feedItem.localIsLike = false;
								feedItem.unlike();
							} else {
								feedItem.numLikes += 1;
								feedItem.localIsLike = true;
								feedItem.like();
							}
							updateLikeButton(feedItem, viewHolder.postLikeNumber, viewHolder.postLikeImage);

						}});
				} else if (message.messageType == ValvobexFeedMessage.MessageType.FOLLOWING.ordinal() ||
						message.messageType == ValvobexFeedMessage.MessageType.JOINED.ordinal() ||
						message.messageType == ValvobexFeedMessage.MessageType.COMMENTED.ordinal()) {

					// Follow, join and comment events share the event section. Each branch below
					// sets the text and picks which user the follow button targets.
					viewHolder.event.setVisibility(View.VISIBLE);
					ValvobexUser user = null;
					String userName = null;
					if (message.messageType == ValvobexFeedMessage.MessageType.COMMENTED.ordinal()) {
						user = message.sender;

						int userNameLength = senderName.length();
						// Text is "<sender> <commented on> <title>". The title span starts at the
						// prefix length. Example: "Ann" (3) plus "commented on" (12) gives a
						// 17-character prefix, so a title "Trip" spans 17..21 and opens the topic.
						String commentedOn = activity.getString(ValvobexResources.getResourceId("string/valvobex_text_commented_on"));
						String userNameAndFollowingString = senderName + " " + commentedOn + " ";
						viewHolder.eventText.setText(userNameAndFollowingString + message.topicTitle);
						ValvobexDisplayUtils.clickify(viewHolder.eventText, ValvobexDisplayUtils.getLeadingColor(), 0, userNameLength, message.sender, activity);
						ValvobexDisplayUtils.clickify(viewHolder.eventText, ValvobexDisplayUtils.getLeadingColor(), userNameAndFollowingString.length(), userNameAndFollowingString.length() + message.topicTitle.length(), null, activity, new ValvobexDisplayUtils.ClickSpan.OnClickListener() {
							public void onClick() {
								openTopic(message.topicId, true);
							}
						});
					} else if (message.messageType == ValvobexFeedMessage.MessageType.JOINED.ordinal()) {
						String joinedText = activity.getString(ValvobexResources.getResourceId("string/valvobex_text_joined"));
						// The joined target is the application name from preferences; only the
						// sender name is clickable.
						viewHolder.eventText.setText(senderName + " " + joinedText + " " + ValvobexPreferences.instance.applicationData.appName);
						ValvobexDisplayUtils.clickify(viewHolder.eventText, ValvobexDisplayUtils.getLeadingColor(), 0, senderName.length(), message.sender, activity);
						user = message.sender;
					} else {
						userName = ValvobexDisplayUtils.getDisplayName(message.otherUser);
						String followingText = activity.getString(ValvobexResources.getResourceId("string/valvobex_text_started_following"));
						viewHolder.eventText.setText(senderName + " " + followingText + " " + userName);
						ValvobexDisplayUtils.clickify(viewHolder.eventText, ValvobexDisplayUtils.getLeadingColor(), 0, senderName.length(), message.sender, activity);
						// The second span starts after the two separating spaces. Example: "Bob"
						// (3) and "started following" (17) give 3+17+2=22, so in "Bob started
						// following Eve" the name "Eve" spans 22..25 and links to the other user.
						ValvobexDisplayUtils.clickify(viewHolder.eventText, ValvobexDisplayUtils.getLeadingColor(), senderName.length() + followingText.length() + 2, senderName.length() + followingText.length() + 2 + userName.length(), message.otherUser, activity);
						// For follow events the button targets the followed user; for join and
						// comment events it targets the sender.
						user = message.otherUser;
					}
					viewHolder.eventFollow.setUserName(ValvobexDisplayUtils.getFirstName(user));
					viewHolder.eventTime.setText(ValvobexTimeUtils.getServerTimeIntervalString(feedItem.time));
					// The button reflects the target's isFavorite and is hidden when the target is
					// the current user, so no one can follow themselves from the feed.
					viewHolder.eventFollow.setFollowing(activity, user.isFavorite);
					if (user.isMe()) {
						viewHolder.eventFollow.setVisibility(View.GONE);
					} else {
						viewHolder.eventFollow.setVisibility(View.VISIBLE);
					}

					// A final copy of the user, so the anonymous listener can capture it.
					final ValvobexUser user2 = user;
					// Flips isFavorite locally, then calls follow or unfollow, then redraws the
					// button from the new flag.
					viewHolder.eventFollow.setOnClickListener(new OnClickListener() {
						public void onClick(View arg0) {
							if (user2.isFavorite) {
								user2.isFavorite = false;
								user2.unfollow();
							} else {
								user2.isFavorite = true;
								user2.follow();
							}
							viewHolder.eventFollow.setFollowing(activity, user2.isFavorite);
						}});
					// Event rows do not use the post section; it is hidden so a recycled post row
					// does not show through.
					viewHolder.post.setVisibility(View.GONE);
				} else {
					// Message types other than the four handled above draw as a hidden row.
					viewHolder.layout.setVisibility(View.GONE);
				}
			} else {
				viewHolder.layout.setVisibility(View.GONE);
			}
		} else if (feedItem instanceof ValvobexLikeObjectItem) {
			// The first user in users is treated as the main liker for the avatar, the profile
			// click and the name span. users must be non-empty or get(0) throws.
			final ValvobexLikeObject likeObject = ((ValvobexLikeObjectItem)feedItem).object;
			if (likeObject.users.get(0).isAnonymous()) {
				viewHolder.layout.setVisibility(View.GONE);
			} else {
				viewHolder.layout.setVisibility(View.VISIBLE);
				viewHolder.like.setVisibility(View.VISIBLE);
				viewHolder.userImage.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						openUserProfile(likeObject.users.get(0));
					}});
				ValvobexDisplayUtils.getUserImage(likeObject.users.get(0), viewHolder.userImage, updateListListener);
				viewHolder.event.setVisibility(View.GONE);
				viewHolder.post.setVisibility(View.GONE);

				String likedText = likeObject.description;
				// hasDescription stays true only when a non-empty description exists for a non-POST
				// object. Only then is the "liked" prefix placed before it. The fallback texts
				// already read as a full phrase after the user names.
				boolean hasDescription = true;
				if (likeObject.type == ValvobexLikeButton.ValvobexLikeObjectType.POST) {
					likedText = activity.getString(ValvobexResources.getResourceId("string/valvobex_text_liked_an_activity"));
					hasDescription = false;
				}
				if (likedText == null || likedText.equals("")) {
					likedText = activity.getString(ValvobexResources.getResourceId("string/valvobex_text_liked_this"));
					hasDescription = false;
				}
				// beginString is "<users> <liked> ". It is used as a prefix only when a real
				// description exists, and below as the prefix of comment rows.
				String displayString = ValvobexDisplayUtils.getUsersString(activity, likeObject.users);
				String likedActivity = activity.getString(ValvobexResources.getResourceId("string/valvobex_text_liked")) + " ";
				String beginString = displayString + " " + likedActivity;

				// Example: users "Ann" and description "Sunset" give "Ann <liked> Sunset". A POST
				// or a missing description gives "Ann" followed by the fallback phrase, with no
				// "liked" word added.
				if (hasDescription) {
					viewHolder.likeText.setText(beginString + likedText);
				} else {
					viewHolder.likeText.setText(displayString + " " + likedText);
				}

				// The clickable span covers the whole users string but links to the first user
				// only.
				ValvobexDisplayUtils.clickify(viewHolder.likeText, ValvobexDisplayUtils.getLeadingColor(), 0, displayString.length(), likeObject.users.get(0), activity);
				viewHolder.likeTime.setText(ValvobexTimeUtils.getServerTimeIntervalString(feedItem.time));
				// Images and videos use the like item section with its own like, comment and share
				// controls; the nested post section is hidden.
				if (likeObject.type == ValvobexLikeButton.ValvobexLikeObjectType.IMAGE || likeObject.type == ValvobexLikeButton.ValvobexLikeObjectType.VIDEO) {
					viewHolder.likePostOuterLayout.setVisibility(View.GONE);
					String displayUrl;
					if (likeObject.type == ValvobexLikeButton.ValvobexLikeObjectType.IMAGE) {
						// For images, data is the image URL itself, and there is no play overlay.
						displayUrl = likeObject.data;
						viewHolder.likeItemPlay.setVisibility(View.GONE);
					} else {
						// For videos, the thumbnail URL is derived from data once and cached on
						// the like object, so later redraws skip the derivation.
						if (likeObject.calculatedImageUrl == null) {
							likeObject.calculatedImageUrl = ValvobexUtils.getYoutubeImage(likeObject.data);
						}
						viewHolder.likeItemPlay.setVisibility(View.VISIBLE);
						viewHolder.likeItemPlay.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								// Play hands the video's data string to any app that can view that
								// URI.
								activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(likeObject.data)));
							}
						});
						displayUrl = likeObject.calculatedImageUrl;
					}
					// With no display URL the whole media block is hidden rather than showing an
					// empty image.
					if (displayUrl == null) {
						viewHolder.likeItemLayout.setVisibility(View.GONE);
					} else {
						viewHolder.likeItemLayout.setVisibility(View.VISIBLE);
						ValvobexDisplayUtils.getImage(displayUrl, viewHolder.likeItemImage, updateListListener);
					}
					updateLikeButton(feedItem, viewHolder.likeLikeNumber, viewHolder.likeLikeImage);

					// Looks up the cached chatroom data for this media.
					final TopicAndComments tc = topics.get(likeObject.data);

					if (tc != null) {
						// -1 leaves the comment button disabled. A known topic makes it open that
						// topic and show the comment count.
						if (tc.topicId == -1) {
							viewHolder.likeComment.disable();
						} else {
							viewHolder.likeComment.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									openTopic(tc.topicId, true);
								}});
							viewHolder.likeComment.setData(tc.topicId, tc.numComments);
							viewHolder.likeComment.displayComments();
						}
					} else {
						// On first sight a -1 placeholder is stored before the request is sent.
						// Redraws while the request is in flight then take the tc != null branch
						// and do not send a second request. The callback also relies on this entry
						// already existing.
						TopicAndComments newTc = new TopicAndComments();
						newTc.topicId = -1;
						newTc.numComments = 0;
						topics.put(likeObject.data, newTc);

						// Maps the like type to the comment button's type: IMAGE to IMAGE,
						// everything else here (only VIDEO reaches this point) to VIDEO.
						ValvobexCommentButton.ValvobexCommentObjectType type = ValvobexCommentButton.ValvobexCommentObjectType.VIDEO;
						if (likeObject.type == ValvobexLikeButton.ValvobexLikeObjectType.IMAGE) {
							type = ValvobexCommentButton.ValvobexCommentObjectType.IMAGE;
						}
						viewHolder.likeComment.disable();
						// The callback updates the cached entry. It then posts
						// notifyDataSetChanged to the UI thread, because list redraws must happen
						// there and the callback may arrive on another thread.
						ValvobexProtocolWrapper protocol = new ValvobexProtocolWrapper(new ValvobexEventListener() {
							public void gotChatroomData(int topicId, int nComments) {
									TopicAndComments tc = topics.get(likeObject.data);
									// A topic id of 0 (no topic yet) leaves the entry at -1, which
									// keeps the comment button disabled on every later draw.
									if (topicId != 0) {
										tc.topicId = topicId;
										tc.numComments = nComments;
									} else {
										tc.topicId = -1;
									}
									activity.runOnUiThread(new Runnable() {
										public void run() {
											notifyDataSetChanged();
										}
									});
							}
						});
						// Asks for the chatroom tied to this media, passing data both as the key
						// and as the last argument, plus the description as the title text.
						protocol.getChatroomData(likeObject.data, type, likeObject.description, likeObject.data);
					}
					// Same optimistic local toggle as the post like button, drawn into the like
					// section's own views.
					viewHolder.likeLike.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							if (feedItem.localIsLike) {
								feedItem.numLikes -= 1;
								feedItem.localIsLike = false;
								feedItem.unlike();
							} else {
								feedItem.numLikes += 1;
								feedItem.localIsLike = true;
								feedItem.like();
							}
							updateLikeButton(feedItem, viewHolder.likeLikeNumber, viewHolder.likeLikeImage);
						}});
					viewHolder.likeShare.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							// Sharing sends the liked image's or video's URL along with the share
							// message text.
							String urlPath = likeObject.data;
							ValvobexMessage message = new ValvobexMessage();
							message.message = activity.getString(ValvobexResources.getResourceId("string/valvobex_text_activity_share")) + "\n" + urlPath;
							new ValvobexInviteController().showShare(activity, message);
						}});
				} else if (likeObject.type == ValvobexLikeButton.ValvobexLikeObjectType.POST) {
					// A liked post is drawn as a nested post card with its own avatar, text,
					// description, action and like controls.
					viewHolder.likeItemLayout.setVisibility(View.GONE);
					viewHolder.likePostOuterLayout.setVisibility(View.VISIBLE);

					final ValvobexFeedMessage message = likeObject.feedMessage;
					viewHolder.likePostUserImage.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							openUserProfile(message.sender);
						}});
					ValvobexDisplayUtils.getUserImage(message.sender, viewHolder.likePostUserImage, updateListListener);
					String senderName = ValvobexDisplayUtils.getDisplayName(message.sender);
					viewHolder.likePostPostText.setText(senderName + " " + message.message);
					ValvobexDisplayUtils.clickify(viewHolder.likePostPostText, ValvobexDisplayUtils.getLeadingColor(), 0, senderName.length(), message.sender, activity);
					// The nested card shows the original post's time, while the like header shows
					// the like's time.
					viewHolder.likePostPostTime.setText(ValvobexTimeUtils.getServerTimeIntervalString(message.time));
					if ((message.descImageUrl != null && !message.descImageUrl.equals("")) ||
							(message.descText != null && !message.descText.equals("")) ||
							(message.descSubText != null && !message.descSubText.equals(""))) {
						viewHolder.likePostPostItem.setVisibility(View.VISIBLE);
						if (message.descImageUrl != null && !message.descImageUrl.equals("")) {
							viewHolder.likePostPostItemImage.setVisibility(View.VISIBLE);
							ValvobexDisplayUtils.getImage(message.descImageUrl, viewHolder.likePostPostItemImage, updateListListener);
						} else {
							viewHolder.likePostPostItemImage.setVisibility(View.GONE);
						}
						if (message.descText != null && !message.descText.equals("")) {
							viewHolder.likePostPostItemText.setVisibility(View.VISIBLE);
							viewHolder.likePostPostItemText.setText(message.descText);
						} else {
							viewHolder.likePostPostItemText.setVisibility(View.GONE);
						}
						if (message.descSubText != null && !message.descSubText.equals("")) {
							viewHolder.likePostPostItemSubText.setVisibility(View.VISIBLE);
							viewHolder.likePostPostItemSubText.setText(message.descSubText);
						} else {
							viewHolder.likePostPostItemSubText.setVisibility(View.GONE);
						}
					} else {
						viewHolder.likePostPostItem.setVisibility(View.GONE);
					}

					if (message.actionVerb != null && !message.actionVerb.equals("")) {
						viewHolder.likePostPostAction.setVisibility(View.VISIBLE);
						viewHolder.likePostPostAction.setText(message.actionVerb);
						// Unlike the plain post branch, there is no message type check before
						// firing the action.
						viewHolder.likePostPostAction.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								ValvobexController.instance.firePostEvent(message.actionId);
								activity.setResult(Activity.RESULT_OK);
								activity.finish();
							}});
					} else {
						viewHolder.likePostPostAction.setVisibility(View.GONE);
					}

					// The nested card's like button reflects and toggles the feed item's like
					// state, not a separate state for the quoted post.
					updateLikeButton(feedItem, viewHolder.likePostPostLikeNumber, viewHolder.likePostPostLikeImage);
					viewHolder.likePostPostLike.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							if (feedItem.localIsLike) {
								feedItem.numLikes -= 1;
								feedItem.localIsLike = false;
								feedItem.unlike();
							} else {
								feedItem.numLikes += 1;
								feedItem.localIsLike = true;
								feedItem.like();
							}
							updateLikeButton(feedItem, viewHolder.likePostPostLikeNumber, viewHolder.likePostPostLikeImage);
						}});
				} else if (likeObject.type == ValvobexLikeButton.ValvobexLikeObjectType.TOPIC || likeObject.type == ValvobexLikeButton.ValvobexLikeObjectType.COMMENT) {
					// Topic and comment likes reuse the post section of the layout and hide the
					// like section below.
					final ValvobexTopic topic = likeObject.topic;

					// Comment likes need a first comment with a known, non-anonymous author.
					// Otherwise only the media and nested post blocks are hidden, leaving the like
					// header set above.
					if (likeObject.type == ValvobexLikeButton.ValvobexLikeObjectType.COMMENT && (topic.comments.size() == 0 || topic.comments.get(0).user == null || topic.comments.get(0).user.isAnonymous())) {
						viewHolder.likeItemLayout.setVisibility(View.GONE);
						viewHolder.likePostOuterLayout.setVisibility(View.GONE);
					} else {
						viewHolder.event.setVisibility(View.GONE);

						ValvobexTopic.Comment comment = null;
						if (likeObject.type == ValvobexLikeButton.ValvobexLikeObjectType.TOPIC) {
							viewHolder.postText.setText(displayString + " " + likedActivity + "a Post");
						} else {
							comment = topic.comments.get(0);
							ValvobexUser commentUser = comment.user;
							// The format string takes the commenter's first name. The span start
							// is found from the first '%' in the unformatted string. Example:
							// "commented by %s" has '%' at 13, so the name "Ann" spans
							// beginString.length()+13 to +16 in the final text.
							String commentTextFormat = activity.getString(ValvobexResources.getResourceId("string/valvobex_text_feed_comment_format"));
							String userName = ValvobexDisplayUtils.getFirstName(commentUser);
							String commentText = String.format(commentTextFormat, userName);
							viewHolder.postText.setText(beginString + commentText);
							int start = commentTextFormat.indexOf('%');
							// With no placeholder in the format, no name span is added.
							if (start != -1) {
								ValvobexDisplayUtils.clickify(viewHolder.postText, ValvobexDisplayUtils.getLeadingColor(), start + beginString.length(), start + beginString.length() + userName.length(), commentUser, activity);
							}
						}
						// Applied after setText, so the earlier comment-author span is kept
						// alongside this one.
						ValvobexDisplayUtils.clickify(viewHolder.postText, ValvobexDisplayUtils.getLeadingColor(), 0, displayString.length(), likeObject.users.get(0), activity);

						viewHolder.postTime.setText(ValvobexTimeUtils.getServerTimeIntervalString(feedItem.time));
						// Switches the row from the like header to the post section, which now
						// carries the composed text.
						viewHolder.like.setVisibility(View.GONE);
						viewHolder.post.setVisibility(View.VISIBLE);

						viewHolder.postItem.setVisibility(View.VISIBLE);
						// The topic photo and title both open the topic; each is hidden when
						// empty.
						if (topic.photoUrl != null && !topic.photoUrl.equals("")) {
							viewHolder.postItemImage.setVisibility(View.VISIBLE);
							ValvobexDisplayUtils.getImage(topic.photoUrl, viewHolder.postItemImage, updateListListener);
							viewHolder.postItemImage.setOnClickListener(new OnClickListener() {
								public void onClick(View v) {
									openTopic(topic.id, true);
								}});
						} else {
							viewHolder.postItemImage.setVisibility(View.GONE);
						}
						if (topic.title != null && !topic.title.equals("")) {
							viewHolder.postItemText.setVisibility(View.VISIBLE);
							viewHolder.postItemText.setText(topic.title);
							ValvobexDisplayUtils.clickify(viewHolder.postItemText, ValvobexDisplayUtils.getLeadingColor(), 0, topic.title.length(), null, activity, new ValvobexDisplayUtils.ClickSpan.OnClickListener() {
								public void onClick() {
									openTopic(topic.id, true);
								}});
						} else {
							viewHolder.postItemText.setVisibility(View.GONE);
						}

						// Comment likes show the comment text as subtext; topic likes show none.
						if (likeObject.type == ValvobexLikeButton.ValvobexLikeObjectType.TOPIC) {
							viewHolder.postItemSubText.setVisibility(View.GONE);
						} else {
							viewHolder.postItemSubText.setVisibility(View.VISIBLE);
							viewHolder.postItemSubText.setText(comment.text);
						}

						// Topic and comment rows never show an action button, so a recycled post
						// row's button is hidden.
						viewHolder.postAction.setVisibility(View.GONE);

						updateLikeButton(feedItem, viewHolder.postLikeNumber, viewHolder.postLikeImage);
						// Unlike the other like buttons, this one calls the protocol directly with
						// the topic id, or the topic id plus the first comment's id. It then
						// records the new state in the stored user info before redrawing.
						viewHolder.postLike.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								if (feedItem.localIsLike) {
									feedItem.numLikes -= 1;
									feedItem.localIsLike = false;
									if (likeObject.type == ValvobexLikeButton.ValvobexLikeObjectType.TOPIC) {
										new ValvobexProtocolWrapper(null).unlikeTopic(topic.id);
									} else {
										new ValvobexProtocolWrapper(null).unlikeTopicComment(topic.id, topic.comments.get(0).id);
									}
								} else {
									feedItem.numLikes += 1;
									feedItem.localIsLike = true;
									if (likeObject.type == ValvobexLikeButton.ValvobexLikeObjectType.TOPIC) {
										new ValvobexProtocolWrapper(null).likeTopic(topic.id);
									} else {
										new ValvobexProtocolWrapper(null).likeTopicComment(topic.id, topic.comments.get(0).id);
									}
								}
								if (likeObject.type == ValvobexLikeButton.ValvobexLikeObjectType.TOPIC) {
									ValvobexPreferences.instance.userInfo.setTopicLiked(topic, feedItem.localIsLike);
								} else {
									ValvobexPreferences.instance.userInfo.setTopicCommentLiked(topic.id, topic.comments.get(0), feedItem.localIsLike);
								}
								updateLikeButton(feedItem, viewHolder.postLikeNumber, viewHolder.postLikeImage);
							}});
					}
				} else {
					viewHolder.likeItemLayout.setVisibility(View.GONE);
					viewHolder.likePostOuterLayout.setVisibility(View.GONE);
				}
			}
		}
		return convertView;
	}

	/**
	 * Cached chatroom result for one liked media item. topicId is -1 until a non-zero topic id
	 * comes back; numComments is the count returned with it.
	 */
	class TopicAndComments {
		int topicId;
		int numComments;
	}

	/**
	 * Static, so a holder keeps no reference to the adapter. One field per looked-up child of the
	 * feed item layout, filled once per inflated view.
	 */
	static class ViewHolder {
			View layout;
			ImageView userImage;
			View event;
			TextView eventText;
			TextView eventTime;
			ValvobexFollowButton eventFollow;

			View post;
			TextView postText;
			TextView postTime;
			View postItem;
			ImageView postItemImage;
			TextView postItemText;
			TextView postItemSubText;
			View postLikeLayout;
			View postLike;
			ImageView postLikeImage;
			TextView postLikeNumber;
			Button postAction;

			View like;
			TextView likeText;
			TextView likeTime;
			View likeItemLayout;
			View likeItem;
			ImageView likeItemImage;
			ImageButton likeItemPlay;

			View likeLikeLayout;
			View likeLike;
			ImageView likeLikeImage;
			TextView likeLikeNumber;
			ValvobexCommentButton likeComment;
			View likeShare;
			View likePostOuterLayout;
			View likePostLayout;
			ImageView likePostUserImage;

			View likePostPost;
			TextView likePostPostText;
			TextView likePostPostTime;
			View likePostPostItem;
			ImageView likePostPostItemImage;
			TextView likePostPostItemText;
			TextView likePostPostItemSubText;
			View likePostPostLikeLayout;
			View likePostPostLike;
			ImageView likePostPostLikeImage;
			TextView likePostPostLikeNumber;
			Button likePostPostAction;
	}

	/**
	 * Stores the list without notifying, so an attached list shows the new items only after the
	 * caller triggers a redraw.
	 */
	public void setItems(List items) {
		this.items = items;
	}
}
