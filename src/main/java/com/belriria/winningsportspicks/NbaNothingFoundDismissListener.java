/*
 * Click handler for the OK button of the NBA nothing-found dialog; a click closes the dialog given
 * to the constructor.
 */
package com.belriria.winningsportspicks;

import android.app.Dialog;
import android.view.View;

class NbaNothingFoundDismissListener implements View.OnClickListener {
     private final Dialog dialog;
     final NbaBasketballTask owner;
     NbaNothingFoundDismissListener(NbaBasketballTask owner, Dialog dialog) {
     	this.owner = owner;
     	this.dialog = dialog;
     }
     public void onClick(View v) {
    	 dialog.dismiss();
     }
}
