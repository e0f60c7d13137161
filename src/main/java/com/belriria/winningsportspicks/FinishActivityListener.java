/*
 * Finishes the NHLHockey activity passed to its constructor when the attached view is clicked.
 */
package com.belriria.winningsportspicks;

import android.view.View;

class FinishActivityListener implements View.OnClickListener {
	final NHLHockey activity;
	
	FinishActivityListener(NHLHockey activity) {
		this.activity = activity;
	}
	
	public void onClick(View v) {
		activity.finish();
	}	
}
