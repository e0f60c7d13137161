package com.valvobex.controller;

import android.app.Activity;
import android.content.Context;

import com.valvobex.api.ValvobexAppAd;
import com.valvobex.api.ValvobexEventListener;
import com.valvobex.api.ValvobexLocation;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.banners.app.ValvobexAppBannerView;
import com.valvobex.banners.app.ValvobexBannerView;
import com.valvobex.banners.app.ValvobexWebBannerView;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.utils.ValvobexLocationUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 
 * a controller to store the application ads for display (banner).
 * the controller will load the ads from getApps, and hold a copy of them in
 * memory. the controller also notifies the observers when app ads have been
 * loaded.
 * 
 */
public class ValvobexAppAdsController {

	public static ValvobexAppAdsController instance = new ValvobexAppAdsController();

	private List controllerObservers = new ArrayList();
	public List<ValvobexAppAd> appAds = new ArrayList();

	protected Date lastUpdateTime;

	public static void notifyAppAdsObservers() {
		for (Iterator i = instance.controllerObservers.iterator(); i.hasNext();) {
			ValvobexAppAdsControllerObserver o = (ValvobexAppAdsControllerObserver) i
					.next();

			o.gotAppAds();
		}
	}

	/**
	 * observer method management. observers (e.g., activities) can register to
	 * observe this controller
	 * 
	 * @param o
	 */
	public static void registerObserver(ValvobexAppAdsControllerObserver o) {
		instance.controllerObservers.add(o);
	}

	/** remove a certain observer from the controller's list of observers */
	public static void unregisterObserver(ValvobexAppAdsControllerObserver o) {
		instance.controllerObservers.remove(o);
	}

	// set for viewed ids (banner)
	private Set viewedAds = new HashSet();
	private int displayedInBanner = 0;

	/**
	 * call the wrapper to request the controller to load app ads, and store
	 * them.
	 * 
	 * @param context
	 */
	public void doGetAppAds(Context context) {
		// Calls within 60000 ms (one minute) of the last successful load skip the request and only
		// re-notify observers with the ads already held.
		if (lastUpdateTime != null
				&& (System.currentTimeMillis() - lastUpdateTime.getTime()) < 60000) {
			// been less than a minute from last update - don't do it again!
			// call the registered observers, since we already have data for
			// them
			ValvobexAppAdsController.notifyAppAdsObservers();
			return;
		}

		ValvobexEventListener listener = new ValvobexEventListener() {
			@Override
			public void gotAppAds(List appAds) {
				// update all apps
				lastUpdateTime = new Date();
				// Locks the old list object while the field is swapped, so a reader holding that
				// lock finishes on the old list; later readers lock the new one.
				synchronized (ValvobexAppAdsController.this.appAds) {
					ValvobexAppAdsController.this.appAds = appAds;
				}
				// A fresh ad list starts with an empty viewed set, so every ad can be counted as
				// viewed again.
				resetViewed();
				ValvobexAppAdsController.notifyAppAdsObservers();
			}
		};

		// Vendor 1 sends the current location, with null coordinates when none is known; vendors 0
		// and 3 use the plain request, and any other value requests nothing.
		if (ValvobexPreferences.instance.applicationData.appVendor == 1) {
			// get data based on location

			Double ln = null;
			Double la = null;

			ValvobexLocation loc = ValvobexLocationUtils
					.getCurrentLocation(context);

			if (loc != null) {
				ln = loc.longitude;
				la = loc.latitude;
			}
			ValvobexProtocolWrapper wrapper = new ValvobexProtocolWrapper(listener);
			wrapper.getApps1(context, ln, la);
		} else if (ValvobexPreferences.instance.applicationData.appVendor == 0
				|| ValvobexPreferences.instance.applicationData.appVendor == 3) {

			// calls the wrapper to get app ads
			ValvobexProtocolWrapper wrapper = new ValvobexProtocolWrapper(listener);
			wrapper.getApps();
		}
	}

	/**
	 * return an appAd object to display in banner. we return each 1 by round
	 * robin, to give all the apps equal screen time.
	 * 
	 * @return
	 */
	public ValvobexAppAd getAppAdForBanner() {
		if (appAds != null) {
			synchronized (appAds) {
				if (appAds.size() == 0) {
					return null;
				}

				// round robin
				displayedInBanner++;
				// The counter is incremented before the read, so the first call returns index 1,
				// not 0; with 3 ads the order is 1, 2, 0, 1. If the list shrank below the counter,
				// it wraps to 0.
				if (displayedInBanner >= appAds.size()) {
					displayedInBanner = 0;
				}
				return appAds.get(displayedInBanner);
			}
		}
		return null;
	}

	/**
	 * returns a new bannerView per the banner vendor preference.
	 * 
	 * @param context
	 * @return
	 */
	public ValvobexBannerView getNewBannerView(Activity context) {
		// Vendor 2 gives a web banner, vendor 1 an app banner, and any other value gives null,
		// which callers must handle.
		if (ValvobexPreferences.instance.applicationData.bannerVendor == 2) {
			return new ValvobexWebBannerView(context);
		} else if (ValvobexPreferences.instance.applicationData.bannerVendor == 1) {
			return new ValvobexAppBannerView(context);
		}
		return null;
	}

	/**
	 * return the number of app ads currently held
	 * 
	 * @return
	 */
	public int getSize() {
		synchronized (appAds) {
			return appAds.size();
		}
	}

	/**
	 * if already marked as viewed - return true. otherwise, mark as
	 * viewed, and return false
	 * 
	 * @param id
	 *            the app id
	 * @return
	 */
	public boolean markViewed(int id) {
		synchronized (appAds) {
			// An id greater than the list size returns false without being recorded; an id equal
			// to the size still gets recorded.
			if (id > appAds.size()) {
				return false;
			}
		}
		synchronized (viewedAds) {
			if (viewedAds.contains(id)) {
				return true;
			}
			viewedAds.add(id);
			return false;
		}
	}

	/**
	 * reset the set of viewed ads
	 */
	public void resetViewed() {
		synchronized (viewedAds) {
			// Replaces the set rather than clearing it, so the lock on the old set no longer
			// guards the field for callers that arrive afterwards.
			viewedAds = new HashSet();
		}
	}
}
