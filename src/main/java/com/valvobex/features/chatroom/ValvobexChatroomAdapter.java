/*
 * A BaseAdapter that holds no list of its own. Every count and item is read afresh from
 * ValvobexChatroomController.instance, so after the controller changes its topics, calling
 * notifyDataSetChanged is enough. Rows are recycled, and each keeps its views in a ViewHolder
 * stored as its tag. Every image request carries one listener, built by ValvobexDisplayUtils from
 * the activity and this adapter.
 */
package com.valvobex.features.chatroom;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvobex.api.ValvobexTopic;
import com.valvobex.controller.ValvobexChatroomController;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexImageRepositoryListener;
import com.valvobex.utils.ValvobexTimeUtils;

import java.util.List;

/**
 * The chat room's topics as held by ValvobexChatroomController: photo (or the author's picture),
 * title, author, time, comment and like counts, and a badge on topics with new comments.
 */
public class ValvobexChatroomAdapter extends BaseAdapter {

	/**
	 * The views of one row, looked up once when the row is inflated and reused whenever the row is
	 * recycled.
	 */
	static class ViewHolder {
		ImageView image;
		TextView title;
		TextView user;
		TextView time;
		TextView badge;
		TextView comments;
		TextView likes;
	}

	private LayoutInflater inflater;
	/**
	 * Passed with every image request made in getView.
	 */
	private ValvobexImageRepositoryListener updateListListener;

	public ValvobexChatroomAdapter(Activity activity) {
		inflater = LayoutInflater.from(activity);
		updateListListener = ValvobexDisplayUtils.getUpdateListListener(activity, this);
	}

	public int getCount() {
		List topics = ValvobexChatroomController.instance.getTopics();
		// While the controller holds no list, the adapter has no rows.
		return topics == null ? 0 : topics.size();
	}

	public Object getItem(int position) {
		return ValvobexChatroomController.instance.getTopics().get(position);
	}

	public long getItemId(int position) {
		// A row's id is its topic's id.
		return ((ValvobexTopic) getItem(position)).id;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		// A null convertView means there is no row to recycle, so a row is inflated and its views
		// are looked up once.
		if (convertView == null) {
			convertView = inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_topics_item"), null);

			viewHolder = new ViewHolder();
			viewHolder.image = (ImageView) convertView.findViewById(ValvobexResources.getResourceId("id/valvobexUserImage"));
			viewHolder.title = (TextView) convertView.findViewById(ValvobexResources.getResourceId("id/valvobexText1"));
			viewHolder.user = (TextView) convertView.findViewById(ValvobexResources.getResourceId("id/valvobexText2"));
			viewHolder.time = (TextView) convertView.findViewById(ValvobexResources.getResourceId("id/valvobexTime"));
			viewHolder.badge = (TextView) convertView.findViewById(ValvobexResources.getResourceId("id/valvobexBadge"));
			viewHolder.comments = (TextView) convertView.findViewById(ValvobexResources.getResourceId("id/valvobexCommentsNumber"));
			viewHolder.likes = (TextView) convertView.findViewById(ValvobexResources.getResourceId("id/valvobexLikeNumber"));
			convertView.setTag(viewHolder);
		} else {
			// A recycled row carries the ViewHolder stored in its tag when it was inflated.
			viewHolder = (ViewHolder) convertView.getTag();
		}

		ValvobexTopic topic = (ValvobexTopic) getItem(position);

		// The topic's photo wins over the author's picture; a null or empty photoUrl falls back to
		// the user image.
		if (topic.photoUrl != null && !topic.photoUrl.equals("")) {
			ValvobexDisplayUtils.getImage(topic.photoUrl, viewHolder.image, updateListListener);
		} else {
			ValvobexDisplayUtils.getUserImage(topic.user, viewHolder.image, updateListListener);
		}

		viewHolder.title.setText(topic.title);
		viewHolder.title.setTextColor(ValvobexDisplayUtils.getLeadingColor());
		// Missing values are set to empty text, so a recycled row does not keep the previous
		// topic's author or time.
		viewHolder.user.setText(topic.user == null ? "" : ValvobexDisplayUtils.getDisplayName(topic.user));
		viewHolder.time.setText(topic.time == null ? "" : ValvobexTimeUtils.getServerTimeIntervalString(topic.time));
		// Converted to a String because TextView.setText(int) would treat the number as a resource
		// id.
		viewHolder.comments.setText("" + topic.nComments);
		viewHolder.likes.setText("" + topic.nLikes);
		// INVISIBLE rather than GONE keeps the badge's space, so rows keep the same layout with or
		// without it.
		viewHolder.badge.setVisibility(topic.hasNew ? View.VISIBLE : View.INVISIBLE);

		return convertView;
	}
}
