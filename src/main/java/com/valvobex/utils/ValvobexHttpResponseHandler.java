package com.valvobex.utils;

/**
 * Callbacks for a ValvobexHttpFetcher request: body, failure or a network warning.
 */
public interface ValvobexHttpResponseHandler {
	public void handleResponse(ValvobexHttpFetcher httpFetcher, String response);

	public void handleError(ValvobexHttpFetcher httpFetcher, Exception e);

	public void handleNetworkWarning(ValvobexHttpFetcher valvobexHttpFetcher);
}
