/*
 * Compound button that inflates valvobex_follow_button into itself and finds its children by
 * resource name. setConnect and setInvite share setSocialNetworkButton, which sets a label and a
 * network-specific background. setFollowing switches the label, the text styles and the pressed
 * state between the two follow states. setUserName shows or hides the secondary name line.
 */
package com.valvobex.features;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvobex.general.ValvobexResources;

/**
 * Layout must contain valvobexFollowText, valvobexFollowUserName and valvobexFollowLayout.
 */
public class ValvobexFollowButton extends LinearLayout {
    
    private LayoutInflater inflater;
    
    public ValvobexFollowButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflater = LayoutInflater.from(context);
        inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_follow_button"), this);
    }    
    
    /**
     * network must not be null, because equals is called on it. A value other than "facebook" or
     * "twitter" leaves the current background in place.
     */
    private void setSocialNetworkButton(Context context, String network, String text) {
    	    	
    	TextView textView = (TextView)this.findViewById(ValvobexResources.getResourceId("id/valvobexFollowText"));
        
    	textView.setTextAppearance(context, ValvobexResources.getResourceId("style/whiteBoldShadowedText"));
    	// Black shadow with radius 1 and a vertical offset of -2, so it sits above the glyphs.
    	textView.setShadowLayer(1, 0, -2, Color.rgb(0,0,0));
    	
    	textView.setText(text);  
    	
    	View view = this.findViewById(ValvobexResources.getResourceId("id/valvobexFollowLayout"));
        
        
        if (network.equals("facebook")) {
        	view.setBackgroundResource(ValvobexResources.getResourceId("drawable/valvobex_facebook_invite_button"));
        }
        
        else if (network.equals("twitter")) {
        	view.setBackgroundResource(ValvobexResources.getResourceId("drawable/valvobex_twitter_invite_button"));
        }           
        
        // Reset after the background is set, because setBackgroundResource can apply padding taken
        // from the drawable.
        view.setPadding(0, 0, 0, 0);

    }
    
    /**
     * The label string is resolved through getContext(); the passed context is used only for the
     * text appearance.
     */
    public void setConnect(Context context, String network) {

    	String connectStr = getContext().getString(ValvobexResources.getResourceId("string/valvobex_text_connect_button"));
    	setSocialNetworkButton(context, network, connectStr);
    }
    
    /**
     * Following uses gray styles and pressed true, not following uses white styles and pressed
     * false. Both the label and the user-name line are restyled.
     */
    public void setFollowing(Context context, boolean isFollowing) {
    	
    	TextView textView = (TextView)this.findViewById(ValvobexResources.getResourceId("id/valvobexFollowText"));
    	TextView userNameView = (TextView)this.findViewById(ValvobexResources.getResourceId("id/valvobexFollowUserName"));
    	
    	if (isFollowing) {
    	
	    	textView.setText(getContext().getString(ValvobexResources.getResourceId("string/valvobex_text_following_button")));
	    	textView.setTextAppearance(context, ValvobexResources.getResourceId("style/grayBoldShadowedText"));
	    	userNameView.setTextAppearance(context, ValvobexResources.getResourceId("style/grayShadowedText"));
	    	    	
	    	this.setPressed(true);
    	}
    	
    	else {
    		textView.setText(getContext().getString(ValvobexResources.getResourceId("string/valvobex_text_follow_button")));
	    	textView.setTextAppearance(context, ValvobexResources.getResourceId("style/whiteBoldShadowedText"));
	    	userNameView.setTextAppearance(context, ValvobexResources.getResourceId("style/whiteShadowedText"));
	    	
	    	this.setPressed(false);
    	}
    }  
    
    public void setInvite(Context context, String network) {

    	String inviteStr = getContext().getString(ValvobexResources.getResourceId("string/valvobex_text_invite_button"));
    	
    	setSocialNetworkButton(context, network, inviteStr);
    }
    
    /**
     * A null name gives GONE rather than INVISIBLE, so the line takes no space in the layout.
     */
    public void setUserName(String userName) {
    	TextView textView = (TextView)this.findViewById(ValvobexResources.getResourceId("id/valvobexFollowUserName"));
    	    
    	if (userName == null) {
    		textView.setVisibility(View.GONE);
    	}
    	else {
    		textView.setVisibility(View.VISIBLE);
    		textView.setText(userName);
    	}
    }
}
