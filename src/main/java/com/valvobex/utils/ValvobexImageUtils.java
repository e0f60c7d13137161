/*
 * Static bitmap helpers. They convert a Drawable to a Bitmap, read the app icon, and mask rounded
 * corners. They also shrink and rotate a picked gallery image into JPEG bytes and write a bitmap
 * as JPEG to external storage. The methods are independent of one another; ValvobexImageFetcher
 * uses the rounded-corner mask.
 */
package com.valvobex.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ValvobexImageUtils {

	public static Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap bitmap = null;

		// A BitmapDrawable's own bitmap is returned as is, not copied. Other drawables are
		// rendered onto a new ARGB_8888 bitmap at their intrinsic size.
		if (drawable instanceof BitmapDrawable) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
			bitmap = bitmapDrawable.getBitmap();
		} else {
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		}
		return bitmap;
	}

	public static Drawable getAppIcon(Context context) {
		Drawable appIcon = null;
		PackageManager packageManager = context.getPackageManager();
		String packageName = context.getPackageName();
		try {
			appIcon = packageManager.getApplicationIcon(packageName);
		} catch (PackageManager.NameNotFoundException e) {
			// When the package is not found, the method returns null.
			ValvobexLogger.e("Cannot find package: " + packageName);
		}
		return appIcon;
	}

	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
		Bitmap output;
		try {
			output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
					Bitmap.Config.ARGB_8888);
		} catch (Throwable e) {
			// If the output bitmap cannot be allocated, for example on OutOfMemoryError, the
			// original square-cornered bitmap is returned.
			return bitmap;
		}
		Canvas canvas = new Canvas(output);

		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		// The radius is a percentage of the width, not a pixel count: a width of 300 and pixels of
		// 5 give 15.
		final float roundPx = (float) (bitmap.getWidth() * pixels / 100.0);

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		// SRC_IN keeps the source bitmap only where the grey rounded rectangle was drawn, so the
		// corners outside it stay transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}

	/**
	 * Loads a picked image, downsamples so its width is close to maxSize, applies EXIF 90 or 180
	 * rotation, and returns JPEG bytes at quality 60, or null on a missing or undecodable file or
	 * IOException.
	 */
	public static byte[] processFile(Uri uri, int maxSize, Activity activity) {
		if (uri == null) {
			return null;
		}
		ValvobexLogger.d("Started");
		Cursor cursor = null;
		try {
			String[] proj = { MediaStore.Images.Media.DATA };
			cursor = activity.getContentResolver().query(uri, proj, null, null, null);
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			String fn = null;
			int rotationDegrees = 0;
			// The last row of the query supplies the file path used for both EXIF reading and
			// decoding.
			if (cursor.moveToLast()) {
				fn = cursor.getString(column_index);
				ExifInterface exif = new ExifInterface(fn);
				String orientation = exif
						.getAttribute(ExifInterface.TAG_ORIENTATION);
				if (orientation != null) {
					// EXIF orientation is read as text, so the integer constants are turned into
					// strings to compare. Any other orientation, including mirrored ones and 270,
					// leaves the rotation at 0.
					if (orientation.equals(ExifInterface.ORIENTATION_ROTATE_90 + "")) {
						rotationDegrees = 90;
					} else if (orientation.equals(ExifInterface.ORIENTATION_ROTATE_180 + "")) {
						rotationDegrees = 180;
					}
				}
				ValvobexLogger.d("Orientation: " + orientation);
			}
			if (fn == null) {
				return null;
			}
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			// This first pass reads only the dimensions and does not allocate pixels.
			bounds.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(fn, bounds);
			int h = bounds.outHeight;
			int w = bounds.outWidth;
			// A file that is no image gives no width.
			if (w <= 0) {
				return null;
			}
			int inSampleSize = 1;
			int finalW = w;
			int finalH = h;
			// Clamping maxSize to the real width keeps scale at or below 1, so small images are
			// never enlarged.
			if (maxSize > finalW) {
				maxSize = finalW;
			}
			// Halving finds a power-of-two sample size while keeping finalW at least maxSize. For
			// example, w 4000 and maxSize 1000 stop at finalW 2000 and inSampleSize 2, and then
			// scale 0.5 brings the width to 1000.
			while (finalW / 2 > maxSize) {
				finalW /= 2;
				finalH /= 2;
				inSampleSize *= 2;
			}
			float scale = ((float) maxSize / finalW);
			bounds.inJustDecodeBounds = false;
			bounds.inDither = false; // Disable Dithering mode
			bounds.inSampleSize = inSampleSize; // Set the scaling
			bounds.inScaled = false; // Disable pre-scaling
			bounds.inPreferredConfig = Bitmap.Config.ARGB_8888;
			Bitmap intermediate = BitmapFactory.decodeFile(fn, bounds);
			if (intermediate == null) {
				return null;
			}
			Matrix matrix = new Matrix();
			matrix.postScale(scale, scale);
			// Scaling is applied before rotation, and createBitmap with filter true smooths the
			// result. A 90-degree turn swaps the output's width and height.
			matrix.postRotate(rotationDegrees);
			Bitmap b = Bitmap.createBitmap(intermediate, 0, 0, intermediate.getWidth(), intermediate.getHeight(), matrix, true);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			b.compress(Bitmap.CompressFormat.JPEG, 60, baos);
			ValvobexLogger.d("BAOS: " + baos.size());
			return baos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Writes into the root of external storage, replacing any file with that name. An IOException
	 * is printed and otherwise ignored.
	 */
	public static void saveBitmapToFile(Bitmap image, String name) {
		String root = Environment.getExternalStorageDirectory().toString();
		File myDir = new File(root);
		File file = new File(myDir, name);
		FileOutputStream out;
		try {
			out = new FileOutputStream(file);
			image.compress(Bitmap.CompressFormat.JPEG, 85, out);
			out.flush();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
