/*
 * Adapter that turns each comment of one topic into a list row, reusing recycled row views through
 * a ViewHolder stored in the view's tag. Each row shows the author's image and name, the text, the
 * time and a like count. Rows also carry a like toggle and, on the user's own comments, a delete
 * button. Likes change the comment object and the stored preference at once, and the request is
 * sent without waiting for a reply. Deletes remove the comment from the list only after the server
 * reports success. All row data is read from the topic object that the activity also sorts and
 * appends to.
 */
package com.valvobex.features.chatroom;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexTopic;
import com.valvobex.api.ValvobexTopic.Comment;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexActionUtils;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexImageRepositoryListener;
import com.valvobex.utils.ValvobexTimeUtils;

/** Adapter used for displaying comments for the individual topic. */
public class ValvobexTopicAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	ValvobexTopicActivity activity;
	ValvobexTopic topic;

    /**
     * Listener obtained from ValvobexDisplayUtils for this adapter and handed to every user-image
     * load.
     */
    private ValvobexImageRepositoryListener updateListListener;

	public ValvobexTopicAdapter(ValvobexTopicActivity activity,
			ValvobexTopic topic) {
		this.inflater = LayoutInflater.from(activity);
		this.activity = activity;
		this.topic = topic;
		updateListListener = ValvobexDisplayUtils.getUpdateListListener(activity, this);
	}

	private void updateLikeButton(Comment comment, TextView likeNumber,
			ImageView likeImage) {
		// Concatenating with "" turns the int count into text.
		likeNumber.setText("" + comment.nLikes);

		if (comment.localIsLike)
			likeImage.setImageResource(ValvobexResources
					.getResourceId("drawable/valvobex_like_on"));
		else
			likeImage.setImageResource(ValvobexResources
					.getResourceId("drawable/valvobex_like_off"));
	}

	/**
	 * Lets callbacks that run off the UI thread refresh the list, such as the delete-done
	 * callback.
	 */
	final void updateList() {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				notifyDataSetChanged();
			}
		});
	}

	@Override
	public int getCount() {
		// A topic with a null comment list shows no rows.
		return ((topic.comments == null) ? 0 : topic.comments.size());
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
	 * A single shared holder, reassigned on every getView call. It is only valid while one row is
	 * being bound.
	 */
	private ViewHolder viewHolder;

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewGroup layout;

		if (convertView == null) {
			layout = (ViewGroup) inflater.inflate(ValvobexResources
					.getResourceId("layout/valvobex_topic_item"), null);
			convertView = layout;
			viewHolder = new ViewHolder();

			viewHolder.post = layout.findViewById(ValvobexResources
							.getResourceId("id/valvobexFeedItemPost"));

			viewHolder.postText = (TextView) layout
					.findViewById(ValvobexResources
							.getResourceId("id/valvobexFeedItemPostText"));
			viewHolder.postTime = (TextView) layout
					.findViewById(ValvobexResources
							.getResourceId("id/valvobexFeedItemPostTime"));

			viewHolder.postLike = layout.findViewById(ValvobexResources
					.getResourceId("id/valvobexFeedItemPostLike"));
			viewHolder.postLikeImage = (ImageView) layout
					.findViewById(ValvobexResources
							.getResourceId("id/valvobexFeedItemPostLikeImage"));
			viewHolder.postLikeNumber = (TextView) layout
					.findViewById(ValvobexResources
							.getResourceId("id/valvobexFeedItemPostLikeNumber"));

			viewHolder.layout = layout.findViewById(ValvobexResources
					.getResourceId("id/valvobexFeedItemLayout"));
			viewHolder.userImage = (ImageView) layout
					.findViewById(ValvobexResources
							.getResourceId("id/valvobexFeedItemUserImage"));
			viewHolder.moreButton = (ImageButton) layout
					.findViewById(ValvobexResources.getResourceId("id/valvobexMore"));

			layout.setTag(viewHolder);
		} else
			viewHolder = (ViewHolder) convertView.getTag();

		// Guards against positions past the list's end. The row is then returned without being
		// bound.
		if ((topic.comments != null) && (topic.comments.size() > position)) {
			final Comment comment = topic.comments.get(position);

			// Anonymous authors get no visible row content at all.
			if (comment.user.isAnonymous()) {
				viewHolder.layout.setVisibility(View.GONE);
			} else {
				viewHolder.layout.setVisibility(View.VISIBLE);
				viewHolder.userImage.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						ValvobexActionUtils.openUserProfile(activity,
								comment.user);
					}
				});
				ValvobexDisplayUtils.getUserImage(comment.user,
						viewHolder.userImage, updateListListener);

				final String displayName = ValvobexDisplayUtils
						.getDisplayName(comment.user);
				if (comment.user.isMe())
					viewHolder.moreButton.setVisibility(View.VISIBLE);
				else
					viewHolder.moreButton.setVisibility(View.GONE);
				viewHolder.moreButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						ValvobexDisplayUtils.displayYesNoDialog(
								activity,
								activity.getString(ValvobexResources
										.getResourceId("string/valvobex_text_comment_delete_title")),
								activity.getString(ValvobexResources
										.getResourceId("string/valvobex_text_comment_delete_message")),
								activity.getString(ValvobexResources
										.getResourceId("string/valvobex_text_confirm_yes_button")),
								activity.getString(ValvobexResources
										.getResourceId("string/valvobex_text_cancel_button")),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										switch (which) {
										case DialogInterface.BUTTON_POSITIVE:
											new ValvobexProtocolWrapper(
													new ValvobexEventListener() {
														@Override
														public void onDone() {
															// The comment is removed locally only after the
															// server confirms the delete.
															topic.comments
																	.remove(comment);
															updateList();
														};
													})
													.deleteComment(topic.id,
															comment.id);
											break;

										case DialogInterface.BUTTON_NEGATIVE:
											// No button clicked
											break;
										}
									}
								});
					}
				});

				// The author's name is the first part of the text, and only that part is made
				// clickable. For the name "Ana" and the text "hi", the text is "Ana hi" and the
				// span is 0 to 3.
				viewHolder.postText.setText(displayName + " " + comment.text);
				ValvobexDisplayUtils.clickify(viewHolder.postText,
						ValvobexDisplayUtils.getLeadingColor(), 0,
						displayName.length(), comment.user, activity);

				viewHolder.postTime.setText(ValvobexTimeUtils
						.getServerTimeIntervalString(comment.time));
				viewHolder.post.setVisibility(View.VISIBLE);
				
				updateLikeButton(comment, viewHolder.postLikeNumber,
						viewHolder.postLikeImage);

				viewHolder.postLike.setOnClickListener(new OnClickListener() {
							public void onClick(View v) {
								if ((ValvobexPreferences.instance.user != null)
										&& !ValvobexPreferences.instance.user
												.isAnonymous()) {
									ValvobexProtocolWrapper protocol = new ValvobexProtocolWrapper(
											null);
									if (comment.localIsLike) {
										protocol.unlikeTopicComment(topic.id,
												comment.id);
									} else {
										protocol
												.likeTopicComment(topic.id, comment.id);
									}
									// The like state is toggled at once, without waiting for the
									// request to finish. It is then saved to preferences so
									// refreshComments restores it.
									comment.localIsLike = (!comment.localIsLike);
									ValvobexPreferences.instance.userInfo
											.setTopicCommentLiked(topic.id, comment,
													comment.localIsLike);
									if (comment.localIsLike)
										comment.nLikes++;
									else {
										comment.nLikes--;
										// The count never goes below zero. Unliking a comment
										// whose server count is 0 gives -1, which is reset to 0.
										if (comment.nLikes < 0)
											comment.nLikes = 0;
									}
									ValvobexTopicAdapter.this.notifyDataSetChanged();
								} else {
									ValvobexDisplayUtils
											.displaySignInDialog(
													activity,
													activity.getString(ValvobexResources
															.getResourceId("string/valvobex_text_sign_in_action_like")));
								}
							}
						});
			}
		}

		return convertView;
	}

	/**
	 * Caches a row's child views so a recycled row is not searched again with findViewById.
	 */
	static class ViewHolder {
		public ImageButton moreButton;
		public View layout;
		public ImageView userImage;

		public View post;
		public TextView postText;
		public TextView postTime;

		public View postLike;
		public ImageView postLikeImage;
		public TextView postLikeNumber;
	}
}
