// Replacement for a native bitmap library (JNI): it holds a mutable copy of the bitmap that it
// is given, so the caller may recycle the original at once.
package com.jni.bitmap_operations;

import android.graphics.Bitmap;

public class JniBitmapHolder {

	private Bitmap bitmap;

	public JniBitmapHolder(Bitmap bitmap) {
		this.bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
	}

	public Bitmap getBitmapAndFree() {
		Bitmap result = bitmap;
		bitmap = null;
		return result;
	}
}
