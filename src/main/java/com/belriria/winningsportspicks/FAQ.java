/*
 * Loads the FAQ string resource as HTML into the faqText view and wires the back button to a
 * FaqBackListener built with this activity.
 */
package com.belriria.winningsportspicks;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.widget.Button;
import android.widget.TextView;

/**
 * Shows questions and answers about the picks and a back button.
 */
public class FAQ extends Activity {
	Button backButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_faq);

		TextView faqText = (TextView) findViewById(R.id.faqText);
		// Html.fromHtml turns the markup in the string resource into styled text, so its tags are
		// rendered, not shown.
		faqText.setText(Html.fromHtml(getResources().getString(R.string.faq)));

		backButton = (Button) findViewById(R.id.faqBack);
		backButton.setOnClickListener(new FaqBackListener(this));
	}
}
