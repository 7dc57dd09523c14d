/*
 * execute takes an asset path. The decode runs off the main thread, and onPostExecute hands the
 * result to the view's setBitmap on the main thread.
 */
package com.bramerel.stickers.base.loaders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.bramerel.stickers.base.views.StikerImageView;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * Decodes a sticker from the assets in the background and lays it on its view.
 */
public class StikerBitmapLoader extends AsyncTask<String, Void, Bitmap> {

	private final Context context;
	/**
	 * The view is held weakly so a pending load does not keep it alive; if the view has been
	 * collected, the bitmap is dropped.
	 */
	private final WeakReference<StikerImageView> imageViewReference;

	public StikerBitmapLoader(Context context, StikerImageView imageView) {
		this.context = context.getApplicationContext();
		imageViewReference = new WeakReference<StikerImageView>(imageView);
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		try (InputStream in = context.getAssets().open(params[0])) {
			return BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		StikerImageView view = imageViewReference.get();
		if (bitmap != null && view != null) {
			view.setBitmap(bitmap);
		}
	}
}
