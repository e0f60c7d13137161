/*
 * Builds the header view for a chat-room topic by inflating a layout into itself and filling in
 * the title, relative time and author name. It also wires the like, comment and "more" controls
 * back to the owning activity. The like state is read from stored user info when the view is
 * built. Each tap on the like control sends a like or unlike through a protocol wrapper, stores
 * the flipped state, adjusts the count and redraws through updateLikeButton. The content type
 * selects the body: HTML or link content goes into a WebView, and image or video content goes into
 * an image view with a play button.
 */
package com.valvobex.features.chatroom;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvobex.ValvobexLikeButton.ValvobexLikeObjectType;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexTopic;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexImageRepositoryListener;
import com.valvobex.utils.ValvobexTimeUtils;
import com.valvobex.utils.ValvobexUtils;

/**
 * Suppresses the newer-API lint warning; the setLayerType call below is guarded by an SDK_INT
 * check instead.
 */
@SuppressLint("NewApi")
public class ValvobexTopicHeaderView extends RelativeLayout
{
	ValvobexTopicActivity activity;
	ValvobexTopic topic;
	/**
	 * When true, the topic stands for a liked image or video keyed by its text rather than by its
	 * id, which selects the like calls and the stored flag used.
	 */
	boolean isObject;

	public ValvobexTopicHeaderView(ValvobexTopicActivity activity, ValvobexTopic topic, boolean isObject)
	{
		super(activity);
		
		this.activity = activity;
		this.topic = topic;
		this.isObject = isObject;
		
		LayoutInflater li = LayoutInflater.from(this.activity);
		li.inflate(ValvobexResources.getResourceId("layout/valvobex_topic_header"), this);

		// Falls back to the body text only when title is null; an empty title is kept as is.
		String text = this.topic.title;
		if (text == null)
			text = this.topic.text;

		((TextView) this.findViewById(ValvobexResources.getResourceId("id/valvobexTime"))).setText(", " + ValvobexTimeUtils.getServerTimeIntervalString(this.topic.time));
		
		TextView tvTitle = (TextView) this.findViewById(ValvobexResources.getResourceId("id/valvobexText1"));
		tvTitle.setText(text);
		tvTitle.setTextColor(ValvobexDisplayUtils.getLeadingColor());

		var userName = ValvobexDisplayUtils.getFullDisplayName(this.topic.user);
		// Limits the author name to 20 characters before display, so long names cannot widen the
		// header.
		userName = ValvobexDisplayUtils.ellipsizeString(userName, 20);
		((TextView) this.findViewById(ValvobexResources.getResourceId("id/valvobexText2"))).setText(userName);
		
		this.findViewById(ValvobexResources.getResourceId("id/valvobexLikeLayout")).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				var user = ValvobexPreferences.instance.user;
				// Only a signed-in, non-anonymous user can like; any other case shows the sign-in
				// dialog in the else branch.
				if (user != null && !user.isAnonymous())
				{
					var protocol = new ValvobexProtocolWrapper(null);
					
					if (!ValvobexTopicHeaderView.this.isObject)
					{
						if (ValvobexTopicHeaderView.this.topic.localIsLike)
							protocol.unlikeTopic(ValvobexTopicHeaderView.this.topic.id);
						else
							protocol.likeTopic(ValvobexTopicHeaderView.this.topic.id);
					}
					else
					{
						// For object topics only "image" and "video" can be liked; any other type
						// returns here before the flag, stored state or count change, so the icon
						// stays as it was.
						var type = ValvobexLikeObjectType.NONE;
						
						if (ValvobexTopicHeaderView.this.topic.contentType.equals("image"))
							type = ValvobexLikeObjectType.IMAGE;
						else if (ValvobexTopicHeaderView.this.topic.contentType.equals("video"))
							type = ValvobexLikeObjectType.VIDEO;
						
						if (type == ValvobexLikeObjectType.NONE)
							return;
						
						if (ValvobexTopicHeaderView.this.topic.localIsLike)
							protocol.unlike(ValvobexTopicHeaderView.this.topic.text);
						else
							protocol.like(ValvobexTopicHeaderView.this.topic.text, type, null);
					}

					// The flag is flipped once the request has been issued, so the persisted state
					// and the count below both follow the new value.
					ValvobexTopicHeaderView.this.topic.localIsLike = !ValvobexTopicHeaderView.this.topic.localIsLike;
					if (!ValvobexTopicHeaderView.this.isObject)
					{
						ValvobexPreferences.instance.userInfo.setTopicLiked(ValvobexTopicHeaderView.this.topic, ValvobexTopicHeaderView.this.topic.localIsLike);
					}
					else
					{
						// Object likes are stored under the topic text, so a null text skips
						// persisting while the count still changes.
						if (ValvobexTopicHeaderView.this.topic != null && ValvobexTopicHeaderView.this.topic.text != null)
							ValvobexPreferences.instance.userInfo.setObjectLiked(ValvobexTopicHeaderView.this.topic.text, ValvobexTopicHeaderView.this.topic.localIsLike);
					}

					// Keeps the count in step with the toggle; for example, unliking with nLikes
					// at 0 gives -1, which is clamped back to 0.
					if (ValvobexTopicHeaderView.this.topic.localIsLike)
						ValvobexTopicHeaderView.this.topic.nLikes++;
					else
					{
						ValvobexTopicHeaderView.this.topic.nLikes--;
						
						if (ValvobexTopicHeaderView.this.topic.nLikes < 0)
							ValvobexTopicHeaderView.this.topic.nLikes = 0;
					}
					
					// Views are looked up again here because the click handler runs long after the
					// constructor's locals have gone out of scope.
					var tvLikeNumber = (TextView) ValvobexTopicHeaderView.this.findViewById(ValvobexResources.getResourceId("id/valvobexLikeNumber"));
					var ivLikeImage = (ImageView) ValvobexTopicHeaderView.this.findViewById(ValvobexResources.getResourceId("id/valvobexLikeImage"));
					
					ValvobexTopicHeaderView.this.updateLikeButton(ValvobexTopicHeaderView.this.topic, tvLikeNumber, ivLikeImage);
				}
				else
				{
					ValvobexDisplayUtils.displaySignInDialog(ValvobexTopicHeaderView.this.activity, ValvobexTopicHeaderView.this.activity.getString(ValvobexResources.getResourceId("string/valvobex_text_sign_in_action_like")));
				}						
			}	
		});
		
		TextView tvLikeNumber = (TextView) this.findViewById(ValvobexResources.getResourceId("id/valvobexLikeNumber"));
		ImageView ivLikeImage = (ImageView) this.findViewById(ValvobexResources.getResourceId("id/valvobexLikeImage"));

		// Restores the stored like state before the first draw; for an object topic with null
		// text, localIsLike keeps whatever value the topic already had.
		if (!this.isObject)
			this.topic.localIsLike = ValvobexPreferences.instance.userInfo.getTopicLiked(this.topic);
		else
		{
			if (this.topic != null && this.topic.text != null)
				this.topic.localIsLike = ValvobexPreferences.instance.userInfo.getObjectLiked(this.topic.text);
		}

		this.updateLikeButton(this.topic, tvLikeNumber, ivLikeImage);
		
		this.findViewById(ValvobexResources.getResourceId("id/valvobexCommentsLayout")).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v) {
				ValvobexTopicHeaderView.this.activity.openCommentEditText();
			}
		});
		
		var tvMore = this.findViewById(ValvobexResources.getResourceId("id/valvobexMore"));
		// The "more" control appears only when the chat room is not ordered newest first, and
		// tapping it scrolls the activity to the newest entry.
		if (!ValvobexPreferences.instance.applicationData.chatroomTopNewest)
		{
			tvMore.setVisibility(View.VISIBLE);
			tvMore.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					ValvobexTopicHeaderView.this.activity.scrollToNewest();
				}
			});
		}
		else
			tvMore.setVisibility(View.GONE);

		((TextView) this.findViewById(ValvobexResources.getResourceId("id/valvobexCommentsNumber"))).setText("" + this.topic.nComments);

		final var wvText = (WebView) this.findViewById(ValvobexResources.getResourceId("id/valvobexMessage"));
		
		// A body is shown only when both the text and the content type are non-empty; the inner
		// check repeats the content-type half.
		if (this.topic.text != null && !this.topic.text.equals("") && this.topic.contentType != null && !this.topic.contentType.equals(""))
		{
			if (this.topic.contentType != null && !this.topic.contentType.equals(""))
			{
				var llLikeItem = this.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemLikeItem"));
				
				// Both HTML and link content use the WebView and hide the image/video item.
				if (this.topic.contentType.equals("text/html") || this.topic.contentType.equals("link"))
				{
					// Shows the activity's progress bar while a page loads and hides it when
					// loading finishes; load errors are ignored.
					wvText.setWebViewClient(new WebViewClient()
					{
						@Override
						public void onPageFinished(WebView view, String url) {
							super.onPageFinished(view, url);
							ValvobexDisplayUtils.setProgressBar(ValvobexTopicHeaderView.this.activity, false);
						}
						
						@Override
						public void onPageStarted(WebView view, String url, Bitmap favicon)
						{
							super.onPageStarted(view, url, favicon);
							ValvobexDisplayUtils.setProgressBar(ValvobexTopicHeaderView.this.activity, true);
						}

						@Override
						public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) { }
						
						@Override
						public boolean shouldOverrideUrlLoading(WebView view, String url)
						{
							// Every navigated URL is loaded inside this same WebView, and
							// returning true stops the system from handling it elsewhere.
							view.loadUrl(url);
							return true;
						}
					});
					
					if (this.topic.contentType.equals("text/html"))
					{
						// Uses a transparent background with software rendering so inline HTML
						// shows over the header's own background.
						wvText.setBackgroundColor(Color.argb(0, 0, 0, 0));
						
						if (Build.VERSION.SDK_INT >= 11)
							wvText.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);

						// Inline HTML is loaded with no base URL and UTF-8 encoding, so relative
						// links in it have nothing to resolve against.
						wvText.loadDataWithBaseURL(null, this.topic.text, "text/html; charset=utf-8", "UTF-8", null);	
					}
					else
					{
						// For "link" content the text itself is the URL to load.
						wvText.loadUrl(this.topic.text);
					}
					
					llLikeItem.setVisibility(View.GONE);
					wvText.setVisibility(View.VISIBLE);
				}
				else if (this.topic.contentType.equals("image") || this.topic.contentType.equals("video"))
				{
					final var isVideo = this.topic.contentType.equals("video");
					
					llLikeItem.setVisibility(View.VISIBLE);
					wvText.setVisibility(View.GONE);

					final var ivImage = (ImageView) this.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemLikeItemImage"));
					final var ibPlay = (ImageButton) this.findViewById(ValvobexResources.getResourceId("id/valvobexFeedItemLikeItemPlay"));
					
					ibPlay.setOnClickListener(new OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							// The play button opens the topic text as a URI with ACTION_VIEW,
							// leaving it to whatever app handles that link.
							ValvobexTopicHeaderView.this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ValvobexTopicHeaderView.this.topic.text)));
						}
					});
					
					String imageUrl = this.topic.text;
					// Videos show the thumbnail URL from getYoutubeImage, while images use their
					// own URL.
					if (isVideo)
						imageUrl = ValvobexUtils.getYoutubeImage(imageUrl);						

					final String displayImage = imageUrl;
					
					// getImage reports whether the image could be set right away. When it is
					// fetched later, the listener moves to the UI thread, hides the spinner, sets
					// the play button and calls getImage again for the same URL with no listener.
					var success = ValvobexDisplayUtils.getImage(imageUrl, ivImage, new ValvobexImageRepositoryListener()
					{
						@Override
						public void onImageFetched()
						{
							ValvobexTopicHeaderView.this.activity.runOnUiThread(new Runnable()
							{
								@Override
								public void run() {
									ValvobexTopicHeaderView.this.findViewById(ValvobexResources.getResourceId("id/valvobexTopicProgress")).setVisibility(View.GONE);
									
									if (isVideo)
										ibPlay.setVisibility(View.VISIBLE);
									else
										ibPlay.setVisibility(View.GONE);
									
									ValvobexDisplayUtils.getImage(displayImage, ivImage, null);
								}
							});							
						}
					});

					// A false result shows the spinner until the listener fires; an immediate
					// success sets the play button straight away.
					if (!success)
						this.findViewById(ValvobexResources.getResourceId("id/valvobexTopicProgress")).setVisibility(View.VISIBLE);
					else if (isVideo)
						ibPlay.setVisibility(View.VISIBLE);
					else
						ibPlay.setVisibility(View.GONE);
				}
			}
		}
		else
		{
			// With no body, the WebView and the dash separator are both hidden.
			wvText.setVisibility(View.GONE);
			this.findViewById(ValvobexResources.getResourceId("id/valvobexDash")).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Redraws the count and the on/off icon from the topic alone, so callers must update nLikes
	 * and localIsLike before calling it.
	 */
	final void updateLikeButton(ValvobexTopic topic, TextView tvLikeNumber, ImageView ivLikeImage)
	{
		tvLikeNumber.setText("" + topic.nLikes);
		
		if (topic.localIsLike)
			ivLikeImage.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_like_on"));
		else
			ivLikeImage.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_like_off"));
	}
}
