/*
 * Shows or hides the activity's baseball odds results layout when a compound button toggles:
 * checked makes it VISIBLE, unchecked makes it GONE.
 */
package com.belriria.winningsportspicks;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

class BaseballOddsToggleListener implements CompoundButton.OnCheckedChangeListener
{
  final MajorLeagueBaseball baseball;

  BaseballOddsToggleListener(MajorLeagueBaseball baseball)
  {
    this.baseball = baseball;
  }

  @Override
  public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
  {
    LinearLayout linearLayoutBaseballResultsOdds = (LinearLayout) baseball.findViewById(R.id.linearLayoutMajorLeagueBaseballResultsOdds);
    if(isChecked)
    {
      linearLayoutBaseballResultsOdds.setVisibility(View.VISIBLE);
    }
    else
    {
      // GONE, unlike INVISIBLE, also frees the layout's space, so views after it move up.
      linearLayoutBaseballResultsOdds.setVisibility(View.GONE);
    }
  }
}
