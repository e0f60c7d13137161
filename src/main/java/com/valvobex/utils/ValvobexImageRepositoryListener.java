package com.valvobex.utils;

/**
 * Told by ValvobexImageRepository, on the fetcher's thread, that an image it asked for has
 * arrived; it is then in the repository's cache.
 */
public interface ValvobexImageRepositoryListener {
	public void onImageFetched();
}
