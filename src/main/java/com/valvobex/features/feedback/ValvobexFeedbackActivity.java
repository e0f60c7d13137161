/*
 * Runs a feedback screen where the user picks a category (general feedback, bug report or feature
 * request), types a message and, for general feedback, can set a rating before sending it to the
 * app owner. The three category selectors share unhighlightAll, which resets every selector before
 * one is highlighted and messageType is set to 4, 2 or 1. The Done button calls sendFeedback,
 * which sends the text through ValvobexProtocolWrapper and shows a progress bar; its completion
 * callback sets messageSent and opens a closing dialog that offers a store rating link only for a
 * five-star rating. Back presses ask for confirmation while unsent text exists.
 */
package com.valvobex.features.feedback;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valvobex.Valvobex.ValvobexBuiltForStore;
import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexUser;
import com.valvobex.events.ValvobexEventLogger;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexImageRepositoryListener;

public class ValvobexFeedbackActivity extends ValvobexFeatureActivity {

	/**
	 * Kept as a field so the image-fetched callback in onCreate can reach the same view when it
	 * repeats the image request.
	 */
	ImageView userImage;
	/**
	 * Set in the send completion callback and read by onBackPressed; once true, back no longer
	 * asks for confirmation.
	 */
	protected boolean messageSent;
	/**
	 * Holds 1, 2 or 4 depending on the selected category and is passed to sendMessage. It stays 0
	 * until onCreate calls setSendFeedback.
	 */
	private int messageType;

