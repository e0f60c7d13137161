/*
 * Lets the signed-in user set a new password from a single text field and an update button in the
 * title bar. The click handler hides the keyboard, rejects an empty field with a dialog, and
 * otherwise hashes the text and sends it through the protocol wrapper. When the wrapper reports
 * completion, the activity closes itself.
 */
package com.valvobex.features.profile;

import android.content.Context;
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
import com.valvobex.utils.ValvobexUtils;

public class ValvobexChangePasswordActivity extends ValvobexFeatureActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ValvobexResources.getResourceId("layout/valvobex_forgot_password"));
		// Asks for the keyboard to be shown on entry, because the screen is a single text field.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		initTitleBar(null, getString(ValvobexResources.getResourceId("string/valvobex_text_change_password")));
		
		// The layout is the one the forgot-password screen uses, so its email field is reused here
		// as the password field and only its hint is changed.
		EditText edit = ((EditText) findViewById(ValvobexResources.getResourceId("id/valvobexEmail")));
		edit.setHint(getString(ValvobexResources.getResourceId("string/valvobex_text_password")));
		Button updateButton = ((Button) findViewById(ValvobexResources.getResourceId("id/valvobexTitleDone")));
		updateButton.setText(getString(ValvobexResources.getResourceId("string/valvobex_text_update")));
		updateButton.setVisibility(View.VISIBLE);
		updateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText password = ((EditText) findViewById(ValvobexResources.getResourceId("id/valvobexEmail")));
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				// Hides the keyboard before any dialog or request, so it does not stay over the
				// screen.
				imm.hideSoftInputFromWindow(password.getWindowToken(), 0);
				// An empty field shows a dialog with a single OK button and no listener, then
				// returns, so nothing is sent to the server.
				if (password.getText().toString().equals("")) {
					ValvobexDisplayUtils.displayYesNoDialog(
							ValvobexChangePasswordActivity.this,
							getString(ValvobexResources.getResourceId("string/valvobex_text_change_password")),
							getString(ValvobexResources.getResourceId("string/valvobex_text_all_values_are_mandatory")),
							null,
							getString(ValvobexResources.getResourceId("string/valvobex_text_ok")),
							null);
					return;
				}
				// Only the MD5 digest of the typed text goes to changePassword, never the plain
				// text.
				String md5 = ValvobexUtils.getMd5(password.getText().toString());
				ValvobexProtocolWrapper protocol = new ValvobexProtocolWrapper(new ValvobexEventListener() {
					@Override
					public void onDone() {
						finish();
					}
				});
				protocol.changePassword(md5);
			}
		});
	}
}
