/*
 * Click handler for the OK button of the NCAA football nothing-found dialog; a click closes the
 * dialog given to the constructor.
 */
package com.belriria.winningsportspicks;

import android.app.Dialog;
import android.view.View;

class NcaaFootballDismissListener implements View.OnClickListener {
     private final Dialog dialog;
     final LoadNcaaOddsTask owner;
     NcaaFootballDismissListener(LoadNcaaOddsTask owner, Dialog dialog) {
     	this.owner = owner;
     	this.dialog = dialog;
     }
     public void onClick(View v) {
    	 dialog.dismiss();
     }
}
