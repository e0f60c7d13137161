/*
 * Queues JSON requests and starts a ValvobexJsonFetcher for each once connectivity is reported.
 * Adding a request only queues it. Nothing starts until handleConnectivityChange(true), which
 * starts every queued request and empties the queue.
 */
package com.valvobex.service;

import com.valvobex.utils.ValvobexJsonFetcher;
import com.valvobex.utils.ValvobexJsonResponseHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/*
 * This class deals with requests and starts them as soon as the network is ready.
 */

public class ValvobexConnectivityManager {	
	
	public static ValvobexConnectivityManager instance = new ValvobexConnectivityManager();
	public boolean connectivityOn = true;
	
	private List pendingJsonRequests = new ArrayList();
	
	public static class ValvobexJsonRequest {		
		final ValvobexConnectivityManager manager;
		public String url;
		public ValvobexJsonResponseHandler responseHandler;
		
		public ValvobexJsonRequest(ValvobexConnectivityManager manager) {
			this.manager = manager;
		}				
	}
	
	public void addJsonRequest(String url, ValvobexJsonResponseHandler responseHandler) {
		ValvobexJsonRequest r = new ValvobexJsonRequest(this);
		r.url = url;
		r.responseHandler = responseHandler;
		
		// Both methods lock the shared instance rather than this, so every manager object uses the
		// same lock.
		synchronized (instance) {							
			pendingJsonRequests.add(r);
		}
	}
	
	public void handleConnectivityChange(boolean on) {
		synchronized (instance) {
			connectivityOn = on;
						
			if (connectivityOn) {
				Iterator i = pendingJsonRequests.iterator();
				while (i.hasNext()) {
					ValvobexJsonRequest r = (ValvobexJsonRequest)i.next();
					ValvobexJsonFetcher fetcher = new ValvobexJsonFetcher(r.url, r.responseHandler);
					fetcher.start();
				}
				
				// Cleared after all fetchers start, so each request is sent once. While
				// connectivity is off, requests stay queued.
				pendingJsonRequests.clear();
			}
		}
	}	
}
