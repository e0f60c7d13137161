package com.valvobex.utils;

/**
 * Requests a URL only to reach it (such as an ad impression link); the handler may be null, and
 * then the answer is dropped.
 */
public class ValvobexUrlFetcher extends ValvobexHttpFetcher {

	public ValvobexUrlFetcher(String url, ValvobexHttpResponseHandler httpResponseHandler) {
		// Keeps the base retry type RETRY, so a failed request is tried up to four times.
		super(url, httpResponseHandler);
	}
}
