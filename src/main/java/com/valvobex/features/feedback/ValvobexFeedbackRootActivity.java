/*
 * Builds the feedback menu screen from four list rows: talk to us, rate us, share on Facebook and
 * share on Twitter. Each row is looked up in the inflated layout, given an icon and two text
 * lines, hidden when its application-data enable flag is false, and wired to a click handler. The
 * activity registers as a controller observer in onCreate and unregisters in onDestroy. Of the
 * observer callbacks, only gotUserData does work: it refreshes the Facebook row's connect state on
 * the UI thread.
 */
package com.valvobex.features.feedback;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.valvobex.Valvobex.ValvobexBuiltForStore;
import com.valvobex.controller.ValvobexController;
import com.valvobex.controller.ValvobexControllerObserver;
import com.valvobex.events.ValvobexEventLogger;
import com.valvobex.facebook.ValvobexFacebookAgent;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.features.ValvobexListItem;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.twitter.ValvobexTwitterAgent;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexImageRepositoryListener;

public class ValvobexFeedbackRootActivity extends ValvobexFeatureActivity implements ValvobexControllerObserver {

	/**
	 * Not connected: the row shows a connect button tagged "facebook". Connected: the connect
	 * button is cleared with null, and tapping the row shares through the Facebook agent. Both
	 * onCreate and gotUserData call this, so it can run several times on the same row.
	 */
	final void setFacebookButton(final ValvobexListItem item) {
		if(!ValvobexPreferences.isConnectedToFacebook()) {
			item.setConnectButton(this, "facebook");
		}
		else {
			item.setConnectButton(this, null);
			item.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					ValvobexFacebookAgent.instance.share(ValvobexFeedbackRootActivity.this);
				}
			});
		}
	}
	
	@Override
	protected boolean isKiipEnabled() {
		// Kiip moments on this screen need both the base-class condition and the rate flag in the
		// Kiip section of application data.
		return super.isKiipEnabled() && ValvobexPreferences.instance.applicationData.kiipData.rate;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(ValvobexResources.getResourceId("layout/valvobex_feedback_root"));
		// Pairs with the unregister in onDestroy, so the controller stops calling back into a
		// destroyed activity.
		ValvobexController.registerObserver(this);

		initTitleBar("feedback", "Feedback");
		
		//set "talk to us"
		final ValvobexListItem talkToUsItem = (ValvobexListItem)findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackRootTalkToUs"));
		talkToUsItem.setIsAppImage(true);
		// The fetch callback switches to the UI thread before touching the view, then calls
		// setAppImage again with a null listener.
		talkToUsItem.setAppImage(new ValvobexImageRepositoryListener() {
			@Override
			public void onImageFetched() {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						talkToUsItem.setAppImage(null);
					}
				});
			}
		});
		talkToUsItem.setText1(getString(ValvobexResources.getResourceId("string/valvobex_text_talk_to_us_title")));
		talkToUsItem.setText2(getString(ValvobexResources.getResourceId("string/valvobex_text_talk_to_us_description")));
		
		//set "rate us"
		final ValvobexListItem rateUsItem = (ValvobexListItem)findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackRootRateUs"));
		rateUsItem.setImage(ValvobexResources.getResourceId("drawable/valvobex_rate_us_icon"),false);
		rateUsItem.setText1(getString(ValvobexResources.getResourceId("string/valvobex_text_rate_us_title")));
		rateUsItem.setText2(getString(ValvobexResources.getResourceId("string/valvobex_text_rate_us_description")));
		
		// GONE removes the row from layout entirely instead of leaving a blank gap.
		if(!ValvobexPreferences.instance.applicationData.enableRateUs) {
			rateUsItem.setVisibility(View.GONE);
		}
		
		//set "share on facebook"
		final ValvobexListItem facebookItem = (ValvobexListItem)findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackRootFacebook"));
		facebookItem.setImage(ValvobexResources.getResourceId("drawable/valvobex_facebook_icon"),false);
		facebookItem.setText1(getString(ValvobexResources.getResourceId("string/valvobex_text_share_on_facebook")));
		facebookItem.setText2(getString(ValvobexResources.getResourceId("string/valvobex_text_share_on_facebook_description")));
		
		// The button state is set before the visibility check, so a hidden Facebook row is still
		// configured.
		setFacebookButton(facebookItem);
		
		if(!ValvobexPreferences.instance.applicationData.enableShareFacebook) {
			facebookItem.setVisibility(View.GONE);
		}
		
		

		//set "share on twitter"
		final ValvobexListItem twitterItem = (ValvobexListItem)findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackRootTwitter"));
		twitterItem.setImage(ValvobexResources.getResourceId("drawable/valvobex_twitter_icon"),false);
		twitterItem.setText1(getString(ValvobexResources.getResourceId("string/valvobex_text_share_on_twitter_title")));
		twitterItem.setText2(getString(ValvobexResources.getResourceId("string/valvobex_text_share_on_twitter_description")));
		
		if(!ValvobexPreferences.instance.applicationData.enableShareTwitter) {
			twitterItem.setVisibility(View.GONE);
		}
		
		
		
		talkToUsItem.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ValvobexFeedbackRootActivity.this, ValvobexFeedbackActivity.class);
				// Opens the feedback form for a result, using the general request code shared with
				// the base activity.
				startActivityForResult(intent, VALVOBEX_GENERAL_REQUEST_CODE);
			}
			
		});
		
		rateUsItem.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				
				ValvobexEventLogger.instance.addFeatureViewedEvent("rateus");
				
				Intent intent;
				Uri marketUri = null;
				if(ValvobexPreferences.instance.builtForStore == ValvobexBuiltForStore.AMAZON)marketUri = Uri.parse("http://www.amazon.com/gp/mas/dl/android/"+getPackageName()); 
				else marketUri = Uri.parse("market://details?id="+getPackageName()); 
	 
	 			intent = new Intent(Intent.ACTION_VIEW,marketUri);
				// If no installed activity can handle the URI, an internal-error toast is shown.
				// The early return then skips the Kiip moment below.
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					ValvobexDisplayUtils.displayInternalErrorToast(ValvobexFeedbackRootActivity.this);
					return;
				}
				
				// Reached only after the store activity was launched without error.
				if(isKiipEnabled())kiipPlugin.saveMoment("rate");
			}
		});
		
		twitterItem.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				ValvobexTwitterAgent.instance.share(ValvobexFeedbackRootActivity.this);
				// Logged as soon as share returns, with "unknown" as the event value.
				ValvobexEventLogger.instance.addEvent("feedback-shared", "unknown");
			}
			
		});
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		ValvobexController.unregisterObserver(this);
	}

	@Override
	public void userCreated() {
	}

	@Override
	public void gotApplicationData() {
		
	}

	@Override
	public void gotUserData(final boolean success) {
		// The view is touched only on the UI thread. The row is found again by id because it is
		// not kept in a field. The success flag is not checked, so the button is refreshed either
		// way.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ValvobexListItem facebookItem = (ValvobexListItem)findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackRootFacebook"));
				setFacebookButton(facebookItem);
			}
		});
	}

	@Override
	public void closeButtonClicked() {
	}

	@Override
	public void userScoreCoinsUpdated() {
	}

}
