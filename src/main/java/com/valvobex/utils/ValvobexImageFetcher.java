/*
 * Downloads one image on its own thread. run() calls getImageFromWeb() up to five times, 300 ms
 * apart, until a bitmap decodes, and optionally rounds its corners. It then hands the listener the
 * result, or null after every try failed, from this background thread. userData carries any caller
 * object back alongside the result.
 */
package com.valvobex.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

public class ValvobexImageFetcher extends Thread {

	private static final int NUM_RETRIES = 5;
	private static final long RETRY_INTERVAL = 300;

	protected ValvobexImageFetcherListener imageFetcherHandler = null;
	protected ImageView imageView = null;
	protected String url;
	protected boolean roundCorners;
	private Object userData = null;

	private boolean cancelled = false;

	public ValvobexImageFetcher(String url,
			ValvobexImageFetcherListener imageFetchedListener,
			boolean roundCorners) {
		this.imageFetcherHandler = imageFetchedListener;
		this.url = url;
		this.roundCorners = roundCorners;
	}

	protected Bitmap getImageFromWeb() {
		BufferedInputStream is = null;
		try {
			// A null or empty url yields null without opening a connection, so run() still spends
			// all five tries on it.
			if (url != null && !url.equals("")) {
				URL aURL = new URL(url);
				URLConnection conn = aURL.openConnection();
				conn.setUseCaches(false);
				is = new BufferedInputStream(conn.getInputStream(), 8 * 1024);
				// decodeStream returns null when the bytes are not an image, and run() treats that
				// like a failed download.
				Bitmap bm = BitmapFactory.decodeStream(is);
				is.close();
				return bm;
			} else {
				return null;
			}
		} catch (IOException e) {
			ValvobexLogger.e("Cannot get url content for image", e);
		} catch (Throwable th) {
			ValvobexLogger.e("Cannot get url content for image", th);
		}
		return null;
	}

	public Object getUserData() {
		return userData;
	}

	protected void handleResponse(Bitmap bitmap) {
		imageFetcherHandler.onImageFetched(this, bitmap);
	}

	@Override
	public void run() {
		int i = 0;
		Bitmap bitmap = null;
		while (bitmap == null && i < NUM_RETRIES) {
			i++;
			bitmap = getImageFromWeb();
			if (bitmap != null && roundCorners) {
				// The 5 is a percentage of the width, so a 200-pixel-wide image gets 10-pixel
				// corner radii.
				bitmap = ValvobexImageUtils.getRoundedCornerBitmap(bitmap, 5);
			}
			if (bitmap == null) {
				ValvobexLogger.e("Retrying image: " + this.url);
				try {
					sleep(RETRY_INTERVAL);
				} catch (InterruptedException e) {
					ValvobexLogger.e("Image retry sleep exception");
				}
			}
		}
		// This runs on the fetcher thread, so the listener is not called on the UI thread.
		handleResponse(bitmap);
	}

	public void setUserData(Object message) {
		this.userData = message;
	}
}
