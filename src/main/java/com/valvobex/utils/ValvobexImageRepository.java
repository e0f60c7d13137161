/*
 * Caches downloaded bitmaps by URL and merges concurrent requests for the same URL. The first
 * request starts a ValvobexImageFetcher and passes its listener along as user data. Later requests
 * for that URL wait in pendingImages, and the fetch callback stores the bitmap and notifies them.
 * Callers get a bitmap at once only on a cache hit; otherwise they get null and must ask again
 * after being notified. All access goes through the single shared instance.
 */
package com.valvobex.utils;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ValvobexImageRepository implements ValvobexImageFetcherListener {
	public static ValvobexImageRepository instance = new ValvobexImageRepository();
	private Map<String, Bitmap> images = new HashMap<String, Bitmap>();
	private Map<String, List<ValvobexImageRepositoryListener>> pendingImages = new HashMap<String, List<ValvobexImageRepositoryListener>>();

	private ValvobexImageRepository() {
	}

	public synchronized Bitmap getImage(String url) {
		// This is a lookup only; a miss here never starts a download.
		if (url != null && !url.equals("") && images.containsKey(url)) {
			return images.get(url);
		} else {
			return null;
		}
	}

	public synchronized Bitmap getImage(String url, boolean roundCorners,
			ValvobexImageRepositoryListener target) {
		Bitmap bitmap = null;
		if (url != null && !url.equals("")) {
			if (images.containsKey(url)) {
				bitmap = images.get(url);
			} else if (pendingImages.containsKey(url)) {
				if (target != null) {
					pendingImages.get(url).add(target);
				}
			} else {
				// The first requester is not put in this list; it travels as the fetcher's user
				// data instead, so it is notified once, not twice.
				pendingImages.put(url, new ArrayList<ValvobexImageRepositoryListener>());
				ValvobexImageFetcher fetcher = new ValvobexImageFetcher(url,
						this, roundCorners);
				fetcher.setUserData(target);
				fetcher.start();
			}
		}
		return bitmap;
	}

	/**
	 * Called on the fetcher thread; the maps are plain HashMaps shared with callers, so every
	 * method that touches them holds this repository's lock.
	 */
	@Override
	public synchronized void onImageFetched(ValvobexImageFetcher valvobexImageFetcher,
			Bitmap bitmap) {
		List<ValvobexImageRepositoryListener> pendingHandlers = pendingImages.get(valvobexImageFetcher.url);
		// The pending entry is removed even when the download failed, so a later getImage for this
		// URL starts a new fetch. On failure no listener is called.
		pendingImages.remove(valvobexImageFetcher.url);
		if (bitmap != null) {
			images.put(valvobexImageFetcher.url, bitmap);
			ValvobexImageRepositoryListener receiver = (ValvobexImageRepositoryListener) valvobexImageFetcher
					.getUserData();
			if (receiver != null) {
				receiver.onImageFetched();
			}
			for (Iterator<ValvobexImageRepositoryListener> iterator = pendingHandlers.iterator(); iterator
					.hasNext();) {
				ValvobexImageRepositoryListener fetchedListener = iterator
						.next();
				fetchedListener.onImageFetched();
			}
		}
	}

}
