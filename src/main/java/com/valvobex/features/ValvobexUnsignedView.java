package com.valvobex.features;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valvobex.features.profile.ValvobexLoginRootActivity;
import com.valvobex.features.profile.ValvobexProfileBridge;
import com.valvobex.features.profile.ValvobexSignUpRootActivity;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;

/**
 * The sign-in box shown to anonymous users: a connect message and the same Facebook, Twitter, sign
 * up and login buttons as the sidebar. The close button hides the box until the screen is opened
 * again, unless disableClose was called.
 * 
 * Layout must contain valvobexUnsignedInternal, valvobexMakeTheMost, valvobexClose,
 * valvobexConnectFacebook, valvobexConnectTwitter, valvobexSignUp, valvobexLogin,
 * valvobexPanelLoginEmailLayout and valvobexPanelLoginSocialLayout.
 */
public class ValvobexUnsignedView extends LinearLayout {

	/**
	 * setActivity must be called before any button is clicked; the listeners read this field at
	 * click time.
	 */
	private Activity activity;

	public ValvobexUnsignedView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Inflated into this view itself, so findViewById reaches the layout's children directly.
		LayoutInflater.from(context).inflate(ValvobexResources.getResourceId("layout/valvobex_unsigned"), this);

		findViewById(ValvobexResources.getResourceId("id/valvobexConnectFacebook")).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// All four buttons use one request code, so the activity handles every sign-in
				// path with a single result check.
				openProfileBridge("facebook");
			}
		});

		findViewById(ValvobexResources.getResourceId("id/valvobexConnectTwitter")).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				openProfileBridge("twitter");
			}
		});

		findViewById(ValvobexResources.getResourceId("id/valvobexSignUp")).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(activity, ValvobexSignUpRootActivity.class);
				activity.startActivityForResult(i, ValvobexFeatureActivity.VALVOBEX_CONNECT_REQUEST_CODE);
			}
		});

		findViewById(ValvobexResources.getResourceId("id/valvobexLogin")).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(activity, ValvobexLoginRootActivity.class);
				activity.startActivityForResult(i, ValvobexFeatureActivity.VALVOBEX_CONNECT_REQUEST_CODE);
			}
		});

		// The inner box is hidden rather than this view, so the view keeps no height even where it
		// is a list header.
		findViewById(ValvobexResources.getResourceId("id/valvobexClose")).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				findViewById(ValvobexResources.getResourceId("id/valvobexUnsignedInternal")).setVisibility(View.GONE);
			}
		});

		// As in the sidebar, either the email buttons or the social network buttons are shown.
		if (ValvobexPreferences.instance.applicationData.emailSignUpEnabled) {
			// Read once here, so applicationData must already be loaded, and a later change does
			// not switch the buttons.
			findViewById(ValvobexResources.getResourceId("id/valvobexPanelLoginEmailLayout")).setVisibility(View.VISIBLE);
			findViewById(ValvobexResources.getResourceId("id/valvobexPanelLoginSocialLayout")).setVisibility(View.GONE);
		} else {
			findViewById(ValvobexResources.getResourceId("id/valvobexPanelLoginEmailLayout")).setVisibility(View.GONE);
			findViewById(ValvobexResources.getResourceId("id/valvobexPanelLoginSocialLayout")).setVisibility(View.VISIBLE);
		}
	}

	final void openProfileBridge(String network) {
		Intent i = new Intent(activity, ValvobexProfileBridge.class);
		// Both networks go through the login action.
		i.putExtra("network", network);
		i.putExtra("action", "login");
		activity.startActivityForResult(i, ValvobexFeatureActivity.VALVOBEX_CONNECT_REQUEST_CODE);
	}

	/** The activity that starts the sign-in screens and gets their results. */
	public void setActivity(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Replaces the layout's own connect text.
	 */
	public void setConnectMessage(String message) {
		((TextView) findViewById(ValvobexResources.getResourceId("id/valvobexMakeTheMost"))).setText(message);
	}

	public void disableClose() {
		// The close listener stays set, but with its button gone the box can no longer be
		// dismissed.
		findViewById(ValvobexResources.getResourceId("id/valvobexClose")).setVisibility(View.GONE);
	}
}
