package com.valvobex.controller;

/**
 * Notified by ValvobexAppAdsController when app ads are loaded.
 */
public interface ValvobexAppAdsControllerObserver {
	/**
	 * Carries no data; the ads themselves are read elsewhere.
	 */
	void gotAppAds();
}
