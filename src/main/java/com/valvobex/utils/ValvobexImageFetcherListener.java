package com.valvobex.utils;

import android.graphics.Bitmap;

/**
 * Receives the result of a ValvobexImageFetcher, on the fetcher's thread; the bitmap is null when
 * the image could not be fetched.
 */
public interface ValvobexImageFetcherListener {
	public void onImageFetched(ValvobexImageFetcher imageFetcher, Bitmap bitmap);
}
