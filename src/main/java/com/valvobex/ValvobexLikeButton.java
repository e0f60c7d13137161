/*
 * Shows a like count and a liked or not-liked image for one object, and toggles the current user's
 * like when tapped. setLikeObject reads the stored liked state for the id from ValvobexPreferences
 * and calls getLikes, which disables the view, shows the spinner and requests the count through a
 * new ValvobexProtocolWrapper, retrying on error or on a refused request. Taps go through the
 * shared protocolWrapper field, whose onDone flips isLike, saves it, adjusts numLikes and redraws.
 * displayLikes posts each redraw to the handler, which re-enables the view and hides the spinner.
 */
package com.valvobex;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexLikeObject;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;

public class ValvobexLikeButton extends RelativeLayout {
	
	public enum ValvobexLikeObjectType {NONE,IMAGE,VIDEO,POST,TOPIC,COMMENT,OTHER};
	
	
	String objectId;
	ValvobexLikeObjectType objectType;
	String objectDesc;
	
	int numLikes;
	Valvobex valvobex;
	protected Handler handler = new Handler();
	
	private LayoutInflater inflater = LayoutInflater.from(getContext());
	
	/**
	 * Re-runs getLikes after the delay, which builds a fresh wrapper each time; there is no cap on
	 * attempts.
	 */
	final void retry(int delayMillis) {
		handler.postDelayed(new Runnable() {
			public void run() {
				getLikes();
			}
		}, delayMillis);
	}
	
	
	/**
	 * One wrapper shared by every tap, while getLikes builds a separate one per count request.
	 */
	ValvobexProtocolWrapper protocolWrapper = new ValvobexProtocolWrapper(new ValvobexEventListener() {

		@Override
		public void onDone() {
			// The state flips only once the like or unlike call reports success, so the image
			// follows the confirmed state.
			isLike = !isLike;
			ValvobexPreferences.instance.userInfo.setObjectLiked(objectId, isLike);
        	if (isLike) {
        		// saveMoment is called only when liking, and only if isKiipEnabled holds.
        		if (isKiipEnabled())
        			valvobex.saveMoment("like");
        		numLikes++;
        	}
        	else {
        		numLikes--;
        		// Keeps the count non-negative: a count of 0 from an earlier fetch followed by an
        		// unlike gives -1, which is reset to 0.
        		if (numLikes < 0)
        			numLikes = 0;
        	}
        	displayLikes();
		}

		@Override
		public void onError(String errorMessage) {
			// The state stays as it was; the redraw enables the button again and hides the spinner.
			displayLikes();
		}
		
	});

	final void getLikes() {
		setEnabled(false);
		setProgressVisibility(true);
		
		ValvobexProtocolWrapper protocolWrapper = new ValvobexProtocolWrapper(new ValvobexEventListener() {
			
			@Override
			public void gotLikes(final ValvobexLikeObject likeObjects) {
				handler.post(new Runnable() {
					public void run() {
						// Assigned inside the posted runnable, so the count changes on the
						// handler's thread together with the redraw.
						numLikes = likeObjects.numLikes;
						displayLikes();
					}
				});
			}
			
			@Override
			public void onError(String errorMessage) {
				retry(3000);
			}
		});
		// A false return means no request went out, so the retry is scheduled here after 1000 ms.
		if (!protocolWrapper.getLikes(objectId))
			retry(1000);
		// Draws the image from the stored liked state right away, while the count is still
		// loading.
		updateLikeImage();
	}
	
	final boolean isKiipEnabled() {
		// All three conditions must hold; a null kiipData stops the check before its like flag is
		// read.
		return (ValvobexPreferences.instance.applicationData.kiipEnabled) &&
			   (ValvobexPreferences.instance.applicationData.kiipData != null) &&
			   (ValvobexPreferences.instance.applicationData.kiipData.like);
	}
	
	public void setLikeObject(Valvobex valvobex,String objectId) {
		// Passes null type and description, which reach the like call unchanged.
		this.setLikeObject(valvobex, objectId, null, null);
	}
	
	protected boolean isLike;
	
	public void setLikeObject(Valvobex valvobex,String objectId,ValvobexLikeObjectType objectType,String objectDesc) {
		this.objectId = objectId;
		this.objectType = objectType;
		this.objectDesc = objectDesc;
		this.valvobex = valvobex;
		// The liked state comes from local preferences keyed by the object id, not from the count
		// request.
		this.isLike = ValvobexPreferences.instance.userInfo.getObjectLiked(objectId);
		getLikes();
	}
	
	final void updateLikeImage() {
		ImageView likeImage = (ImageView)findViewById(ValvobexResources.getResourceId("id/valvobexLikeImage"));
		if (isLike)
			likeImage.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_like_on"));
		else
			likeImage.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_like_off"));
	}
	
	protected void displayLikes() {
		handler.post(new Runnable() {
			public void run() {
				updateLikeImage();
				((TextView)findViewById(ValvobexResources.getResourceId("id/valvobexLikeNumber"))).setText("" + numLikes);
				setEnabled(true);
				setProgressVisibility(false);
			}
		});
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
	
	public ValvobexLikeButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		ValvobexResources.instance.initResourceIds(getContext());
		inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_like_button"), this);
		
		setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Disabled until onDone or onError redraws, so a second tap cannot send another
				// request first.
				setEnabled(false);
				setProgressVisibility(true);
				
				// Chooses the call from the current state: unlike needs only the id, like also
				// sends the type and description.
				if (isLike)
					protocolWrapper.unlike(objectId);
				else
					protocolWrapper.like(objectId,objectType,objectDesc);
			}
			
		});
	}
}
