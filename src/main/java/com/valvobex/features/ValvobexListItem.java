/*
 * List-row view that inflates valvobex_list_item and fills its parts through setters. Each part is
 * found by resource name: the two texts, a badge, an image slot and a connect button. The image
 * slot holds either a plain ImageView or a ValvobexAppImage, and setIsAppImage chooses which one
 * is visible. setOnClickListener is overridden so clicks attach to the inner layout, not the row
 * view itself.
 */
package com.valvobex.features;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvobex.features.profile.ValvobexProfileBridge;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexAppImage;
import com.valvobex.utils.ValvobexImageRepositoryListener;
import com.valvobex.utils.ValvobexImageUtils;

/**
 * Layout must supply valvobexListItemLayout, the image views, texts, badge and valvobexFollow ids
 * used below.
 */
public class ValvobexListItem extends LinearLayout{

    private LayoutInflater inflater;
    /**
     * Written only by setIsAppImage; records which of the two image views is shown.
     */
    private boolean isAppImage=false;

    
    public ValvobexListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflater = LayoutInflater.from(context);
        inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_list_item"), this);
    }
    
    /**
     * Hands loading to ValvobexAppImage but does not change visibility; setIsAppImage(true) is
     * what shows it.
     */
    public void setAppImage(ValvobexImageRepositoryListener listener) {
    	
    	ValvobexAppImage valvobexAppImage = (ValvobexAppImage)this.findViewById(ValvobexResources.getResourceId("id/valvobexListItemAppImage"));
    	
    	valvobexAppImage.setImage(listener);
    }
    
    /**
     * Zero hides the badge. Any other value, negative included, is shown as text, so 3 becomes
     * "3".
     */
    public void setBadge(int num) {
    	
    	TextView textView = (TextView)findViewById(ValvobexResources.getResourceId("id/valvobexBadge"));
    	
        if(num ==0)
        {
            textView.setVisibility(View.GONE);
                      
        }
        
        else {
        	  textView.setVisibility(View.VISIBLE);
              textView.setText(""+num);
        }        
    }
        
    /**
     * A null network hides the button. Otherwise it is put in connect mode, and a click opens
     * ValvobexProfileBridge with network, action "login" and replaceDetails false. The parameters
     * are final so the click listener can capture them.
     */
    public void setConnectButton(final Activity activity,final String network) {

		ValvobexFollowButton followButton = (ValvobexFollowButton) this
				.findViewById(ValvobexResources.getResourceId("id/valvobexFollow"));

		if (network == null)
			followButton.setVisibility(View.GONE);
		else {
			followButton.setVisibility(View.VISIBLE);
			followButton.setConnect(getContext(), network);

			followButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(activity,ValvobexProfileBridge.class);
	            	intent.putExtra("network", network);
	            	intent.putExtra("action", "login");
	            	intent.putExtra("replaceDetails", false);
	            	
	            	// Uses VALVOBEX_CONNECT_REQUEST_CODE so ValvobexFeatureActivity can record the
	            	// Kiip connect moment on success.
	            	activity.startActivityForResult(intent, ValvobexFeatureActivity.VALVOBEX_CONNECT_REQUEST_CODE);	            	
				}
			});
		}
    }
    
    /**
     * With background true, the drawable is decoded to a bitmap and given rounded corners with
     * radius 5. With false, the resource is set as is.
     */
    public void setImage(int drawableId, boolean background) {
    	
    	ImageView imageView = (ImageView)findViewById(ValvobexResources.getResourceId("id/valvobexListItemImage"));
    	if(background)
    	{
    	    imageView.setImageBitmap((ValvobexImageUtils.getRoundedCornerBitmap((BitmapFactory.decodeResource(this.getResources(), drawableId)),5)));
    	}
    	else
    	{imageView.setImageResource(drawableId);
    	}
    }
    
    /**
     * Shows exactly one of the two image views. Choosing the app image also calls
     * setImageBackground on it.
     */
    public void setIsAppImage(boolean isAppImage) {
    	this.isAppImage = isAppImage;
    	
    	ValvobexAppImage valvobexAppImage = (ValvobexAppImage)this.findViewById(ValvobexResources.getResourceId("id/valvobexListItemAppImage"));
    	View valvobexImage = this.findViewById(ValvobexResources.getResourceId("id/valvobexListItemImage"));
    	
    	if (this.isAppImage) {
    		
    		valvobexAppImage.setVisibility(View.VISIBLE);
    		valvobexImage.setVisibility(View.GONE);
    		valvobexAppImage.setImageBackground();
    	}
    	
    	else {
    		valvobexAppImage.setVisibility(View.GONE);
    		valvobexImage.setVisibility(View.VISIBLE);
    	}
    }
    
    
    /**
     * Attaches to valvobexListItemLayout without calling super, so the row view itself keeps no
     * listener. The follow button's own listener from setConnectButton stays separate.
     */
    @Override
    public void setOnClickListener(OnClickListener onClickListener) {
    	View listItemLayout = this.findViewById(ValvobexResources.getResourceId("id/valvobexListItemLayout"));
    	
    	listItemLayout.setOnClickListener(onClickListener);
    }
    
    public void setText1(String txt) {
    	TextView textView = (TextView)this.findViewById(ValvobexResources.getResourceId("id/valvobexListItemText1"));    	
    	textView.setText(txt);
    }    
    
    /**
     * Unlike setText1, this also makes the view visible; no method here hides it again.
     */
    public void setText2(String txt) {
    	
    	TextView textView = (TextView)this.findViewById(ValvobexResources.getResourceId("id/valvobexListItemText2"));
    	textView.setVisibility(View.VISIBLE);
    	textView.setText(txt);
    }
}
