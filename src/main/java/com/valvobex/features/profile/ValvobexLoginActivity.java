/*
 * Signs a user in with an email and a password entered on this screen. The login button hides the
 * keyboard, rejects empty fields with a dialog, and otherwise passes the email and the MD5 digest
 * of the password to the sign-up helper. On success it sets RESULT_OK and finishes, so the screen
 * that started it gets the result; on error it shows either an unknown-user dialog or an
 * internal-error toast. A link opens the forgot-password screen.
 */
package com.valvobex.features.profile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexDisplayUtils;
import com.valvobex.utils.ValvobexSignUpUtils;
import com.valvobex.utils.ValvobexUtils;

public class ValvobexLoginActivity extends ValvobexFeatureActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ValvobexResources.getResourceId("layout/valvobex_login"));
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		initTitleBar();
		
		findViewById(ValvobexResources.getResourceId("id/valvobexForgotPassword")).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(ValvobexLoginActivity.this, ValvobexForgotPasswordActivity.class);
				// Started with the inherited connect request code, so its result comes back to
				// this activity's onActivityResult.
				startActivityForResult(i, VALVOBEX_CONNECT_REQUEST_CODE);
			}
		});
		
		Button loginButton = ((Button) findViewById(ValvobexResources.getResourceId("id/valvobexTitleDone")));
		loginButton.setText(getString(ValvobexResources.getResourceId("string/valvobex_text_login")));
		loginButton.setVisibility(View.VISIBLE);
		loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText emailEdit = ((EditText) findViewById(ValvobexResources.getResourceId("id/valvobexEmail")));
				EditText passwordEdit = ((EditText) findViewById(ValvobexResources.getResourceId("id/valvobexPassword")));
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				// Both fields are cleared of the keyboard, as focus may be on either one.
				imm.hideSoftInputFromWindow(emailEdit.getWindowToken(), 0);
				imm.hideSoftInputFromWindow(passwordEdit.getWindowToken(), 0);
				String email = emailEdit.getText().toString();
				String password = passwordEdit.getText().toString();
				
				// Both values are required, and a single empty field is enough to show the dialog
				// instead of logging in.
				if (email.equals("") || password.equals("")) {
					ValvobexDisplayUtils.displayYesNoDialog(
							ValvobexLoginActivity.this,
							getString(ValvobexResources.getResourceId("string/valvobex_text_login_error")), 
							getString(ValvobexResources.getResourceId("string/valvobex_text_all_values_are_mandatory")), 
							null, 
							getString(ValvobexResources.getResourceId("string/valvobex_text_ok")), 
							null);
				} else {
					// Only the digest of the password reaches login; for example, the input "abc"
					// is sent as its 32-character hex MD5.
					String md5 = ValvobexUtils.getMd5(password);
					ValvobexSignUpUtils.login(email, md5, new ValvobexSignUpListener() {
						@Override
						public void onSuccess(String message) {
							// RESULT_OK tells the activity that started this one that the sign-in
							// worked.
							setResult(Activity.RESULT_OK);
							finish();
						}
						@Override
						public void onError(String errorCode) {
							// The null check comes first so a null code falls through to the
							// generic toast rather than throwing; only "USER_NOT_FOUND" gets the
							// specific unknown-user message.
							if (errorCode != null && errorCode.equals("USER_NOT_FOUND")) {
								// Both error branches show their message inside runOnUiThread, so
								// the dialog or toast is created on the UI thread.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										ValvobexDisplayUtils.displayYesNoDialog(
												ValvobexLoginActivity.this,
												getString(ValvobexResources.getResourceId("string/valvobex_text_login_error")), 
												getString(ValvobexResources.getResourceId("string/valvobex_text_unknown_user")), 
												null, 
												getString(ValvobexResources.getResourceId("string/valvobex_text_ok")), 
												null);						
									}
								});
							} else {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										ValvobexDisplayUtils.displayInternalErrorToast(ValvobexLoginActivity.this);
									}
								});
							}
						}
					});
				}
			}
		});
	}
}
