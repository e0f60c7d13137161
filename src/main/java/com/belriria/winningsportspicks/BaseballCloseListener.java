/*
 * Click listener that finishes the given MajorLeagueBaseball activity whenever the view it is
 * attached to is clicked.
 */
package com.belriria.winningsportspicks;

import android.view.View;

class BaseballCloseListener implements View.OnClickListener
{
  final MajorLeagueBaseball baseball;

  BaseballCloseListener(MajorLeagueBaseball baseball)
  {
    this.baseball = baseball;
  }

  @Override
  public void onClick(View v)
  {
    baseball.finish();
  }
}
