/*
 * OK-button listener for the nothing-found dialog built by SoccerOddsLoader; a click only
 * dismisses the dialog, and the loader is not read.
 */
package com.belriria.winningsportspicks;

import android.app.Dialog;
import android.view.View;

class SoccerNothingFoundDismissListener implements View.OnClickListener
{
  private final Dialog dialog;
  final SoccerOddsLoader loader;

  SoccerNothingFoundDismissListener(SoccerOddsLoader soccerOddsLoader, Dialog dialog)
  {
    this.loader = soccerOddsLoader;
    this.dialog = dialog;
  }

  @Override
  public void onClick(View v)
  {
    dialog.dismiss();
  }
}
