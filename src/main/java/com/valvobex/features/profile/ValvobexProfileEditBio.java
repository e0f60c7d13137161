/*
 * Lets the user edit the bio held in customString1, with the text capped at MAX_BIO_LENGTH and a
 * live count of the characters left. Done hides the keyboard, trims the text and sends it with
 * setUserData. Only the server's onDone updates the local copy, notifies user observers and closes
 * the screen. Until the server answers, the local bio stays as it was.
 */
package com.valvobex.features.profile;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexUser;
import com.valvobex.controller.ValvobexController;
import com.valvobex.features.ValvobexFeatureActivity;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;

/**
 * Edits the user's bio, which profiles and the sidebar show from customString1. Done saves it on
 * the server and closes the screen once the server has it.
 */
public class ValvobexProfileEditBio extends ValvobexFeatureActivity {

	/**
	 * Both the input limit and the base of the counter, so the counter for typed text runs from
	 * 140 down to 0.
	 */
	private static final int MAX_BIO_LENGTH = 140;

	EditText bioEdit;
	TextView charsText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ValvobexResources.getResourceId("layout/valvobex_edit_bio"));

		initTitleBar(null, getString(ValvobexResources.getResourceId("string/valvobex_text_edit_bio_title")));

		bioEdit = (EditText) findViewById(ValvobexResources.getResourceId("id/valvobexBioEditText"));
		charsText = (TextView) findViewById(ValvobexResources.getResourceId("id/valvobexBioChars"));

		// TextView applies its filters in setText too, so a stored bio longer than 140 characters
		// is cut when it is loaded below.
		bioEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(MAX_BIO_LENGTH) });
		bioEdit.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateChars();
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
			}
		});

		String bio = ValvobexPreferences.instance.user.customString1;
		bioEdit.setText(bio == null ? "" : bio);
		// Puts the cursor at the end of the loaded bio.
		bioEdit.setSelection(bioEdit.getText().length());
		updateChars();

		findViewById(ValvobexResources.getResourceId("id/valvobexDone")).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(bioEdit.getWindowToken(), 0);
				// Leading and trailing spaces are dropped: "  hello " is saved as "hello".
				save(bioEdit.getText().toString().trim());
			}
		});
	}

	/** Shows how many characters are left. */
	final void updateChars() {
		// For example, 25 characters typed shows "115".
		charsText.setText("" + (MAX_BIO_LENGTH - bioEdit.getText().length()));
	}

	final void save(final String bio) {
		// Only the bio is sent; the server keeps the user's other details.
		ValvobexUser user = new ValvobexUser();
		// The new bio is captured in the final parameter, so the onDone callback stores exactly
		// what was sent.
		user.customString1 = bio;

		ValvobexProtocolWrapper protocol = new ValvobexProtocolWrapper(new ValvobexEventListener() {
			@Override
			public void onDone() {
				// finish is reached only from here, so the screen stays open until the server has
				// confirmed the save.
				ValvobexPreferences.instance.user.customString1 = bio;
				ValvobexController.notifyUserObservers(false);
				finish();
			}
		});
		protocol.setUserData(user);
	}
}
