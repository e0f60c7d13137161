/*
 * Shows the NHLHockey odds layout when the toggle is checked and hides it when unchecked.
 */
package com.belriria.winningsportspicks;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

class OddsToggleListener implements CompoundButton.OnCheckedChangeListener {
	final NHLHockey activity;
	
	OddsToggleListener(NHLHockey activity) {
		this.activity = activity;
	}
	
	@Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    	// The layout is looked up on every change. GONE, unlike INVISIBLE, also releases the space
    	// the layout took.
    	LinearLayout mLinearLayoutOdds = (LinearLayout) activity.findViewById(R.id.linearLayoutNhlhockeyResultsOdds);
        if (isChecked) {
        	// The toggle is enabled
        	mLinearLayoutOdds.setVisibility(View.VISIBLE);
        } else {
        	// The toggle is disabled
        	mLinearLayoutOdds.setVisibility(View.GONE);
        }
    }
}
