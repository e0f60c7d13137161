/*
 * Forwards the screen-on broadcast to its listener as true and screen-off as false; any other
 * action is ignored. The listener is fixed at construction.
 */
package com.valvobex.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Passes screen on/off broadcasts to its listener.
 */
public class ValvobexScreenBroadcastReceiver extends BroadcastReceiver {
	private ValvobexScreenListener listener;

	public ValvobexScreenBroadcastReceiver(ValvobexScreenListener listener) {
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
			listener.onScreenChanged(true);
		} else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
			listener.onScreenChanged(false);
		}
	}
}
