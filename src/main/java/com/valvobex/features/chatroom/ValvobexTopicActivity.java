/*
 * Shows one chatroom topic as a list of comments under a header view, and lets a signed-in user
 * post comments. onCreate takes the topic from the chatroom controller's cache, builds the header
 * and adapter, and then asks the server for the topic again. The reply either replaces the whole
 * topic (when "isClean" is set) or refills the cached topic's comment list. Later pushes arrive
 * through gotTopicUpdate and are appended to the same list. Every change to the list is followed
 * by refreshComments, which sorts it, and then by a list refresh. The activity registers as a
 * controller observer in onCreate and unregisters in onDestroy.
 */
package com.valvobex.features.chatroom;

import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;

import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexTopic;
import com.valvobex.api.ValvobexTopic.Comment;
import com.valvobex.controller.ValvobexChatroomController;
import com.valvobex.controller.ValvobexChatroomControllerObserver;
import com.valvobex.controller.ValvobexController;
import com.valvobex.events.ValvobexEventLogger;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/** This class provides an Activity for displaying the details of Topic to the user. */
public class ValvobexTopicActivity extends ValvobexFeatureActivity implements
		ValvobexChatroomControllerObserver 
{
	/**
	 * When true, the topic may be missing from the controller cache; the header and adapter are
	 * then built only once the server returns the topic.
	 */
	boolean isClean;
	ValvobexTopicHeaderView header;
	ValvobexTopic topic;
	ValvobexTopicAdapter adapter;
	ListView listView;
	EditText editText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ValvobexResources.getResourceId("layout/valvobex_topic"));

		ValvobexChatroomController.registerObserver(this);

		// The extra is unboxed from an Integer, so the intent must carry "topicId".
		int topicId = (Integer) getIntent().getExtras().get("topicId");
		isClean = getIntent().getExtras().getBoolean("isClean", false);
		topic = ValvobexChatroomController.instance.getTopicById(topicId);
		// A topic missing from the cache is only acceptable in clean mode, where the fetch below
		// supplies it.
		if ((topic == null) && !isClean) {
			finish();
			return;
		}

		ValvobexEventLogger.instance.addFeatureViewedEvent("blog", topicId);
		
		initTitleBar(null, "Post");

		listView = (ListView) findViewById(ValvobexResources
				.getResourceId("id/valvobexList"));

		// In clean mode with no cached topic, the list stays without a header or adapter until
		// gotTopic fills them in.
		if (topic != null) {
			header = new ValvobexTopicHeaderView(this, topic, isClean);
			listView.addHeaderView(header);
			this.adapter = new ValvobexTopicAdapter(this, this.topic);
			this.listView.setAdapter(this.adapter);
		}

		// Records the open topic on the controller; onDestroy clears it again with resetTopicId.
		ValvobexChatroomController.instance.setTopicId(topicId);

		editText = (EditText) findViewById(ValvobexResources
				.getResourceId("id/valvobexChatEditText"));
		// Taps from users who are not signed in are consumed on ACTION_DOWN, so the field gets
		// neither focus nor keyboard and a sign-in dialog opens instead. Returning false in every
		// other case leaves normal editing alone.
		editText.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					boolean isSignedIn = (ValvobexPreferences.instance.user != null)
							&& !ValvobexPreferences.instance.user.isAnonymous();

					if (!isSignedIn) {
						ValvobexDisplayUtils
								.displaySignInDialog(
										ValvobexTopicActivity.this,
										ValvobexTopicActivity.this.getString(ValvobexResources
												.getResourceId("string/valvobex_text_sign_in_action_like")));
						return true;
					}
				}

				return false;
			}
		});
		findViewById(
				ValvobexResources.getResourceId("id/valvobexChatSend"))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The text is cleared whether or not onComposeResult sent anything.
						onComposeResult(editText.getText().toString());
						editText.setText("");

						InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(editText.getWindowToken(),
								0);
					}
				});

		new ValvobexProtocolWrapper(new ValvobexEventListener() {
			@Override
			public void gotTopic(final ValvobexTopic topic) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// In clean mode the fetched topic replaces the current one completely, so
						// the old header is swapped out and a new adapter is bound to it.
						if (isClean) {
							ValvobexTopicActivity.this.topic = topic;

							if (ValvobexTopicActivity.this.topic != null) {
								listView.removeHeaderView(header);
								header = new ValvobexTopicHeaderView(ValvobexTopicActivity.this, ValvobexTopicActivity.this.topic, isClean);
								// A failure to add the header is logged rather than thrown, so the
								// adapter is still set and the comments still load.
								try {
									listView.addHeaderView(header);
								} catch (Throwable e) {
									ValvobexLogger.e("addHeaderView failed", e);
								}

								adapter = new ValvobexTopicAdapter(
										ValvobexTopicActivity.this,
										ValvobexTopicActivity.this.topic);
								listView.setAdapter(adapter);
								ValvobexChatroomController.instance
										.addObjectTopic(ValvobexTopicActivity.this.topic);
								refreshComments();
							}
						} else if (ValvobexTopicActivity.this.topic != null) {
							// Outside clean mode the fetched comment list is the complete list.
							// The cached list is emptied first so that updateTopicComments does
							// not append duplicates.
							ValvobexTopicActivity.this.topic.comments = new ArrayList<ValvobexTopic.Comment>();
							updateTopicComments(topic, false);
							ValvobexTopicActivity.this.topic.hasNew = false;
						}
						ValvobexDisplayUtils.setProgressBar(
								ValvobexTopicActivity.this, false);
					}
				});
			}
		}).getTopic(topicId, isClean);
		// The spinner starts after the request is made and is turned off in the gotTopic callback.
		ValvobexDisplayUtils.setProgressBar(this, true);
	}

	/**
	 * Ignores a null or empty message, or a topic that has not loaded yet. The comment list is not
	 * changed here; the agent refresh in onDone is what brings the new comment in.
	 */
	protected void onComposeResult(String message) {
		if ((topic == null) || (message == null) || message.equals(""))
			return;

		ValvobexProtocolWrapper protocol = new ValvobexProtocolWrapper(
				new ValvobexEventListener() {
					@Override
					public void onDone() {
						ValvobexTopicActivity.this.valvobexAgent.updateNow();
						if (ValvobexPreferences.instance.shareActivities) {
							ValvobexController.instance.addFeed();
							new ValvobexProtocolWrapper(null)
									.sendCommentFeed(topic.id);
						}
					}
				});
		protocol.addComment(topic.id, message);
		// The event is logged when the request is sent, without waiting for onDone.
		ValvobexEventLogger.instance.addEvent("blog", "comment-posted", topic.id);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ValvobexChatroomController.unregisterObserver(this);
		// Resets changeNumber to -1 on the shared topic object, which the controller still holds
		// after this screen closes.
		if (topic != null)
			topic.changeNumber = -1;
		ValvobexChatroomController.instance.resetTopicId();
	}

	@Override
	public void gotTopicUpdate(ValvobexTopic topic) {
		updateTopicComments(topic, true);
	}

	public void openCommentEditText() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
	}

	public void scrollToNewest() {
		if (ValvobexPreferences.instance.applicationData.chatroomTopNewest) {
			// Selection 0 is the top row when newest comments sort first; otherwise the last row
			// is newest. List positions count the header before the comments.
			int count = adapter.getCount();
			if (count > 0) {
				listView.setSelection(0);
			}
		} else {
			int count = adapter.getCount();
			if (count > 0) {
				// Header rows come before the comments. With one header and 5 comments, the newest
				// comment is at selection 4 + 1 = 5.
				listView.setSelection(count - 1 + listView.getHeaderViewsCount());
			}
		}
	}

	/**
	 * Runs on the UI thread, so callers on any thread can use it.
	 */
	protected void updateList(final boolean scrollDown) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
				if (scrollDown)
					scrollToNewest();
			}
		});
	}

	/**
	 * Updates for any other topic id are ignored. Incoming comments are appended, not merged, and
	 * the list scrolls only when checkMine is set and one of them was written by the current user.
	 */
	final void updateTopicComments(ValvobexTopic topic, boolean checkMine) {
		if ((this.topic == null) || (this.topic.id != topic.id))
			return;
		this.topic.changeNumber = topic.changeNumber;
		this.topic.comments.addAll(topic.comments);

		boolean scrollDown = false;
		if (checkMine) {
			for (Comment comment : topic.comments) {
				if (comment.user.isMe()) {
					scrollDown = true;
					break;
				}
			}
		}

		refreshComments();
		updateList(scrollDown);
	}

	final void refreshComments() {
		final boolean chatroomTopNewest = ValvobexPreferences.instance.applicationData.chatroomTopNewest;
		Comparator<Comment> comparator = new Comparator<Comment>() {
			public int compare(Comment object0, Comment object1) {
				int result = -1;
				// Never returns 0. With the oldest-first setting, ids 5 and 3 give 1, so 5 sorts
				// after 3; with newest-first, 5 <= 3 is false, so -1 puts 5 first.
				if (!chatroomTopNewest) {
					if (object0.id >= object1.id)
						result = 1;
				} else {
					if (object0.id <= object1.id)
						result = 1;
				}

				return result;
			}
		};
		Collections.sort(topic.comments, comparator);
		// The liked state comes from the stored user info, not from the server data, so it
		// survives each reload.
		for (Comment comment : topic.comments)
			comment.localIsLike = ValvobexPreferences.instance.userInfo
					.getTopicCommentLiked(topic.id, comment);
	}
	
	@Override
	public void gotNewTopics(){
	}
}
