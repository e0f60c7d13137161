/*
 * Click listener that only dismisses the given dialog; the stored MainMenu reference is not used.
 */
package com.belriria.winningsportspicks;

import android.app.Dialog;
import android.view.View;

class MainMenuDismissListener implements View.OnClickListener
{
  private final Dialog dialog;
  final MainMenu menu;

  MainMenuDismissListener(MainMenu menu, Dialog dialog)
  {
    this.menu = menu;
    this.dialog = dialog;
  }

  @Override
  public void onClick(View v)
  {
    dialog.dismiss();
  }
}
