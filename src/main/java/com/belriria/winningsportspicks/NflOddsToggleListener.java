/*
 * Shows the NFLFootball odds results layout while the toggle is checked and hides it while
 * unchecked. GONE, unlike INVISIBLE, also frees the space the section took, so the views after it
 * move up.
 */
package com.belriria.winningsportspicks;

import android.widget.CompoundButton;
import android.widget.LinearLayout;

class NflOddsToggleListener implements CompoundButton.OnCheckedChangeListener{
    final NFLFootball activity;

    NflOddsToggleListener(NFLFootball activity){
        this.activity = activity;
    }

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        LinearLayout ll = (LinearLayout) activity.findViewById(R.id.linearLayoutNflfootballResultsOdds);
        if(isChecked){
            ll.setVisibility(LinearLayout.VISIBLE);
        }else{
            ll.setVisibility(LinearLayout.GONE);
        }
    }
}
