package com.belriria.winningsportspicks;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.widget.Button;
import android.widget.TextView;

/**
 * Shows the terms of use; the agree button stores the agreement and closes the screen.
 */
public class TermsOfUse extends Activity {
	Button agreeButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must run before the findViewById calls below, or they find no views and return
		// null.
		setContentView(R.layout.activity_terms_of_use);

		TextView termsText = (TextView) findViewById(R.id.termsText);
		// The string resource holds HTML markup, which fromHtml turns into styled text instead of
		// showing the tags.
		termsText.setText(Html.fromHtml(getResources().getString(R.string.termsOfUse)));

		agreeButton = (Button) findViewById(R.id.buttonAgreeTerms);
		agreeButton.setOnClickListener(new TermsAgreeListener(this));
	}
}
