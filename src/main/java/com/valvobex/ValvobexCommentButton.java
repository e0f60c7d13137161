/*
 * Shows a comment count for an image or video and opens its discussion topic when tapped.
 * setCommentObject stores the object's id, type and title, then getData disables the view, shows
 * the spinner and asks a new ValvobexProtocolWrapper for the chatroom data. The listener stores
 * the topic id and, when that id is non-zero, the count; displayComments then swaps the spinner
 * back for the number through the handler. A zero topic id, an error or a refused request
 * schedules another getData through retry. Clicks do nothing until setCommentObject has supplied a
 * Valvobex whose activity is non-null.
 */
package com.valvobex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.features.chatroom.ValvobexTopicActivity;
import com.valvobex.general.ValvobexResources;

/**
 * Button showing the comment count for one object; clicking it opens that object's topic once a
 * Valvobex instance is set.
 */
public class ValvobexCommentButton extends RelativeLayout {
	
	public enum ValvobexCommentObjectType {IMAGE,VIDEO};
	
	private String objectId;
	private ValvobexCommentObjectType objectType;
	private String text;
	private String title;
	
	protected int topicId;
	boolean hasData;
	int numComments;
	/**
	 * Bound to the looper of the thread that constructs the view, so every posted runnable runs
	 * there.
	 */
	protected Handler handler = new Handler();
	Valvobex valvobex;
	
	/**
	 * Field initialisers run after the superclass constructor returns, so getContext already
	 * returns the view's context here.
	 */
	private LayoutInflater inflater = LayoutInflater.from(getContext());
	
	/**
	 * Re-runs the whole getData sequence after the delay, with no cap on attempts; a topic id that
	 * stays 0 keeps polling every 3000 ms.
	 */
	final void retry(int delayMillis) {
		handler.postDelayed(new Runnable() {
			public void run() {
				getData();
			}
		}, delayMillis);
	}
	
	public void setCommentObject(Valvobex valvobex,String objectId, ValvobexCommentObjectType objectType, String title) {
		this.objectId = objectId;
		this.objectType = objectType;
		this.title = title;
		// The object id doubles as the text argument sent with the chatroom request.
		this.text = objectId;
		this.valvobex = valvobex;
		getData();
	}
	
	/**
	 * Only stores the values; the count is not shown until displayComments runs.
	 */
	public void setData(int topicId, int comments) {
		hasData = true;
		this.topicId = topicId;
		this.numComments = comments;
	}
	
	final void getData() {
		setEnabled(false);
		setProgressVisibility(true);
		
		ValvobexProtocolWrapper protocolWrapper = new ValvobexProtocolWrapper(new ValvobexEventListener() {
			
			@Override
			public void gotChatroomData(int topicId,int comments) {
				hasData = true;
				ValvobexCommentButton.this.topicId = topicId;
				
				// A topic id of 0 counts as not ready, so the count is not stored and the request
				// is repeated in 3 s.
				if(ValvobexCommentButton.this.topicId == 0)
					retry(3000);
				else {
					numComments = comments;
					handler.post(new Runnable() {
						@Override
						public void run() {
							displayComments();
						}
					});
				}
			}
			
			@Override
			public void onError(String errorMessage) {
				retry(3000);
			}
		});
		// A false return means the request was not sent and no listener call will follow, so the
		// retry is scheduled here after 1000 ms.
		if (!protocolWrapper.getChatroomData(objectId, objectType, title, text))
			retry(1000);
	}
	
	public void displayComments() {
		handler.post(new Runnable() {
			public void run() {
				((TextView)findViewById(ValvobexResources.getResourceId("id/valvobexLikeNumber"))).setText("" + numComments);
				setEnabled(true);
				setProgressVisibility(false);
			}
		});
	}
	
	public void disable() {
		setEnabled(false);
		setProgressVisibility(true);
	}

	final void setProgressVisibility(boolean working) {
		if (working) {
			findViewById(ValvobexResources.getResourceId("id/valvobexLikeNumber")).setVisibility(View.GONE);
			findViewById(ValvobexResources.getResourceId("id/valvobexLikeProgress")).setVisibility(View.VISIBLE);			
		}
		else {
			findViewById(ValvobexResources.getResourceId("id/valvobexLikeNumber")).setVisibility(View.VISIBLE);
			findViewById(ValvobexResources.getResourceId("id/valvobexLikeProgress")).setVisibility(View.GONE);						
		}		
	}
	
	public ValvobexCommentButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Resource ids are initialised from the context before the first getResourceId lookup
		// below.
		ValvobexResources.instance.initResourceIds(getContext());
		inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_comment_button"), this);
				
		setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (valvobex != null) {
					Activity activity = valvobex.getActivity();
					if (activity != null) {
						Intent intent = new Intent(activity,ValvobexTopicActivity.class);
						// The topic id is passed as it stands, so a tap before any chatroom data
						// arrives sends 0.
						intent.putExtra("topicId", topicId);
						intent.putExtra("isClean", true);
						activity.startActivityForResult(intent,ValvobexFeatureActivity.VALVOBEX_GENERAL_REQUEST_CODE);									
					}
				}
			}
			
		});
	}
}
