/*
 * OK-button listener for the nothing-found dialog built by BaseballOddsLoader; a click only
 * dismisses that dialog, and the stored loader is never read.
 */
package com.belriria.winningsportspicks;

import android.app.Dialog;
import android.view.View;

class BaseballNothingFoundDismissListener implements View.OnClickListener
{
  private final Dialog dialog;
  final BaseballOddsLoader loader;

  BaseballNothingFoundDismissListener(BaseballOddsLoader baseballOddsLoader, Dialog dialog)
  {
    this.loader = baseballOddsLoader;
    this.dialog = dialog;
  }

  @Override
  public void onClick(View v)
  {
    dialog.dismiss();
  }
}
