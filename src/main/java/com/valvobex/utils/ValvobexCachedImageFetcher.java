/*
 * Fetches an image while keeping a PNG copy in app-private storage, under a file name built from
 * the URL. run reads the cached file first and downloads through the base class only when the file
 * is missing or fails to decode. The result goes to handleResponse. A download is rounded before
 * it is saved when roundCorners is set, so cached copies are stored already rounded. getFromCache
 * reads the stored copy without ever downloading.
 */
package com.valvobex.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class ValvobexCachedImageFetcher extends ValvobexImageFetcher {

  private Context context;

  public ValvobexCachedImageFetcher(Context pContext, String pUrl, ValvobexImageFetcherListener pCallback, boolean pShouldRound) {
    super(pUrl, pCallback, pShouldRound);
    context = pContext;
  }

  /**
   * Returns null when the download fails and also when writing the file fails, so a downloaded
   * image that cannot be cached is not returned.
   */
  private Bitmap getImageFromWebAndCache(String pFileName) {
    Bitmap cached = null;
    Bitmap result = super.getImageFromWeb();
    if (result != null) {
      try {
        FileOutputStream fos = context.openFileOutput(pFileName, Context.MODE_PRIVATE);
        if (roundCorners) {
          result = ValvobexImageUtils.getRoundedCornerBitmap(result, 5);
        }
        // PNG keeps the transparent rounded corners, and the quality value 100 has no effect on
        // this lossless format.
        result.compress(Bitmap.CompressFormat.PNG, 100, fos);
        fos.close();
        cached = result;
      } catch (FileNotFoundException e) {
        ValvobexLogger.e("Error writing cached file");
      } catch (IOException e) {
        ValvobexLogger.e("Error writing cached file");
      }
    }
    return cached;
  }

  
  private String serializeFileName(String pUrl) {
    ByteArrayOutputStream serializedStrBaos = new ByteArrayOutputStream(1000);
    for (int i = 0; i < pUrl.length(); i += 1) {
      char c = pUrl.charAt(i);
      if (Character.isLetterOrDigit(c) || c == '.') {
        serializedStrBaos.write(c);
      }
    }

    return serializedStrBaos.toString();
  }
  
  /**
   * Returns null when no cached file exists.
   */
  public Bitmap getFromCache() {
    String fileName = serializeFileName(url);
    Bitmap b = null;
    try {
      FileInputStream cachedFile = context.openFileInput(fileName);
      b = BitmapFactory.decodeStream(cachedFile);
      cachedFile.close();
    } catch (FileNotFoundException e) {
      //  do nothing
    } catch (IOException e) {
      // Only closing the file failed; the decoded image is kept.
    }
    return b;
  }

  @Override
  public void run() {
    Bitmap b = null;
    String fileName = serializeFileName(url);
    // A URL with no letters, digits or dots gives an empty name, which skips both the cache and
    // the download and passes null to handleResponse.
    if (!fileName.equals("")) {
      try {
        FileInputStream cachedFile = context.openFileInput(fileName);
        b = BitmapFactory.decodeStream(cachedFile);
        cachedFile.close();
        // A file that exists but does not decode is replaced by a fresh download written under the
        // same name.
        if (b == null) {
          b = getImageFromWebAndCache(fileName); 
        }
      } catch (FileNotFoundException fnfe) {
        b = getImageFromWebAndCache(fileName); 
      } catch (IOException e) {
        // Only closing the file failed; the decoded image is kept.
      }
    } 

    handleResponse(b);
  }

}
