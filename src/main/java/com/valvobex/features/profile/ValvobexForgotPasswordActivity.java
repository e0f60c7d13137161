/*
 * Asks the server to send a password reset for a typed email address. The send button in the title
 * bar hides the keyboard, takes the field's text, and calls forgotPassword on a protocol wrapper.
 * When the wrapper reports completion, a dialog naming the address is shown on the UI thread, and
 * pressing OK closes the activity.
 */
package com.valvobex.features.profile;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.general.ValvobexResources;
import com.valvobex.utils.ValvobexDisplayUtils;

public class ValvobexForgotPasswordActivity extends ValvobexFeatureActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ValvobexResources.getResourceId("layout/valvobex_forgot_password"));
		// Shows the keyboard on entry, since the email field is the only input.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		initTitleBar(null, getString(ValvobexResources.getResourceId("string/valvobex_text_forgot_password")));
		
		Button sendButton = ((Button) findViewById(ValvobexResources.getResourceId("id/valvobexTitleDone")));
		sendButton.setText(getString(ValvobexResources.getResourceId("string/valvobex_text_send_button")));
		sendButton.setVisibility(View.VISIBLE);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText emailEdit = ((EditText) findViewById(ValvobexResources.getResourceId("id/valvobexEmail")));
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(emailEdit.getWindowToken(), 0);
				// Declared final so the completion callback can put the same address into its
				// message.
				final String email = emailEdit.getText().toString();
				ValvobexProtocolWrapper protocol = new ValvobexProtocolWrapper(new ValvobexEventListener() {
					@Override
					public void onDone() {
						// The dialog is built inside runOnUiThread, so it is shown on the UI
						// thread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								ValvobexDisplayUtils.displayYesNoDialog(
										ValvobexForgotPasswordActivity.this, 
										getString(ValvobexResources.getResourceId("string/valvobex_text_forgot_password")), 
										String.format(getString(ValvobexResources.getResourceId("string/valvobex_text_forgot_password_popup_text")), email), 
										null, 
										getString(ValvobexResources.getResourceId("string/valvobex_text_ok")), 
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												finish();
											}
										});
							}
						});
					}
				});
				protocol.forgotPassword(email);
			}
		});
	}
}
