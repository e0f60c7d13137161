/*
 * Shows the login entry screen, with Facebook and Twitter buttons only when the matching agent is
 * enabled, plus plain sign-up and login buttons. Every button starts a child activity with the
 * same request code, and onActivityResult closes this screen as soon as a child reports RESULT_OK.
 * A social button turns on the progress bar before it launches ValvobexProfileBridge, so a non-OK
 * return has to turn the bar off again. With no social network enabled, the screen hands straight
 * over to ValvobexLoginActivity and offers no choices of its own.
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

public class ValvobexLoginRootActivity extends ValvobexFeatureActivity {
	/**
	 * The request code is not checked, so every child result is handled the same way. A cancel
	 * with no social network enabled means this screen was only a pass-through to
	 * ValvobexLoginActivity, so it closes instead of showing an empty chooser.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			finish();
		} else {
			if (resultCode == RESULT_CANCELED){
				if (!(ValvobexFacebookAgent.isEnabled() || ValvobexTwitterAgent.isEnabled())) {
					finish();
					return;
				}
				ValvobexDisplayUtils.setProgressBar(this, false);
			}
			// A cancel from ValvobexProfileBridge may carry an "error" extra. Both recognised
			// codes show the same generic error toast, and any other code or a missing extra
			// leaves the screen as it is.
			if (data != null) {
				String error = data.getStringExtra("error");

				if (error != null) {
					if (error.equals("DEVICE_ALREADY_SIGNED_IN")) {
						ValvobexDisplayUtils.displayInternalErrorToast(this);
						ValvobexDisplayUtils.setProgressBar(this, false);
					} else if (error.equals("USER_NOT_FOUND")) {
						ValvobexDisplayUtils.displayInternalErrorToast(this);
						ValvobexDisplayUtils.setProgressBar(this, false);
					}
				}
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(ValvobexResources.getResourceId("layout/valvobex_login_root"));
		
		initTitleBar(null, getString(ValvobexResources.getResourceId("string/valvobex_text_login")));
		
		TextView txt = (TextView) findViewById(ValvobexResources.getResourceId("id/valvobexPanelMakeTheBest"));
		// Fills the format string with the application name held in ValvobexPreferences.
		txt.setText(String.format(getString(ValvobexResources.getResourceId("string/valvobex_text_make_the_most")), ValvobexPreferences.instance.applicationData.appName));
		
		final View connectFacebook = findViewById(ValvobexResources.getResourceId("id/valvobexConnectFacebook"));
		final View connectTwitter  = findViewById(ValvobexResources.getResourceId("id/valvobexConnectTwitter" ));
		
		if (!ValvobexFacebookAgent.isEnabled() && !ValvobexTwitterAgent.isEnabled()) {
			// No social network available, go straight to the regular login screen.
			Intent intent = new Intent(this, ValvobexLoginActivity.class);
			// This screen stays underneath the login activity, and its onActivityResult closes it
			// once that activity returns.
			startActivityForResult(intent, VALVOBEX_CONNECT_REQUEST_CODE);
			return;
		}
			
		if (!ValvobexFacebookAgent.isEnabled()) {
			connectFacebook.setVisibility(View.GONE);
		}
		if (!ValvobexTwitterAgent.isEnabled()) {
			connectTwitter.setVisibility(View.GONE);
		}
		
		connectFacebook.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ValvobexLoginRootActivity.this, ValvobexProfileBridge.class);
				intent.putExtra("network", "facebook");
				intent.putExtra("action", "login");
				startActivityForResult(intent, VALVOBEX_CONNECT_REQUEST_CODE);
				ValvobexDisplayUtils.setProgressBar(ValvobexLoginRootActivity.this, true);
			}
		});

		connectTwitter.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ValvobexLoginRootActivity.this, ValvobexProfileBridge.class);
				intent.putExtra("network", "twitter");
				intent.putExtra("action", "login");
				startActivityForResult(intent, VALVOBEX_CONNECT_REQUEST_CODE);
				ValvobexDisplayUtils.setProgressBar(ValvobexLoginRootActivity.this, true);
			}
		});

		findViewById(ValvobexResources.getResourceId("id/valvobexSignUp")).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ValvobexLoginRootActivity.this, ValvobexSignUpRootActivity.class);
				startActivityForResult(intent, VALVOBEX_CONNECT_REQUEST_CODE);
			}
		});

		findViewById(ValvobexResources.getResourceId("id/valvobexLogin")).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ValvobexLoginRootActivity.this, ValvobexLoginActivity.class);
				startActivityForResult(intent, VALVOBEX_CONNECT_REQUEST_CODE);
			}
		});
	}
}
