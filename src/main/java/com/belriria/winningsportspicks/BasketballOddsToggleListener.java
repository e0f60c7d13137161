/*
 * Shows or hides the activity's basketball odds results layout when a compound button toggles:
 * checked makes it VISIBLE, unchecked makes it GONE.
 */
package com.belriria.winningsportspicks;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

class BasketballOddsToggleListener implements CompoundButton.OnCheckedChangeListener
{
  final NBABasketball basketball;

  BasketballOddsToggleListener(NBABasketball basketball)
  {
    this.basketball = basketball;
  }

  @Override
  public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
  {
    LinearLayout linearLayoutBasketballResultsOdds = (LinearLayout) basketball.findViewById(R.id.linearLayoutNbabasketballResultsOdds);
    if(isChecked)
    {
      linearLayoutBasketballResultsOdds.setVisibility(View.VISIBLE);
    }
    else
    {
      // GONE, unlike INVISIBLE, also frees the layout's space, so views after it move up.
      linearLayoutBasketballResultsOdds.setVisibility(View.GONE);
    }
  }
}
