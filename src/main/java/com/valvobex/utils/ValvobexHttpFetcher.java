package com.valvobex.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches one URL on its own thread and hands the body, or the failure, to its handler on that
 * thread. A request that cannot reach the server is tried again as its retryType says.
 */
public class ValvobexHttpFetcher extends Thread {

	/**
	 * What a request does when the server cannot be reached.
	 */
	public enum ValvobexRetryType {
		/** Reports the failure at once. */
		VALVOBEX_RETRY_TYPE_ERROR,
		/** Tries again a few times, then reports the failure. */
		VALVOBEX_RETRY_TYPE_RETRY,
		/** Like RETRY, and warns the handler after the first failure. */
		VALVOBEX_RETRY_TYPE_RETRY_AND_WARN
	}

	/**
	 * failures > NUM_RETRIES ends the loop, so a retried request makes at most 4 tries.
	 */
	private static final int NUM_RETRIES = 3;
	/**
	 * One second between tries.
	 */
	private static final long RETRY_INTERVAL = 1000;
	/**
	 * Applies to connecting and to reading separately, so one try can take up to about 60 s.
	 */
	private static final int TIMEOUT = 30000;

	protected String url;
	/**
	 * The body of a POST; null for a GET.
	 */
	protected byte[] postData = null;
	public ValvobexRetryType retryType = ValvobexRetryType.VALVOBEX_RETRY_TYPE_RETRY;

	private ValvobexHttpResponseHandler httpResponseHandler;

	public ValvobexHttpFetcher(String url, ValvobexHttpResponseHandler httpResponseHandler) {
		this.url = url;
		this.httpResponseHandler = httpResponseHandler;
	}

	/**
	 * Sends the request and returns the body as text; an answer with an error status throws.
	 */
	protected String fetch() throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			// Every try goes to the server and not to an HTTP cache.
			conn.setUseCaches(false);
			if (postData != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				// Sets Content-Length and streams the body without buffering it in the connection.
				conn.setFixedLengthStreamingMode(postData.length);
				OutputStream out = conn.getOutputStream();
				out.write(postData);
				out.close();
			}
			// HttpURLConnection throws here on an error status, so a server error counts as a
			// failure and is retried like a lost connection.
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[8 * 1024];
			int n;
			while ((n = in.read(buffer)) != -1) {
				body.write(buffer, 0, n);
			}
			in.close();
			// Always decoded as UTF-8, whatever charset the answer declares.
			return body.toString("UTF-8");
		} finally {
			// Runs after a failed try as well, so no connection is left open between retries.
			conn.disconnect();
		}
	}

	/**
	 * Called after a failed try; true when the request has been put aside to be sent again later
	 * and this thread should stop without reporting.
	 */
	protected boolean putAside() {
		return false;
	}

	@Override
	public void run() {
		int failures = 0;
		while (true) {
			String body;
			try {
				body = fetch();
			} catch (IOException e) {
				failures++;
				ValvobexLogger.d("Request failed (" + failures + "): " + url, e);
				// ERROR reports on the first failure; the other types report after the fourth.
				if (retryType == ValvobexRetryType.VALVOBEX_RETRY_TYPE_ERROR || failures > NUM_RETRIES) {
					handleError(e);
					return;
				}
				// The warning is given once, after the first failure, and retrying then goes on.
				if (failures == 1 && retryType == ValvobexRetryType.VALVOBEX_RETRY_TYPE_RETRY_AND_WARN) {
					handleNetworkWarning();
				}
				// Checked after the warning, so a request that is put aside has still warned.
				if (putAside()) {
					return;
				}
				try {
					sleep(RETRY_INTERVAL);
				} catch (InterruptedException ie) {
					handleError(e);
					return;
				}
				continue;
			}
			// Runs outside the try, so the handler is called once, and nothing it does can trigger
			// a retry.
			handleResponse(body);
			return;
		}
	}

	/**
	 * With a null handler, the result is dropped.
	 */
	protected void handleResponse(String body) {
		if (httpResponseHandler != null) {
			httpResponseHandler.handleResponse(this, body);
		}
	}

	protected void handleError(Exception e) {
		if (httpResponseHandler != null) {
			httpResponseHandler.handleError(this, e);
		}
	}

	protected void handleNetworkWarning() {
		if (httpResponseHandler != null) {
			httpResponseHandler.handleNetworkWarning(this);
		}
	}
}
