/*
 * Click listener for a dialog button that opens a donation web page from MainMenu and then
 * dismisses the dialog.
 */
package com.belriria.winningsportspicks;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

class DonateClickListener implements View.OnClickListener
{
  private final Dialog dialog;
  final MainMenu menu;

  DonateClickListener(MainMenu menu, Dialog dialog)
  {
    this.menu = menu;
    this.dialog = dialog;
  }

  @Override
  public void onClick(View v)
  {
    Uri uri = Uri.parse("https://www.paypal.com/cgi-bin/webscr?cmd=_donations&business=YOUR_PAYPAL_BUSINESS_ID&lc=US&item_name=Rad%20Onc%20Resource&currency_code=USD&bn=PP%2dDonationsBF%3abtn_donateCC_LG%2egif%3aNonHosted");
    // ACTION_VIEW with an https URI lets the system pick an app that can display the page, such as
    // a browser.
    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    menu.startActivity(intent);
    // The dialog is dismissed after the intent is started, so it closes whether or not the page
    // opens.
    dialog.dismiss();
  }
}
