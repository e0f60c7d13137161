/*
 * Entry screen for sign-up that offers a Facebook or Twitter connect, the email sign-up form and
 * login, each started for a result with VALVOBEX_CONNECT_REQUEST_CODE. When neither the Facebook
 * nor the Twitter agent is enabled it skips the choice, opens ValvobexSignUpActivity at once, and
 * closes itself if that form is cancelled. onActivityResult finishes this screen on any RESULT_OK,
 * whatever the request code, so a successful child sign-up or login ends the flow. Other results
 * clear the progress bar and, for two known strings in the "error" extra, show an internal-error
 * toast.
 */
package com.valvobex.features.profile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.valvobex.facebook.ValvobexFacebookAgent;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.twitter.ValvobexTwitterAgent;
import com.valvobex.utils.ValvobexDisplayUtils;

/*
 * This class contains the root UI for Sign Up
 *  
 */
public class ValvobexSignUpRootActivity extends ValvobexFeatureActivity {
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			finish();
		}
		else {
			// With no network enabled, onCreate attached no button listeners, so after a cancelled
			// form this screen is closed instead of left showing inert buttons.
			if (resultCode == RESULT_CANCELED) {
				// Nothing else to offer when no social network is enabled
				if (!ValvobexFacebookAgent.isEnabled() && !ValvobexTwitterAgent.isEnabled()) {
					finish();
					return;
				}
				ValvobexDisplayUtils.setProgressBar(this, false);
			}
			// The "error" extra is checked for any non-OK result, cancel included; both known
			// values get the same toast and any other string is ignored.
			if (data != null) {
				String error = data.getStringExtra("error");
				if (error != null) {
					if (error.equals("DEVICE_ALREADY_SIGNED_IN")) {
						ValvobexDisplayUtils.displayInternalErrorToast(this);
						ValvobexDisplayUtils.setProgressBar(this, false);
					}
					else if (error.equals("USER_ALREADY_SIGNED_UP")) {
						ValvobexDisplayUtils.displayInternalErrorToast(this);
						ValvobexDisplayUtils.setProgressBar(this, false);
					}
				}
			}
		}
	}
	
	 /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ValvobexResources.getResourceId("layout/valvobex_sign_up_root"));
        initTitleBar(null, getString(ValvobexResources.getResourceId("string/valvobex_text_sign_up")));
        // Include the app name in the make-the-most text
    	TextView panelMakeTheBestTextView = (TextView)findViewById(ValvobexResources.getResourceId("id/valvobexPanelMakeTheBest"));
    	// The resource string is a format string whose placeholder is filled with the app name
    	// from the preferences.
    	panelMakeTheBestTextView.setText(String.format(
    			getString(ValvobexResources.getResourceId("string/valvobex_text_make_the_most")), 
    			ValvobexPreferences.instance.applicationData.appName));
    	View facebookButton = findViewById(ValvobexResources.getResourceId("id/valvobexConnectFacebook"));
		View twitterButton = findViewById(ValvobexResources.getResourceId("id/valvobexConnectTwitter"));
    	// Neither network enabled: the form opens straight away and no click listeners are set on
    	// this screen.
    	if (!ValvobexFacebookAgent.isEnabled() && !ValvobexTwitterAgent.isEnabled()) {
			startActivityForResult(new Intent(this, ValvobexSignUpActivity.class), VALVOBEX_CONNECT_REQUEST_CODE);
    	}
    	else {
    		// Only the button of a disabled network is hidden; listeners are still attached to
    		// both buttons below.
    		if (!ValvobexFacebookAgent.isEnabled()) {
				facebookButton.setVisibility(View.GONE);
			}
			if (!ValvobexTwitterAgent.isEnabled()) {
				twitterButton.setVisibility(View.GONE);
			}
			findViewById(ValvobexResources.getResourceId("id/valvobexConnectFacebook")).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ValvobexSignUpRootActivity.this, ValvobexProfileBridge.class);
					// ValvobexProfileBridge receives the chosen network and the operation as
					// string extras.
					intent.putExtra("network", "facebook");
					intent.putExtra("action", "signUp");
					startActivityForResult(intent, VALVOBEX_CONNECT_REQUEST_CODE);
				}
			});
			findViewById(ValvobexResources.getResourceId("id/valvobexConnectTwitter")).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ValvobexSignUpRootActivity.this, ValvobexProfileBridge.class);
					intent.putExtra("network", "twitter");
					intent.putExtra("action", "signUp");
					startActivityForResult(intent, VALVOBEX_CONNECT_REQUEST_CODE);
				}
			});
			findViewById(ValvobexResources.getResourceId("id/valvobexSignUp")).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ValvobexSignUpRootActivity.this, ValvobexSignUpActivity.class);
					startActivityForResult(intent, VALVOBEX_CONNECT_REQUEST_CODE);
				}
			});
			findViewById(ValvobexResources.getResourceId("id/valvobexLogin")).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Login shares the request code, so a login that returns RESULT_OK also
					// finishes this screen.
					Intent intent = new Intent(ValvobexSignUpRootActivity.this, ValvobexLoginRootActivity.class);
					startActivityForResult(intent, VALVOBEX_CONNECT_REQUEST_CODE);
				}
			});
    	}
    }
}
