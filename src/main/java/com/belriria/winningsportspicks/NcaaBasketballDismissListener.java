/*
 * Click handler for the OK button of the NCAA basketball nothing-found dialog; a click closes the
 * dialog given to the constructor.
 */
package com.belriria.winningsportspicks;

import android.app.Dialog;
import android.view.View;

class NcaaBasketballDismissListener implements View.OnClickListener {
     private final Dialog dialog;
     final NcaaBasketballTask owner;
     NcaaBasketballDismissListener(NcaaBasketballTask owner, Dialog dialog) {
     	this.owner = owner;
     	this.dialog = dialog;
     }
     public void onClick(View v) {
    	 dialog.dismiss();
     }
}
