/*
 * OK-button listener for the nothing-found dialog built by NhlHockeyOddsLoader; a click only
 * dismisses the dialog, and the loader is not read.
 */
package com.belriria.winningsportspicks;

import android.app.Dialog;
import android.view.View;

class NhlNothingFoundDismissListener implements View.OnClickListener
{
  private final Dialog dialog;
  final NhlHockeyOddsLoader loader;

  NhlNothingFoundDismissListener(NhlHockeyOddsLoader nhlhockeyOddsLoader, Dialog dialog)
  {
    this.loader = nhlhockeyOddsLoader;
    this.dialog = dialog;
  }

  @Override
  public void onClick(View v)
  {
   dialog.dismiss();
  }
}
