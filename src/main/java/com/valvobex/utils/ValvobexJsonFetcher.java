package com.valvobex.utils;

import com.valvobex.service.ValvobexConnectivityManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches a JSON object on its own thread and hands it, or the failure, to its handler on that
 * thread. A GET that may be retried waits in ValvobexConnectivityManager while there is no
 * network, and starts again when the network comes back.
 */
public class ValvobexJsonFetcher extends ValvobexHttpFetcher {

	protected ValvobexJsonResponseHandler jsonResponseHandler;

	public ValvobexJsonFetcher(String url, ValvobexJsonResponseHandler jsonResponseHandler) {
		// The base handler is null because the overrides below send everything to
		// jsonResponseHandler.
		super(url, null);
		this.jsonResponseHandler = jsonResponseHandler;
	}

	/**
	 * Queues the request when the network is off and the request is one that may be retried.
	 */
	private boolean queueWhileOffline() {
		ValvobexConnectivityManager manager = ValvobexConnectivityManager.instance;
		// The connectivity check and the queueing run as one step under the manager's lock.
		synchronized (manager) {
			// POSTs and ERROR-type requests are never queued; they run or fail at once.
			if (manager.connectivityOn || postData != null || retryType == ValvobexRetryType.VALVOBEX_RETRY_TYPE_ERROR) {
				return false;
			}
			// Only the url and handler are queued, not this fetcher, so the later retry is a new
			// request.
			manager.addJsonRequest(url, jsonResponseHandler);
			return true;
		}
	}

	@Override
	public void start() {
		if (queueWhileOffline()) {
			// A queued RETRY_AND_WARN request warns at once, as a first failed try would.
			if (retryType == ValvobexRetryType.VALVOBEX_RETRY_TYPE_RETRY_AND_WARN) {
				handleNetworkWarning();
			}
			// No thread is started for a queued request.
			return;
		}
		super.start();
	}

	@Override
	protected boolean putAside() {
		// After a failed try while offline, a retryable GET stops here and waits for the network
		// instead of using its remaining retries.
		return queueWhileOffline();
	}

	@Override
	protected void handleResponse(String body) {
		JSONObject json;
		try {
			// A body that is not JSON is reported as an error and is not retried.
			json = new JSONObject(body);
		} catch (JSONException e) {
			ValvobexLogger.e("Response is not JSON: " + url);
			handleError(e);
			return;
		}
		jsonResponseHandler.handleResponse(this, json);
	}

	@Override
	protected void handleError(Exception e) {
		jsonResponseHandler.handleError(this, e);
	}

	@Override
	protected void handleNetworkWarning() {
		jsonResponseHandler.handleNetworkWarning(this);
	}
}
