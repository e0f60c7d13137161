/*
 * Closes the dialog passed to its constructor when the view it is attached to is clicked, such as
 * the OK button of the no-picks dialog.
 */
package com.belriria.winningsportspicks;

import android.app.Dialog;
import android.view.View;

class DismissDialogListener implements View.OnClickListener {
	final LoadNflOddsTask loader;

	DismissDialogListener(LoadNflOddsTask loader, Dialog dialog) {
		this.loader = loader;
		this.dialog = dialog;
	}

	public void onClick(View v) {
		this.dialog.dismiss();
	}

	private final Dialog dialog;
}
