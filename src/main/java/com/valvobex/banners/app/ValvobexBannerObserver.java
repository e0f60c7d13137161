package com.valvobex.banners.app;

/**
 * Told by the service when it is time to show the banner.
 */
public interface ValvobexBannerObserver {
	/**
	 * No arguments are passed; the service supplies only the timing.
	 */
	void onBanner();
}
