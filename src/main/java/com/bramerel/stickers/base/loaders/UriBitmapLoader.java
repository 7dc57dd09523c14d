/*
 * Loads an image from a Uri on a background thread, shrinks it toward a size read from resources,
 * and shows it in a BaseImageView. Each constructor overwrites the static preferredImageSize, and
 * the static decodeBitmap reads that value, so static callers get the size stored by the last
 * loader built, or no downsampling if none was built yet. doInBackground calls load. load turns
 * content Uris into file paths through the MediaStore DATA column. decodeBitmap reads the bounds,
 * picks a power-of-two sample size, decodes the image and applies EXIF rotation. onPostExecute
 * rotates landscape results a quarter turn and installs them in the view, centered and with state
 * NONE.
 */
package com.bramerel.stickers.base.loaders;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.jni.bitmap_operations.JniBitmapHolder;
import com.bramerel.stickers.base.R;
import com.bramerel.stickers.base.views.BaseImageView;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class UriBitmapLoader extends AsyncTask<Uri, Void, Bitmap> {

	/**
	 * Static and shared by every loader. A null value makes getSampleSize return 1, so the image
	 * is decoded at full size.
	 */
	public static PointF preferredImageSize;
	/**
	 * Weak references let the view and context be collected while decoding runs. A collected view
	 * skips display, and a collected context makes load return null.
	 */
	private final WeakReference<BaseImageView> imageViewReference;
	private final WeakReference<Context> context;

	public UriBitmapLoader(Context context, BaseImageView imageView) {
		this.context = new WeakReference<Context>(context);
		imageViewReference = new WeakReference<BaseImageView>(imageView);
		int bckPrefered = context.getResources().getInteger(R.integer.bck_preffered);
		// The same resource value goes into both x and y, so the preferred size is square.
		preferredImageSize = new PointF(bckPrefered, bckPrefered);
	}

	// decode image in background .
	@Override
	protected Bitmap doInBackground(Uri... params) {
		// Only the first Uri passed to execute is decoded.
		return load(context.get(), params[0]);
	}

	// show bitmap on ui thread
	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (bitmap != null) {
			try {

				BaseImageView mCustomImageView = imageViewReference.get();
				if (mCustomImageView != null) {
					// landscape images are rotated to portrait
					if(bitmap.getWidth()>bitmap.getHeight()){
						Matrix matrix = new Matrix();
						matrix.postRotate(90);
						// The rotated copy swaps width and height, so 1600x1200 becomes 1200x1600.
						// Passing true filters the pixels while it is resampled.
						Bitmap newBitmap = Bitmap.createBitmap(bitmap,
								0,
								0,
								bitmap.getWidth(),bitmap.getHeight(),
								matrix, true);
						mCustomImageView.setBitmap(newBitmap);
						// centeringImage reads the drawable's size, so it must follow setBitmap.
						mCustomImageView.centeringImage();
						mCustomImageView.setState(BaseImageView.BASE_STATE.NONE);
					}else{
						mCustomImageView.setBitmap(bitmap);
						mCustomImageView.centeringImage();
						mCustomImageView.setState(BaseImageView.BASE_STATE.NONE);
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static Bitmap load(Context c, Uri imageUri) {
		if (imageUri != null) {
			if (c != null) {
				Uri bitmapUri = null;
				// Content Uris go through the resolver. Every other scheme falls to the else
				// branch and is decoded from the Uri's path.
				if (TextUtils.equals(imageUri.getScheme(), ContentResolver.SCHEME_CONTENT)) {
					ContentResolver cr = c.getContentResolver();
					String resultType = cr.getType(imageUri);
					// A missing MIME type, or one that does not start with "image", leaves
					// bitmapUri null, so load returns null.
					if (resultType != null && resultType.startsWith("image")) {
						String[] projection = {MediaStore.Images.Media.DATA};
						Cursor cursor = cr.query(imageUri,
								projection, null, null, null);
						if (cursor != null) {
							try {
								if (cursor.moveToFirst()) {
									int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
									String filePath = cursor.getString(columnIndex);
									Uri fileUri = Uri.parse(filePath);
									String fileScheme = fileUri.getScheme();
									// The DATA value is parsed only to check its scheme. A bare
									// path (no scheme) or a file: value is accepted, and the raw
									// string is decoded. Any other scheme returns null.
									if (fileScheme == null || TextUtils.equals(fileScheme, ContentResolver.SCHEME_FILE)) {
										return decodeBitmap(filePath);
									}
								}
							} finally {
								// Runs on every exit, including the early return from
								// decodeBitmap.
								cursor.close();
							}
						}
					}
				} else {
					bitmapUri = imageUri;
				}
				if (bitmapUri != null) {
					String uriPath = bitmapUri.getPath();
					return decodeBitmap(uriPath);
				}
			}
		}
		return null;
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static Bitmap decodeBitmap(final String uriPath) {
		if (uriPath == null) {
			return null;
		}
		BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
		Bitmap sampledSrcBitmap = null;
		decodeOptions.inJustDecodeBounds = true;
		decodeOptions.inSampleSize = 1;
		BitmapFactory.decodeFile(uriPath, decodeOptions);
		int sourceWidth = decodeOptions.outWidth;
		int sourceHeight = decodeOptions.outHeight;
		if (sourceWidth > 0 && sourceHeight > 0) {
			decodeOptions.inJustDecodeBounds = false;
			final PointF currentSize = new PointF(sourceWidth, sourceHeight);
			// True picks the sample size that first brings the side below the preferred size,
			// rather than the last one that stays above it.
			final boolean captureSmallestDimension = true;
			int sampleSize = getSampleSize(preferredImageSize, currentSize, captureSmallestDimension);
			decodeOptions.inSampleSize = sampleSize;
			// A mutable result lets BaseDrawable wrap the bitmap in its own Canvas.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				decodeOptions.inMutable = true;
			sampledSrcBitmap = BitmapFactory.decodeFile(uriPath, decodeOptions);
			if (sampledSrcBitmap == null) {
				return null;
			} else {
				if (!sampledSrcBitmap.isMutable()) {
					// If the decoder still returns an immutable bitmap, its pixels are passed
					// through JniBitmapHolder and the original is recycled. The bitmap returned by
					// getBitmapAndFree replaces it.
					JniBitmapHolder bitmapHolder = new JniBitmapHolder(sampledSrcBitmap);
					sampledSrcBitmap.recycle();
					sampledSrcBitmap = bitmapHolder.getBitmapAndFree();
				}
			}
			try {
				// An orientation of 0 skips rotation. An IOException from reading EXIF leaves the
				// bitmap as decoded.
				int orientation = ExifUtils.getExifOrientation(uriPath);
				if (orientation != 0 && sampledSrcBitmap != null) {
					sampledSrcBitmap = ExifUtils.rotateBitmap(uriPath, sampledSrcBitmap);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sampledSrcBitmap;
	}

	/**
	 * Returns 1 or a power of two, measured on the longer side where the preferred size allows.
	 * Example: preferred 1024x1024 and image 3000x2000 uses the width. 3000/2=1500 is still at
	 * least 1024, and 3000/4=750 is below it, so the result is 4, or 2 when
	 * captureSmallestDimension is false. An exact match returns that size in both modes.
	 */
	public static int getSampleSize(PointF preferedSize, PointF currentSize, boolean captureSmallestDimension) {
		if (preferedSize == null)
			return 1;
		if (preferedSize.x <= 0 && preferedSize.y <= 0)
			return 1;
		if (currentSize.x > preferedSize.x || currentSize.y > preferedSize.y) {
			float askingDimen;
			float cDimen;
			if (preferedSize.x > 0 && currentSize.x >= currentSize.y) {
				askingDimen = preferedSize.x;
				cDimen = currentSize.x;
			} else if (preferedSize.y > 0) {
				askingDimen = preferedSize.y;
				cDimen = currentSize.y;
			} else
				return 1;

			int sampleSize = 2;
			// At most 20 halvings are tried. If none reaches the preferred size, the result is
			// 2^21.
			for (int i = 0; i < 20; i++) {
				float nDimen = cDimen / sampleSize;
				if (nDimen < askingDimen) {
					if (captureSmallestDimension) {
						return sampleSize;
					} else {
						return sampleSize / 2;
					}
				} else if (nDimen == askingDimen)
					return sampleSize;

				sampleSize *= 2;
			}

			return sampleSize;
		}

		// An image within the preferred size in both dimensions is not downsampled.
		return 1;
	}
	
}
