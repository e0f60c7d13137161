/*
 * Builds a welcome overlay chosen by the stored popup type, attaches it over the activity's
 * content frame, fades it in, keeps it up for the configured number of seconds and then fades it
 * out. The constructor runs init, which inflates one of two layouts and calls displayPopup only
 * when a popup body was found. The end of the fade-in schedules hidePopup on the handler and
 * records the welcome as displayed in the preferences. hidePopup may also be called directly and
 * acts only on its first call.
 */
package com.valvobex.panel;

import android.app.Activity;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;

public class ValvobexWelcomePopup extends RelativeLayout {
	/**
	 * Length in milliseconds of both the fade-in and the fade-out.
	 */
	private static final long APPEARANCE_ANIMATION_DURATION = 500;
	
	private View popupBody;
	private Activity activity;
	
	private TranslateAnimation welcomeTranslateAnimation;
	/**
	 * Set by the first hidePopup call, so later calls, including the delayed one, do nothing.
	 */
	private boolean performedHide;
	
	public ValvobexWelcomePopup(Activity activity) {
		super(activity);
		this.activity = activity;
		// Field initializers such as the handler run after super and before this call, so init and
		// displayPopup can rely on them.
		init();
	}
	
	protected void displayPopup() {
		// Value in seconds: 2.5 gives a delay of 2500 ms after the fade-in ends, and any fraction
		// of a millisecond is dropped by the int cast.
		double duration = ValvobexPreferences.instance.applicationData.welcomePopupDuration;
		//If the duration is set to zero, make it 3 seconds by default
		final double finalDuration = duration == 0 ? 3 : duration;  
		popupBody.setVisibility(View.VISIBLE);
		AlphaAnimation animation = new AlphaAnimation(0, 1);
		animation.setDuration(APPEARANCE_ANIMATION_DURATION);
		animation.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation arg0) {
				
			}
			
			public void onAnimationRepeat(Animation arg0) {
				
			}
			
			public void onAnimationEnd(Animation arg0) {
				handler.postDelayed(new Runnable() {
					public void run() {
						hidePopup();
					}
				}, (int)(finalDuration*1000));
				// The flag is set and saved when the fade-in ends, not when the popup is attached.
				ValvobexPreferences.instance.welcomeDisplayed = true;
				ValvobexPreferences.instance.write();
			}
		});
		animation.setFillAfter(true);
		popupBody.startAnimation(animation);
	}
	
	/**
	 * Hides the welcome popup.
	 */
	public void hidePopup() {
		if (!performedHide) {
			if (welcomeTranslateAnimation != null) {
				FrameLayout layout = (FrameLayout)activity.findViewById(android.R.id.content);
				layout.clearAnimation();
			}
			if (popupBody != null) {
				AlphaAnimation animation = new AlphaAnimation(1, 0);
				animation.setDuration(APPEARANCE_ANIMATION_DURATION);
				// Without fill-after the body would snap back to full opacity once the fade-out
				// ends, because the view itself stays VISIBLE.
				animation.setFillAfter(true);
				popupBody.startAnimation(animation);
			}
			performedHide = true;
		}
	}
	
	/**
	 * Created with the looper of the thread that constructs the popup, so the delayed hide runs on
	 * that thread.
	 */
	Handler handler = new Handler();
	 
	/**
	 * Initializes the relative layout.
	 */
	protected void init() {
		// Type 2 is the only case that never adds the view; it just records the welcome as
		// displayed. Unknown types still attach this empty layout, with no popup to display.
		boolean addToView = false;
		LayoutInflater inflater = LayoutInflater.from(getContext());
		// Type 0: the layout holds two welcome views and opensRight decides which one is shown,
		// the other being set to GONE.
		if (ValvobexPreferences.instance.applicationData.welcomePopupType == 0) {
			inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_welcome_popup_1"), this);
			popupBody = findViewById(ValvobexResources.getResourceId("id/valvobexWelcomePopupLayout"));
			if (ValvobexPreferences.instance.applicationData.opensRight) {
				findViewById(ValvobexResources.getResourceId("id/valvobexWelcome2")).setVisibility(View.GONE);
				findViewById(ValvobexResources.getResourceId("id/valvobexWelcome1")).setVisibility(View.VISIBLE);
				addToView = true;
			} else {
				findViewById(ValvobexResources.getResourceId("id/valvobexWelcome2")).setVisibility(View.VISIBLE);
				findViewById(ValvobexResources.getResourceId("id/valvobexWelcome1")).setVisibility(View.GONE);
				addToView = true;
			}
		} else if (ValvobexPreferences.instance.applicationData.welcomePopupType == 1) {
			// Type 1: the title view gets a fixed string and the second view gets a side-specific
			// format string filled with the app name.
			inflater.inflate(ValvobexResources.getResourceId("layout/valvobex_welcome_popup_2"), this);
			popupBody = findViewById(ValvobexResources.getResourceId("id/valvobexWelcomePopupLayout"));
			String text2 = "";
			if (ValvobexPreferences.instance.applicationData.opensRight) {
				text2 = String.format(getContext().getString(ValvobexResources
						.getResourceId("string/valvobex_text_welcome_popup_right")), 
						ValvobexPreferences.instance.applicationData.appName);
			} else {
				text2 = String.format(getContext().getString(ValvobexResources
						.getResourceId("string/valvobex_text_welcome_popup_left")), 
						ValvobexPreferences.instance.applicationData.appName);
			}
			
			((TextView)findViewById(ValvobexResources.getResourceId("id/valvobexWelcome1"))).setText(ValvobexResources
					.getResourceId("string/valvobex_text_welcome_popup_title"));
			((TextView)findViewById(ValvobexResources.getResourceId("id/valvobexWelcome2"))).setText(text2);
			addToView = true;
		} else if (ValvobexPreferences.instance.applicationData.welcomePopupType == 2) {
			ValvobexPreferences.instance.welcomeDisplayed = true;
			ValvobexPreferences.instance.write();
		} else {
			addToView = true;
		}
		
		if (addToView) {
			// The content frame is a FrameLayout, so the popup is layered above the activity's own
			// views.
			FrameLayout layout = (FrameLayout)activity.findViewById(android.R.id.content);
			layout.addView(this);
			
			// popupBody is set only for types 0 and 1; without it no fade-in starts, no hide is
			// scheduled and the welcome is not marked as displayed.
			if (popupBody != null) {
				displayPopup();
			}
		}
	}
}
