/*
 * Click listener that finishes the given Soccer activity whenever its view is clicked.
 */
package com.belriria.winningsportspicks;

import android.view.View;

class SoccerCloseListener implements View.OnClickListener
{
  final Soccer soccer;

  SoccerCloseListener(Soccer soccer)
  {
    this.soccer = soccer;
  }

  @Override
  public void onClick(View v)
  {
    soccer.finish();
  }
}
