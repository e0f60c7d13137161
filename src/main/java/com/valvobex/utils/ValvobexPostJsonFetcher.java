package com.valvobex.utils;

/**
 * A ValvobexJsonFetcher that POSTs a form-encoded body to its url.
 */
public class ValvobexPostJsonFetcher extends ValvobexJsonFetcher {

	public ValvobexPostJsonFetcher(String url, ValvobexJsonResponseHandler jsonResponseHandler, byte[] postData) {
		super(url, jsonResponseHandler);
		// A non-null postData makes fetch POST and keeps the request out of the offline queue.
		this.postData = postData;
	}
}
