/*
 * Shows or hides the activity's soccer odds results layout when a compound button toggles: checked
 * makes it VISIBLE, unchecked makes it GONE.
 */
package com.belriria.winningsportspicks;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

class SoccerOddsToggleListener implements CompoundButton.OnCheckedChangeListener
{
  final Soccer soccer;

  SoccerOddsToggleListener(Soccer soccer)
  {
    this.soccer = soccer;
  }

  @Override
  public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
  {
    LinearLayout linearLayoutSoccerResultsOdds = (LinearLayout) soccer.findViewById(R.id.linearLayoutSoccerResultsOdds);
    if(isChecked)
    {
      linearLayoutSoccerResultsOdds.setVisibility(View.VISIBLE);
    }
    else
    {
      // GONE, unlike INVISIBLE, also frees the layout's space, so views after it move up.
      linearLayoutSoccerResultsOdds.setVisibility(View.GONE);
    }
  }
}
