package com.valvobex.utils;

import org.json.JSONObject;

/**
 * Callbacks for a ValvobexJsonFetcher request: parsed JSON, failure or a network warning.
 */
public interface ValvobexJsonResponseHandler {
	public void handleResponse(ValvobexJsonFetcher jsonFetcher, JSONObject json);

	public void handleError(ValvobexJsonFetcher jsonFetcher, Exception e);

	public void handleNetworkWarning(ValvobexJsonFetcher valvobexJsonFetcher);
}
