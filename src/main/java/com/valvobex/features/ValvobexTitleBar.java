/*
 * Title bar that inflates valvobex_title_bar and tints its home background with the leading color
 * once, at construction. setCloseButton binds the close view to ValvobexController.closePanel for
 * the given activity and sets the logo from ValvobexDisplayUtils.getIcon. setTitle sets the text,
 * and setIconAnimation starts or clears a pulse on the title icon.
 */
package com.valvobex.features;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvobex.controller.ValvobexController;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexDisplayUtils;

public class ValvobexTitleBar extends RelativeLayout{

    private LayoutInflater inflater;

    public ValvobexTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflater = LayoutInflater.from(context);
        inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_title_bar"), this);      
        // Applied only here, so later changes to the leading color do not reach an existing bar.
        this.findViewById(ValvobexResources.getResourceId("id/valvobexTitleHomeBg")).setBackgroundColor(ValvobexDisplayUtils.getLeadingColor());
    }
    
    /**
     * The activity is captured for the click. The logo is also set here, so a bar whose
     * setCloseButton is never called keeps the layout's icon.
     */
    public void setCloseButton(final Activity activity) {
        findViewById(ValvobexResources.getResourceId("id/valvobexTitleLeftClose")).setOnClickListener(
                new OnClickListener() {
                    
                    public void onClick(View v) {
                        ValvobexController.closePanel(activity);
                    }
                });   
        ImageView logo = (ImageView)this.findViewById(ValvobexResources.getResourceId("id/valvobexIcon"));
        String valvobexIconName = ValvobexDisplayUtils.getIcon();
        // The icon name goes through the same name-to-id lookup used for the other resources.
        int valvobexIconId = ValvobexResources.getResourceId(valvobexIconName);
        logo.setImageResource(valvobexIconId);
    }
    
    public void setTitle(String text) {
        ((TextView)this.findViewById(ValvobexResources.getResourceId("id/valvobexTitleText"))).setText(text);
    }
    
    /**
     * Pulses valvobexTitleIcon, a different view from the valvobexIcon logo set in setCloseButton.
     */
    public void setIconAnimation(boolean on) {

    	// The pulse animation is loaded again on each call with true; false clears any running
    	// animation.
    	if (on) {
    		
    	    Animation animPulse = AnimationUtils.loadAnimation(getContext(),ValvobexResources.getResourceId("anim/valvobex_pulse"));
    	     
    	    ((ImageView)findViewById(ValvobexResources.getResourceId("id/valvobexTitleIcon"))).startAnimation(animPulse);    	
    	    
    	}
    	
    	else {
    		ImageView imageView = (ImageView)findViewById(ValvobexResources.getResourceId("id/valvobexTitleIcon"));
    		imageView.clearAnimation();
    	}
    }
    
    
}
