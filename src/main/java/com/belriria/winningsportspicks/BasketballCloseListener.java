/*
 * Click listener that finishes the given NBABasketball activity whenever the view it is attached
 * to is clicked.
 */
package com.belriria.winningsportspicks;

import android.view.View;

class BasketballCloseListener implements View.OnClickListener
{
  final NBABasketball basketball;

  BasketballCloseListener(NBABasketball basketball)
  {
    this.basketball = basketball;
  }

  @Override
  public void onClick(View v)
  {
    basketball.finish();
  }
}
