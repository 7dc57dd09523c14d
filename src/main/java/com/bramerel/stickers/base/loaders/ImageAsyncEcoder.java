/*
 * execute is given one bitmap. doInBackground saves it with savePhoto, and onPostExecute passes
 * the path, or null, to the callback on the main thread. The two flags are never read here and
 * reach the callback unchanged. savePhoto is static, so it can also be called directly.
 */
package com.bramerel.stickers.base.loaders;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;

import com.bramerel.stickers.base.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves a bitmap as PNG in the background and hands the path, with both flags, to the callback.
 */
public class ImageAsyncEcoder extends AsyncTask<Bitmap, Void, String> {

	private final Context context;
	private final ImageAsyncEcoderCallBack callBack;
	private final boolean withShare;
	private final boolean withDialog;

	public ImageAsyncEcoder(Context context, ImageAsyncEcoderCallBack callBack,
			boolean withShare, boolean withDialog) {
		// The application context is kept so that a running save does not hold on to the calling
		// screen.
		this.context = context.getApplicationContext();
		this.callBack = callBack;
		this.withShare = withShare;
		this.withDialog = withDialog;
	}

	@Override
	protected String doInBackground(Bitmap... params) {
		// Only the first bitmap is saved; any others are ignored.
		return savePhoto(params[0], context);
	}

	@Override
	protected void onPostExecute(String path) {
		callBack.onEncodeCallback(path, withShare, withDialog);
	}

	/**
	 * Writes the bitmap to a new PNG in the shared pictures folder, under a folder named for the
	 * app. Returns the file's path, or null when it can't be written.
	 */
	public static String savePhoto(Bitmap bitmap, Context context) {
		File dir = new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES), context.getString(R.string.app_name));
		// The result of mkdirs is ignored. If the folder can't be made, opening the file below
		// throws, and the method returns null.
		dir.mkdirs();
		// Each save gets a new name made from the current time in milliseconds.
		File file = new File(dir, "sticker_" + System.currentTimeMillis() + ".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// A compress that returns false also leads to null, the same as an IOException.
			if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
				return file.getAbsolutePath();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
}