	/**
	 * Hides the rate-us layout, but the rating view keeps its value, so sendFeedback still reads
	 * and sends whatever rating it holds.
	 */
	final void setFeatureRequest() {
		unhighlightAll();
		setMessageType(1);
		findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackRateUsLayout")).setVisibility(View.GONE);
		findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackFeatureRequestArrow")).setVisibility(
				View.VISIBLE);
		((ImageView) findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackFeatureRequestIcon")))
				.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_feedback_idea_icon_pressed"));
		((TextView) findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackFeatureRequestText")))
				.setTextColor(getResources().getColor(ValvobexResources.getResourceId("color/enabled")));
	}

	final void setReportBug() {
		unhighlightAll();
		setMessageType(2);
		findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackRateUsLayout")).setVisibility(View.GONE);
		findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackReportBugArrow")).setVisibility(
				View.VISIBLE);
		((ImageView) findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackReportBugIcon")))
				.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_feedback_bug_icon_pressed"));
		((TextView) findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackReportBugText")))
				.setTextColor(getResources().getColor(ValvobexResources.getResourceId("color/enabled")));
	}

	/**
	 * The only selector that shows the rate-us layout. onCreate calls it at startup, so general
	 * feedback (type 4) is the default.
	 */
	final void setSendFeedback() {
		unhighlightAll();
		setMessageType(4);
		findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackRateUsLayout")).setVisibility(
				View.VISIBLE);
		findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackSendFeedbackArrow")).setVisibility(
				View.VISIBLE);
		((ImageView) findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackSendFeedbackIcon")))
				.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_feedback_message_icon_pressed"));
		((TextView) findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackSendFeedbackText")))
				.setTextColor(getResources().getColor(ValvobexResources.getResourceId("color/enabled")));
	}

	/**
	 * Resets all three arrows, icons and label colours, so each selector only turns on its own. It
	 * must run before the highlighting steps, or the selector would undo its own highlight.
	 */
	private void unhighlightAll() {
		findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackSendFeedbackArrow")).setVisibility(
				View.GONE);
		findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackReportBugArrow"))
				.setVisibility(View.GONE);
		findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackFeatureRequestArrow")).setVisibility(
				View.GONE);
		((ImageView) findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackSendFeedbackIcon")))
				.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_feedback_message_icon_normal"));
		((ImageView) findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackReportBugIcon")))
				.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_feedback_bug_icon_normal"));
		((ImageView) findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackFeatureRequestIcon")))
				.setImageResource(ValvobexResources.getResourceId("drawable/valvobex_feedback_idea_icon_normal"));
		((TextView) findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackSendFeedbackText")))
				.setTextColor(getResources().getColor(ValvobexResources.getResourceId("color/disabled")));
		((TextView) findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackReportBugText")))
				.setTextColor(getResources().getColor(ValvobexResources.getResourceId("color/disabled")));
		((TextView) findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackFeatureRequestText")))
				.setTextColor(getResources().getColor(ValvobexResources.getResourceId("color/disabled")));
	}

	@Override
	protected boolean isKiipEnabled() {
		// Requires both the superclass check and the feedback-specific flag in the stored
		// application data.
		return super.isKiipEnabled() && ValvobexPreferences.instance.applicationData.kiipData.feedback;
	}
	
	/**
	 * The request and result codes are ignored. Any returning activity, such as the store page
	 * opened from the rate-us button, ends this screen with RESULT_OK.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		setResult(RESULT_OK);
		finish();
	}
	
	@Override
	public void onBackPressed() {
		if (messageSent) {
			super.onBackPressed();
		} else {
			// The view's text always produces a string here, so the check below effectively tests
			// for an empty message. Empty text leaves the screen without a prompt.
			String data = ((EditText) findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackEditText"))).getText().toString();
			if (data != null && !data.equals("")) {
				ValvobexDisplayUtils.displayYesNoDialog(
						this, 
						getString(ValvobexResources.getResourceId("string/valvobex_text_feedback_cancel_title")), 
						getString(ValvobexResources.getResourceId("string/valvobex_text_feedback_cancel_message")), 
						getString(ValvobexResources.getResourceId("string/valvobex_text_confirm_yes_button")), 
						getString(ValvobexResources.getResourceId("string/valvobex_text_cancel_button")), 
						new DialogInterface.OnClickListener() {
	
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
								case DialogInterface.BUTTON_POSITIVE:
									// Calls the superclass implementation directly, skipping this
									// override, so confirming does not open the dialog again.
									ValvobexFeedbackActivity.super.onBackPressed();
									break;
	
								case DialogInterface.BUTTON_NEGATIVE:
									break;
								}
							}
						});
			} else {
				super.onBackPressed();
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ValvobexResources.getResourceId("layout/valvobex_feedback"));
		// Opens with the soft keyboard showing, ready for typing.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		final View sendFeedback = findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackSendFeedback"));
		sendFeedback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setSendFeedback();
			}
		});

		final View reportBug = findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackReportBug"));
		reportBug.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setReportBug();
			}
		});

		final View featureRequest = findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackFeatureRequest"));
		featureRequest.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setFeatureRequest();
			}
		});

		// With no user or no photo URL, the user block becomes INVISIBLE rather than GONE, so it
		// keeps its space in the layout. The image request below still runs.
		if (ValvobexPreferences.instance.user == null || ValvobexPreferences.instance.user.photoUrl == null
				|| ValvobexPreferences.instance.user.photoUrl.equals("")) {
			findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackUserLayout")).setVisibility(View.INVISIBLE);
		}

		userImage = (ImageView) findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackUserImage"));
		// When the image arrives later, the callback repeats the request on the UI thread with no
		// listener, so the refresh does not trigger another callback.
		ValvobexDisplayUtils.getUserImage(
				null,
				userImage,
				new ValvobexImageRepositoryListener() {

					@Override
					public void onImageFetched() {
						ValvobexFeedbackActivity.this.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								ValvobexDisplayUtils.getUserImage(
										null,
										userImage,
										null);
							}
						});
					}

				});
		((TextView) findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackUserName"))).setText(ValvobexDisplayUtils.getDisplayName(null));
		((TextView) findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackUserDetails")))
				.setText("Android " + Build.VERSION.RELEASE);

		findViewById(ValvobexResources.getResourceId("id/valvobexDone")).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendFeedback();
			}
		});

		// Sets the initial highlight and messageType 4 before any user input.
		setSendFeedback();
		// Makes sure the progress indicator is off when the screen opens.
		ValvobexDisplayUtils.setProgressBar(this, false);     
	}

	/**
	 * Does nothing when the message is empty. Otherwise it sends the text with the current rating
	 * and messageType, then shows the progress bar until the completion callback hides it.
	 */
	protected void sendFeedback() {
		// Captured once as final, so the completion callback sees the rating from the moment of
		// sending, even if the view changes later.
		final int rating = ((ValvobexRateUsView) findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackRateUs"))).getRating();
		String data = ((EditText) findViewById(ValvobexResources.getResourceId("id/valvobexFeedbackEditText"))).getText().toString();
		if (data != null && !data.equals("")) {
			ValvobexUser to = new ValvobexUser();
			to.appId = ValvobexPreferences.appId;
			// The recipient is the special "_OWNER" user of this app id, not the signed-in user.
			to.userId = "_OWNER";
			ValvobexProtocolWrapper wrapper = new ValvobexProtocolWrapper(new ValvobexEventListener() {

				@Override
				public void onDone() {
					// Set before switching to the UI thread, so back presses skip the confirmation
					// as soon as the send completes.
					messageSent = true;
					ValvobexFeedbackActivity.this.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							if (isKiipEnabled()) {
								kiipPlugin.saveMoment("feedback");
							}
							ValvobexDisplayUtils.setProgressBar(ValvobexFeedbackActivity.this, false);
							// Uses a translucent, title-less dialog, dimmed behind at 0.6 so the
							// feedback screen shows faintly beneath it.
							final Dialog dialog = new Dialog(ValvobexFeedbackActivity.this, android.R.style.Theme_Translucent_NoTitleBar);
							WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
							lp.dimAmount = 0.6f;
							dialog.getWindow().setAttributes(lp);
							dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
							dialog.setContentView(ValvobexResources.getResourceId("layout/valvobex_feedback_dialog"));
							// Only a rating of exactly 5 shows the thank-you message and the
							// rate-us button and relabels Close as "later". For example, a rating
							// of 4 hides both, leaving only the Close button.
							if (rating == 5) {
								final String message = ValvobexFeedbackActivity.this
										.getString(ValvobexResources
												.getResourceId("string/valvobex_text_post_feedback_popup_message_5stars"));
								((TextView) dialog.findViewById(ValvobexResources.getResourceId("id/valvobexMessage")))
										.setText(message);
								dialog.findViewById(ValvobexResources.getResourceId("id/valvobexRateUsButton")).setOnClickListener(new View.OnClickListener() {

											@Override
											public void onClick(View v) {
												ValvobexEventLogger.instance.addFeatureViewedEvent("rateus");
												Uri uri = (ValvobexPreferences.instance.builtForStore == ValvobexBuiltForStore.AMAZON) ? Uri
														.parse("http://www.amazon.com/gp/mas/dl/android/" + getPackageName())
														: Uri.parse("market://details?id=" + getPackageName());
												Intent intent = new Intent(Intent.ACTION_VIEW, uri);
												// The dialog is dismissed only if the store activity
												// starts. If it can't, a toast appears and the
												// dialog stays open for Close. On return,
												// onActivityResult finishes this screen.
												try {
													startActivityForResult(intent, VALVOBEX_GENERAL_REQUEST_CODE);
													dialog.dismiss();
												} catch (ActivityNotFoundException e) {
													ValvobexDisplayUtils.displayInternalErrorToast(ValvobexFeedbackActivity.this);
												}
											}
										});
								final String closeMessage = ValvobexFeedbackActivity.this
										.getString(ValvobexResources
												.getResourceId("string/valvobex_text_rate_us_later_button"));
								((Button) dialog.findViewById(ValvobexResources.getResourceId("id/valvobexClose")))
										.setText(closeMessage);
							} else {
								dialog.findViewById(ValvobexResources.getResourceId("id/valvobexMessage"))
										.setVisibility(View.GONE);
								dialog.findViewById(ValvobexResources.getResourceId("id/valvobexRateUsButton"))
										.setVisibility(
												View.GONE);
							}
							dialog.findViewById(ValvobexResources.getResourceId("id/valvobexClose")).setOnClickListener(new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											// Closing ends the screen with RESULT_OK. It also
											// dismisses the dialog so its window is not left open
											// on the finishing activity.
											setResult(RESULT_OK);
											finish();
											dialog.dismiss();
										}
									});
							dialog.show();
						}
					});
				}
			});
			// Uses the messageType in effect at the moment Done is pressed. Changing the category
			// afterwards does not affect a send already in progress.
			wrapper.sendMessage(to, data, messageType, rating);
			ValvobexDisplayUtils.setProgressBar(this, true);
		}
	}

	/**
	 * Public setter used by the category selectors. Any int is accepted without checking.
	 */
	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}
}
