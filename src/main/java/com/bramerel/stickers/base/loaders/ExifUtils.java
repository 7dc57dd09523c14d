/*
 * Reads a photo file's EXIF orientation and turns an in-memory bitmap to match it, so that
 * pictures taken with a turned camera show upright.
 */
package com.bramerel.stickers.base.loaders;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.IOException;

public class ExifUtils {

	/**
	 * The clockwise rotation that the file's EXIF orientation asks for, in degrees; 0 for none.
	 */
	public static int getExifOrientation(String path) throws IOException {
		// A file with no orientation tag reads as ORIENTATION_NORMAL; mirrored and transposed
		// values also fall to the default, so they get no turn.
		switch (new ExifInterface(path).getAttributeInt(
				ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			return 90;
		case ExifInterface.ORIENTATION_ROTATE_180:
			return 180;
		case ExifInterface.ORIENTATION_ROTATE_270:
			return 270;
		default:
			return 0;
		}
	}

	public static Bitmap rotateBitmap(String path, Bitmap bitmap) throws IOException {
		Matrix matrix = new Matrix();
		matrix.postRotate(getExifOrientation(path));
		// At 90 or 270 degrees the width and height swap, so a 200x300 bitmap comes back as
		// 300x200; the true flag filters pixels while turning.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix, true);
	}
}
