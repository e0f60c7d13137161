package com.valvobex.service;

/**
 * Told when the screen is turned on or off.
 */
public interface ValvobexScreenListener {
	void onScreenChanged(boolean on);
}
