/*
 * Maps item names from the ValvobexEventHandler menu callback to MainMenu actions: terms of use,
 * the thank-you dialog or the store page.
 */
package com.belriria.winningsportspicks;

import com.valvobex.ValvobexEventHandler;

class MainMenuEventHandler extends ValvobexEventHandler
{
  final MainMenu menu;

  MainMenuEventHandler(MainMenu menu)
  {
    this.menu = menu;
  }

  @Override
  public void onMenuItemClicked(String name)
  {
    // Each name is tested separately; a null or unknown name triggers nothing.
    if (name != null &&name.equals("btnTerms"))
    {
      menu.openTermsOfUse();
    }
    if (name != null &&name.equals("btnDonate"))
    {
      menu.showThankYouDialog();
    }
    if (name != null &&name.equals("btnUpdate"))
    {
      menu.openMarketPage();
    }
  }

  /**
   * Post-item clicks are deliberately ignored.
   */
  @Override
  public void onPostItemClicked(String name)
  {

  }
}
