/*
 * Click handler that closes the FAQ screen by finishing the activity it was built with.
 */
package com.belriria.winningsportspicks;

import android.view.View;

class FaqBackListener implements View.OnClickListener {

	final FAQ faq;
	
	FaqBackListener(FAQ activity) {
		faq=activity;
	}
	
	public void onClick(View arg0) {
		faq.finish();
	}

} // end FAQ Listener
