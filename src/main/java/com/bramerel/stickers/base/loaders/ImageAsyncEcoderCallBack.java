/*
 * Lets a caller of ImageAsyncEcoder receive the saved path together with the two flags it passed
 * in.
 */
package com.bramerel.stickers.base.loaders;

public interface ImageAsyncEcoderCallBack {

	/**
	 * Called on the main thread when a save ends: path is the written file, or null on failure.
	 */
	void onEncodeCallback(String path, boolean throwShare, boolean throwDialog);
}
