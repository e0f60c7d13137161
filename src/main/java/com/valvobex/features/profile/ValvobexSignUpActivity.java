/*
 * Collects a user name, email, password and profile photo and submits them as a sign-up. Choosing
 * a photo returns through onActivityResult: the bitmap is Base64-encoded and uploaded, and the URL
 * handed back is stored in photoUrl. The Done handler requires that URL before it calls signUp.
 * Done hides the keyboard, checks the email format, then checks that all fields and photoUrl are
 * non-empty, and only then sends the password as its MD5 digest; the upload and error callbacks
 * change views through runOnUiThread.
 */
package com.valvobex.features.profile;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexImageUtils;
import com.valvobex.utils.ValvobexSignUpUtils;
import com.valvobex.utils.ValvobexUtils;

public class ValvobexSignUpActivity extends ValvobexFeatureActivity {
	
	/**
	 * Set only by the upload callback, so it stays null until an upload reports a URL and Done
	 * rejects the form until then; a newer photo replaces it only once its own upload answers.
	 */
	protected String photoUrl;
	
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed picker results are ignored, leaving any earlier preview and photoUrl
		// in place.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case VALVOBEX_PHOTO_CHOOSER_REQUEST_CODE:	// Profile photo
					final Bitmap photo = ValvobexSignUpUtils.getPhotoFromIntent(ValvobexSignUpActivity.this, data);
					// If no bitmap can be read from the result, nothing is uploaded and the
					// spinner is not shown.
					if (photo != null) {
						String base64 = ValvobexSignUpUtils.imageToBase64(photo);
						// The spinner is hidden only in gotUrl, so it stays visible if the upload
						// never reports a URL.
						findViewById(ValvobexResources.getResourceId("id/valvobexProgress2")).setVisibility(View.VISIBLE);
						ValvobexProtocolWrapper protocolWrapper = new ValvobexProtocolWrapper(new ValvobexEventListener() {
							@Override
							public void gotUrl(String url) {
								// Written from the listener's thread, while the view changes below
								// are posted to the UI thread.
								photoUrl = url;
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										ImageView imageView = (ImageView)findViewById(ValvobexResources.getResourceId("id/valvobexImage"));
										imageView.setPadding(0, 0, 0, 0);
										// The preview shows the locally picked bitmap with corner
										// radius argument 5, not an image fetched from the
										// returned URL.
										imageView.setImageBitmap(ValvobexImageUtils.getRoundedCornerBitmap(photo, 5));
										findViewById(ValvobexResources.getResourceId("id/valvobexProgress2")).setVisibility(View.GONE);
										findViewById(ValvobexResources.getResourceId("id/valvobexSettingsIcon")).setVisibility(View.GONE);
									}
								});
							}
						});
						protocolWrapper.uploadPhoto(base64);
					}
			  break;
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ValvobexResources.getResourceId("layout/valvobex_sign_up"));
		// Opens with the soft keyboard shown so the text fields can be typed into at once.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		initTitleBar(null, getString(ValvobexResources.getResourceId("string/valvobex_text_sign_up")));
		findViewById(ValvobexResources.getResourceId("id/valvobexImage")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ValvobexSignUpUtils.openImageIntent(ValvobexSignUpActivity.this);
			}
		});
		findViewById(ValvobexResources.getResourceId("id/valvobexTitleDone")).setVisibility(View.VISIBLE);
		findViewById(ValvobexResources.getResourceId("id/valvobexTitleDone")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText userName = (EditText)findViewById(ValvobexResources.getResourceId("id/valvobexUserName"));
				EditText email = (EditText)findViewById(ValvobexResources.getResourceId("id/valvobexEmail"));
				EditText password = (EditText)findViewById(ValvobexResources.getResourceId("id/valvobexPassword"));
				// Hide soft keyboard
				InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(userName.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(email.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(password.getWindowToken(), 0);
				String userNameText = userName.getText().toString();
				String emailText = email.getText().toString();
				// Format is checked before emptiness, so an email that fails isValidEmail gets its
				// own message and the password is never read.
				if (!ValvobexSignUpUtils.isValidEmail(emailText)) {
					ValvobexDisplayUtils.displayYesNoDialog(
							ValvobexSignUpActivity.this, 
							getString(ValvobexResources.getResourceId("string/valvobex_text_sign_up_error")), 
							getString(ValvobexResources.getResourceId("string/valvobex_text_email_must_be_valid")), 
							null, 
							getString(ValvobexResources.getResourceId("string/valvobex_text_ok")), 
							null);
				}
				else {
					String passwordText = password.getText().toString();
					// Example: name, email and password filled but the photo upload not yet
					// answered (photoUrl null) gives the all-values-mandatory dialog.
					if (userNameText.equals("") || emailText.equals("") || passwordText.equals("") || 
							photoUrl == null || photoUrl.equals("")) {
						ValvobexDisplayUtils.displayYesNoDialog(
								ValvobexSignUpActivity.this, 
								getString(ValvobexResources.getResourceId("string/valvobex_text_sign_up_error")), 
								getString(ValvobexResources.getResourceId("string/valvobex_text_all_values_are_mandatory")), 
								null, 
								getString(ValvobexResources.getResourceId("string/valvobex_text_ok")), 
								null);
					}
					else {
						ValvobexSignUpUtils.signUp(emailText, ValvobexUtils.getMd5(passwordText), userNameText, photoUrl, new ValvobexSignUpListener() {
							@Override
							public void onSuccess(String response) {
								// RESULT_OK makes ValvobexSignUpRootActivity finish as well,
								// ending the whole sign-up flow.
								setResult(RESULT_OK);
								finish();
							}
							@Override
							public void onError(String response) {
								// Only the exact "USER_ALREADY_SIGNED_UP" response maps to the
								// email-taken dialog; any other response, null included, shows the
								// generic internal-error toast.
								if (response != null && response.equals("USER_ALREADY_SIGNED_UP")) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											ValvobexDisplayUtils.displayYesNoDialog(
													ValvobexSignUpActivity.this, 
													getString(ValvobexResources.getResourceId("string/valvobex_text_sign_up_error")), 
													getString(ValvobexResources.getResourceId("string/valvobex_text_email_already_taken")), 
													null, 
													getString(ValvobexResources.getResourceId("string/valvobex_text_ok")), 
													null);
										}
									});
								}
								else {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											ValvobexDisplayUtils.displayInternalErrorToast(ValvobexSignUpActivity.this);
										}
									});
								}
							}
						});
					}
				}
			}
		});
	}
}
