package com.valvobex.controller;

import android.app.Activity;
import android.content.Intent;

import com.valvobex.api.ValvobexMessage;

/**
 * Shares a message's text through the apps that accept plain text.
 */
public class ValvobexInviteController {

	public void showShare(Activity activity, ValvobexMessage message) {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_TEXT, message.message);
		// A chooser is shown every time, so no default app is picked silently.
		activity.startActivity(Intent.createChooser(i, "Share"));
	}
}
