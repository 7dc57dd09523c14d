/*
 * Checks what Save, Share and Back write, where the sticker lands in the written picture, and when
 * the interstitial shows. Saved files are found from the toast's text or from the share intent's
 * stream URI.
 */
package com.bramerel.stickers.base;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Save, share and back, and the interstitials that follow them. */
public class SaveShareTest extends EditorTestBase {

	/**
	 * The colour the tests expect wherever the sticker's triangle lies.
	 */
	static final int RED_01 = 0xFFE53935;

	static boolean showsInterstitial() {
		AlertDialog ad = ShadowAlertDialog.getLatestAlertDialog();
		// The interstitial is taken to be the latest alert dialog, if it is showing and its
		// message matches.
		return ad != null && ad.isShowing() && "Interstitial ad".equals(shadowOf(ad).getMessage());
	}

	@Test
	public void saveWritesThePhotoWithTheStickerWhereItWasAndEveryThirdSaveShowsAnAd() throws Exception {
		EditorActivity a = placed();
		// Starts inside the sticker, which spans 100 to 220 across and 175 to 295 down, and drags
		// it 40 right and 60 down, to (140, 235).
		swipe(a, 150, 200, 190, 260);
		actionButton(a, SAVE).performClick();
		idle();
		String saved = a.getString(R.string.toast_saved);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(saved));
		// The toast shows the saved message followed by the path, so the path is whatever remains
		// after that prefix.
		Bitmap png = BitmapFactory.decodeFile(ShadowToast.getTextOfLatestToast().substring(saved.length()));
		// the sticker moved 40 right and 60 down from (100, 175)
		assertEquals(RED_01, png.getPixel(150, 295));
		assertEquals(Color.GRAY, png.getPixel(250, 295));
		assertEquals(Color.GRAY, png.getPixel(110, 235));
		assertFalse(showsInterstitial());

		actionButton(a, SAVE).performClick();
		idle();
		assertFalse(showsInterstitial());
		// The ad comes only with the third save, counted across saves in the same editor.
		actionButton(a, SAVE).performClick();
		idle();
		assertTrue(showsInterstitial());
	}

	@Test
	public void saveThatCannotBeWrittenSaysSo() throws Exception {
		EditorActivity a = placed();
		// a plain file where the app's pictures folder should be
		File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		pictures.mkdirs();
		assertTrue(new File(pictures, a.getString(R.string.app_name)).createNewFile());
		// The plain file blocks the folder, so the PNG can't be opened, savePhoto returns null,
		// and the error toast shows.
		actionButton(a, SAVE).performClick();
		idle();
		assertEquals(a.getString(R.string.toast_error), ShadowToast.getTextOfLatestToast());
		// nothing was written, so share encodes again and sends nothing
		actionButton(a, SHARE).performClick();
		idle();
		// Two toasts, one from each failed encode, and no share was started.
		assertEquals(2, shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().size());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void shareSendsThePngReusesItUntilAddAndReturningShowsAnAd() throws Exception {
		EditorActivity a = placed();
		// Share first encodes the picture, then starts a chooser for a result that wraps an
		// ACTION_SEND.
		actionButton(a, SHARE).performClick();
		idle();
		Intent chooser = shadowOf(a).getNextStartedActivityForResult().intent;
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/png", send.getType());
		Uri png = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// (110, 235) lies 10 in and 60 down inside the sticker, still at (100, 175), so it is in
		// the triangle.
		assertEquals(RED_01, BitmapFactory.decodeFile(png.getPath()).getPixel(110, 235));
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().size());

		actionButton(a, SHARE).performClick();
		idle();
		// The second share sends the same file and shows no new toast, so nothing was encoded
		// again; after Add, the next share encodes once more.
		assertEquals(png, ((Intent) shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT))
				.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().size());
		actionButton(a, ADD).performClick();
		actionButton(a, SHARE).performClick();
		idle();
		assertEquals(2, shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().size());

		assertFalse(showsInterstitial());
		// Coming back from the chooser with a result is what brings the interstitial.
		shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, null);
		idle();
		assertTrue(showsInterstitial());
	}

	@Test
	public void backSavesTheStickerIntoThePhotoAndFinishes() throws Exception {
		EditorActivity a = placed();
		a.onBackPressed();
		assertTrue(a.isFinishing());
		// The merged picture is read back from the file captureImageUri points to.
		Bitmap png = BitmapFactory.decodeFile(EditorActivity.captureImageUri.getPath());
		assertEquals(RED_01, png.getPixel(110, 235));
		// (210, 235) lies 110 in and 60 down inside the sticker, outside the triangle, so the
		// photo's grey shows there.
		assertEquals(Color.GRAY, png.getPixel(210, 235));
	}
}
