/*
 * Logs ad clicks and impressions, fetches an AppLovin ad link and draws star ratings. The click
 * and impress methods, and their Web variants, send a log event through a ValvobexProtocolWrapper
 * with no listener. The log line comes from one of two createLogLine overloads, which read the
 * banner vendor and position from ValvobexPreferences.instance.applicationData. click then opens
 * the ad URL. getApplovinAd builds its request with getApplovinUrl, fetches it with
 * ValvobexHttpFetcher and pulls the first link target out of the HTML body, giving either that
 * target or an error to the caller's handler.
 */
package com.valvobex.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valvobex.api.ValvobexAppAd;
import com.valvobex.api.ValvobexProtocolWrapper;
import com.valvobex.api.ValvobexProtocolWrapper.ValvobexLogType;
import com.valvobex.controller.ValvobexController;
import com.valvobex.features.apps.ValvobexAppDiscoveryActivity;
import com.valvobex.general.ValvobexPreferences;
import com.valvobex.general.ValvobexResources;

public class ValvobexAppAdsUtils {

	/**
	 * The click is logged before any navigation, so it is recorded even when the ad has no URL and
	 * nothing opens.
	 */
	public static void click(Activity pActivity, ValvobexAppAd pMostInteresting, int pLocationId) {
		String logLine = createLogLine(pMostInteresting, pLocationId);
		
		ValvobexProtocolWrapper protocolWrapper = new ValvobexProtocolWrapper(null);
		protocolWrapper.sendLogEvent(ValvobexLogType.VALVOBEX_LOG_TYPE_CLICK, logLine);
		
		if (pMostInteresting.url != null && !pMostInteresting.url.equals("")) {
			// Vendor 1 opens the in-app discovery screen with the click and icon URLs. Any other
			// vendor hands the URL to whichever app handles ACTION_VIEW.
			if (pMostInteresting.vendor == 1) {
				Intent appDiscovery = new Intent(pActivity, ValvobexAppDiscoveryActivity.class);
				appDiscovery.putExtra("clickUrl", pMostInteresting.url);
				appDiscovery.putExtra("iconUrl", pMostInteresting.icon);
				pActivity.startActivity(appDiscovery);
			} else {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(pMostInteresting.url));
				pActivity.startActivity(intent);
			}
		}
	}
	
	/**
	 * Only logs. "none" stands where an ad id would be, because no ad object exists here.
	 */
	public static void clickWeb(Activity pActivity, int pLocationId) {
		String logLine = createLogLine(pLocationId);
		ValvobexProtocolWrapper protocolWrapper = new ValvobexProtocolWrapper(null);
		protocolWrapper.sendLogEvent(ValvobexLogType.VALVOBEX_LOG_TYPE_CLICK, logLine);

	}

	/**
	 * Builds "VENDOR<bannerVendor>_none" and appends "|<location>" for locations 1, 2 and 3. For
	 * location 2 it also appends "|<position>" when banner data exists. Example: bannerVendor 3,
	 * location 2 and position 4 give "VENDOR3_none|2|4".
	 */
	private static String createLogLine(int pLocationId) {
		String logLine;
		if (pLocationId == 2) {
	      if (ValvobexPreferences.instance.applicationData != null && 
	    		  ValvobexPreferences.instance.applicationData.bannerData != null) {
	        logLine = "VENDOR" + ValvobexPreferences.instance.applicationData.bannerVendor + "_none|" + pLocationId + "|" + ValvobexPreferences.instance.applicationData.bannerData.position;
	      } else {
	        logLine = "VENDOR" + ValvobexPreferences.instance.applicationData.bannerVendor + "_none|" + pLocationId;
	      }
		} else if (pLocationId == 1 || 
			pLocationId == 3) {
			logLine = "VENDOR" + ValvobexPreferences.instance.applicationData.bannerVendor + "_none|" + pLocationId;
		} else {
			logLine = "VENDOR" + ValvobexPreferences.instance.applicationData.bannerVendor + "_none";
		}
		return logLine;
	}

	/**
	 * Same shape, but it uses the ad's own vendor and its id, or its name when the id is 0.
	 * Location 3 gets no "|3" suffix here, unlike the other overload: vendor 2, id 57 and location
	 * 3 give "VENDOR2_57".
	 */
	private static String createLogLine(ValvobexAppAd pMostInteresting, int pLocationId) {
		String logLine;
		if (pLocationId == 2) {
	      if (ValvobexPreferences.instance.applicationData != null && 
	    		  ValvobexPreferences.instance.applicationData.bannerData != null) {
	        logLine = "VENDOR" + pMostInteresting.vendor + "_" + (pMostInteresting.id == 0 ? pMostInteresting.name : pMostInteresting.id) + "|" + pLocationId + "|" + ValvobexPreferences.instance.applicationData.bannerData.position;
	      } else {
	        logLine = "VENDOR" + pMostInteresting.vendor + "_" + (pMostInteresting.id == 0 ? pMostInteresting.name : pMostInteresting.id ) + "|" + pLocationId;
	      }
		} else if (pLocationId == 1) {
			logLine = "VENDOR" + pMostInteresting.vendor + "_" + (pMostInteresting.id == 0 ? pMostInteresting.name : pMostInteresting.id ) + "|" + pLocationId;
		} else {
			logLine = "VENDOR" + pMostInteresting.vendor + "_" + (pMostInteresting.id == 0 ? pMostInteresting.name : pMostInteresting.id );
		}
		return logLine;
	}

	/**
	 * Network warnings and errors pass straight through to pHandler. A successful response is
	 * reduced to a single click URL before it reaches pHandler.handleResponse.
	 */
	public static void getApplovinAd(String pAppPackage, final ValvobexHttpResponseHandler pHandler) {
		String url = getApplovinUrl(pAppPackage);
		ValvobexHttpFetcher httpFetcher = new ValvobexHttpFetcher(url, new ValvobexHttpResponseHandler() {
			@Override
			public void handleNetworkWarning(ValvobexHttpFetcher pValvobexHttpFetcher) {
				pHandler.handleNetworkWarning(pValvobexHttpFetcher);
			}

			@Override
			public void handleError(ValvobexHttpFetcher pValvobexHttpFetcher, Exception pE) {
				pHandler.handleError(pValvobexHttpFetcher, pE);
			}

			@Override
			public void handleResponse(ValvobexHttpFetcher pValvobexHttpFetcher, String pResponse) {
				// A null response or one shorter than 100 characters counts as no ad. Every
				// rejection below calls handleError with a null exception, so the caller's handler
				// must accept null.
				if (pResponse == null || pResponse.length() < 100) {
					pHandler.handleError(pValvobexHttpFetcher, null);
				} else {
					int startIndex = pResponse.indexOf("<body");
					if (startIndex == -1) {
						pHandler.handleError(pValvobexHttpFetcher, null);
					} else {
						// The closing tag is searched from the start of the whole response, and
						// the slice runs from "<body" up to, but not including, "</body".
						int endIndex = pResponse.indexOf("</body");
						if (endIndex == -1) {
							pHandler.handleError(pValvobexHttpFetcher, null);
						} else {
							String adResponse = pResponse.substring(startIndex, endIndex);
							// Takes the first href="..." in the body. startIndex skips the
							// 6-character prefix and endIndex is the next double quote, so `<a
							// href="abc">` yields "abc".
							startIndex = adResponse.indexOf("href=\"");
							if (startIndex == -1) {
								pHandler.handleError(pValvobexHttpFetcher, null);
							} else {
								startIndex += "href=\"".length();
								endIndex = adResponse.indexOf('"', startIndex);
								if (endIndex == -1) {
									pHandler.handleError(pValvobexHttpFetcher, null);
								} else {
									String clickUrl = adResponse.substring(startIndex, endIndex);
									pHandler.handleResponse(pValvobexHttpFetcher, clickUrl);
								}
							}
						}
					}
				}
			}
		});
		httpFetcher.start();
	}
	
	/**
	 * Adds a lowercased gender only when one is set. Size is INTER when the banner position is 4
	 * and BANNER otherwise. package_name is "<package>-<appId>", or just appId when no package is
	 * given.
	 */
	public static String getApplovinUrl(String pAppPackage) {
		String gender = ValvobexPreferences.instance.user != null && ValvobexPreferences.instance.user.gender != null && !ValvobexPreferences.instance.user.gender.equals("") ?
				"&gender=" + ValvobexPreferences.instance.user.gender.toLowerCase() : "";
		String size;
		if (ValvobexPreferences.instance.applicationData != null && ValvobexPreferences.instance.applicationData.bannerData != null
				&& ValvobexPreferences.instance.applicationData.bannerData.position == 4) {
				size = "&size=INTER";
		} else {
			size = "&size=BANNER";
		}
		return "http://a.applovin.com/ad?sdk_key=YOUR_APPLOVIN_SDK_KEY&package_name=" + (pAppPackage != null && !pAppPackage.equals("") ? pAppPackage + "-" : "") + ValvobexPreferences.appId + "&format=html&platform=android" + size + "&hadid=" + ValvobexController.instance.getAndroidIdHash() + gender;	
	}
	
	/**
	 * After logging, any impressUrl is requested with a ValvobexUrlFetcher that has no callback.
	 * Only null is skipped, not an empty string.
	 */
	public static void impress(ValvobexAppAd pMostInteresting, int pLocationId) {
		String logLine = createLogLine(pMostInteresting, pLocationId);
		
		ValvobexProtocolWrapper protocolWrapper = new ValvobexProtocolWrapper(null);
		protocolWrapper.sendLogEvent(ValvobexLogType.VALVOBEX_LOG_TYPE_IMPRESS, logLine);

		if (pMostInteresting.impressUrl != null) {
			ValvobexUrlFetcher urlFetcher = new ValvobexUrlFetcher(pMostInteresting.impressUrl, null);
			urlFetcher.start();
		}
	}
	
	/**
	 * Only logs, using the ad-less log line.
	 */
	public static void impressWeb(int pLocationId) {
		String logLine = createLogLine(pLocationId);
		ValvobexProtocolWrapper protocolWrapper = new ValvobexProtocolWrapper(null);
		protocolWrapper.sendLogEvent(ValvobexLogType.VALVOBEX_LOG_TYPE_IMPRESS, logLine);
	}

	/**
	 * A rating of 0 or below hides the holder with INVISIBLE, which keeps its space in the layout.
	 */
	public static void setRating(final LinearLayout pRatingHolder, ValvobexAppAd pAppAd, boolean pIsDisplayingBanner) {
		if (pAppAd.rating <= 0) {
			pRatingHolder.setVisibility(View.INVISIBLE);
		} else {
			pRatingHolder.setVisibility(View.VISIBLE);
			String starHalf;
			String starFull;
			String starEmpty;
			if (pIsDisplayingBanner) {
				starHalf = "drawable/valvobex_banner_star_half";
				starFull = "drawable/valvobex_banner_star_full";
				starEmpty = "drawable/valvobex_banner_star_empty";
			} else {
				starHalf = "drawable/valvobex_apps_star_half";
				starFull = "drawable/valvobex_apps_star_full";
				starEmpty = "drawable/valvobex_apps_star_empty";
			}
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// Clears earlier stars so repeated calls show five stars rather than adding more. All
			// five stars share one LayoutParams.
			pRatingHolder.removeAllViewsInLayout();
			for (int i = 0; i < 5; i += 1) {
				ImageView star = new ImageView(pRatingHolder.getContext());
				star.setLayoutParams(layoutParams);
				// A half star appears only at the index equal to rating minus 0.5, and any rating
				// above i gives a full star. So 3.5 draws full stars at 0 to 2, a half star at 3
				// and an empty star at 4.
				if (pAppAd.rating - 0.5 == i) {
					star.setImageResource(ValvobexResources.getResourceId(starHalf));
				} else if (pAppAd.rating > i) {
					star.setImageResource(ValvobexResources.getResourceId(starFull));
				} else {
					star.setImageResource(ValvobexResources.getResourceId(starEmpty));
				}
				pRatingHolder.addView(star);
			}
		}
	}

}
