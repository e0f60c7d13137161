package com.valvobex.utils;

import android.content.Context;
import android.net.Uri;

import com.valvobex.api.ValvobexApplicationData.ValvobexFeature;
import com.valvobex.general.ValvobexPreferences;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.List;

/**
 * Small helpers shared by the SDK.
 */
public class ValvobexUtils {

	/**
	 * How long a fetched list of friends who use the app stays valid: one hour.
	 */
	private static final long APP_USERS_VALIDITY = 60 * 60 * 1000;

	/**
	 * Converts density-independent pixels to pixels of this screen.
	 */
	public static int dpToPx(int dp, Context context) {
		// Adding 0.5 before truncating rounds to nearest: 3 dp at density 1.5 gives 4.5 + 0.5 = 5
		// px.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/**
	 * The hex MD5 digest of the text's UTF-8 bytes, as the server expects passwords.
	 */
	public static String getMd5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// & 0xff turns a negative byte into 0 to 255, so every byte gives exactly two
				// digits, e.g. -1 gives "ff".
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			// MD5 and UTF-8 are required on every Java platform, so these are not expected to
			// happen.
			throw new IllegalStateException(e);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The elements' texts joined by the separator, e.g. "1,2,3".
	 */
	public static String joinStrings(List list, String separator) {
		// An empty list gives ""; a null element is written as "null".
		StringBuilder joined = new StringBuilder();
		for (int i = 0; i < list.size(); i++) {
			if (i > 0) {
				joined.append(separator);
			}
			joined.append(list.get(i));
		}
		return joined.toString();
	}

	/**
	 * True when the friends list fetched at that time (null: never) is too old to reuse.
	 */
	public static boolean shouldInvalidateAppUsers(Date fetchTime) {
		// Strictly older than one hour: fetched 61 minutes ago gives true, exactly 60 minutes ago
		// gives false.
		return fetchTime == null || System.currentTimeMillis() - fetchTime.getTime() > APP_USERS_VALIDITY;
	}

	/**
	 * The preview image of a YouTube video link (youtube.com/watch?v=ID, youtu.be/ID or
	 * youtube.com/embed/ID), or null when the link names no video.
	 */
	public static String getYoutubeImage(String videoUrl) {
		if (videoUrl == null) {
			return null;
		}
		Uri uri = Uri.parse(videoUrl);
		String videoId = null;
		String host = uri.getHost();
		List<String> segments = uri.getPathSegments();
		if (host != null && host.endsWith("youtu.be") && segments.size() > 0) {
			videoId = segments.get(0);
		} else if (segments.size() > 1 && segments.get(0).equals("embed")) {
			videoId = segments.get(1);
		} else if (uri.isHierarchical()) {
			videoId = uri.getQueryParameter("v");
		}
		// An empty "v=" counts as no video.
		if (videoId == null || videoId.equals("")) {
			return null;
		}
		return "http://img.youtube.com/vi/" + videoId + "/0.jpg";
	}

	/**
	 * The name the server gave the enabled feature with this id, or null.
	 */
	public static String getFeatureName(String featureId) {
		for (ValvobexFeature feature : ValvobexPreferences.instance.applicationData.enabledFeatures) {
			// featureId must not be null; the first feature with the id wins.
			if (featureId.equals(feature.id)) {
				return feature.name;
			}
		}
		return null;
	}
}
