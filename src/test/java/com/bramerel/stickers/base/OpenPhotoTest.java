/*
 * Each test starts a new editor on a photo built for it, then reads back the loaded bitmap or the
 * strip's views. The photos' two coloured halves show, by where they end up, which way a picture
 * was turned.
 */
package com.bramerel.stickers.base;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.bramerel.stickers.base.loaders.UriBitmapLoader;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Opening a photo, and the sticker strip. */
public class OpenPhotoTest extends EditorTestBase {

	@Test
	public void opensPhotoWithTheStripAndFinishesWithoutUri() throws Exception {
		EditorActivity a = startOnGrey();
		assertEquals(Color.GRAY, photoBitmap(a).getPixel(5, 5));
		for (ImageView slot : a.stikersImg)
			assertNotNull(slot.getDrawable());
		assertEquals(View.VISIBLE, a.bottomSrollablePamel.getVisibility());
		assertFalse(a.isFinishing());

		assertTrue(start(null).isFinishing());
	}

	@Test
	public void samplesALargePhotoAndCentresItAtScreenWidth() throws Exception {
		// bck_preffered is 1024: a 2400 px side halved twice is 600, the first below it
		EditorActivity a = start(Uri.fromFile(photo(2200, 2400, Bitmap.CompressFormat.PNG, Color.RED, Color.RED)));
		assertEquals(550, photoBitmap(a).getWidth());
		assertEquals(600, photoBitmap(a).getHeight());
		// Fitted to the 320 px width, the 550x600 bitmap is 600 * 320 / 550 ≈ 349.1 px tall,
		// leaving about 60.5 px above and below.
		RectF shown = a.backImageView.getDrawableBoundsInCanvas();
		assertEquals(0, shown.left, 0.01);
		assertEquals(320, shown.right, 0.01);
		assertEquals(470 - shown.bottom, shown.top, 0.01);
	}

	@Test
	public void turnsLandscapeAndExifRotatedPhotosUpright() throws Exception {
		// a landscape photo turns a quarter clockwise: its red left half comes on top
		Bitmap b = photoBitmap(start(Uri.fromFile(photo(300, 200, Bitmap.CompressFormat.PNG, Color.RED, Color.BLUE))));
		assertEquals(200, b.getWidth());
		// After a quarter turn the 300x200 photo is 200x300; (100, 20) lies in the top half, which
		// was the left half before.
		assertEquals(Color.RED, b.getPixel(100, 20));
		assertEquals(Color.BLUE, b.getPixel(100, 280));

		// EXIF says the camera was upside down: the red left half ends on the right
		File f = photo(200, 300, Bitmap.CompressFormat.JPEG, Color.RED, Color.BLUE);
		ExifInterface exif = new ExifInterface(f.getPath());
		// ROTATE_180 makes getExifOrientation return 180, so the upright bitmap has its halves
		// swapped.
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_180));
		exif.saveAttributes();
		b = photoBitmap(start(Uri.fromFile(f)));
		// JPEG shifts colours slightly, so the check is near() instead of equality.
		assertTrue(near(b.getPixel(20, 150), Color.BLUE));
		assertTrue(near(b.getPixel(180, 150), Color.RED));
		assertTrue(b.isMutable());
	}

	/**
	 * A stand-alone content provider: every query returns one row whose DATA column holds path,
	 * and that is how the editor finds the file behind a content URI.
	 */
	public static class Gallery extends ContentProvider {
		/**
		 * Static so that the provider instance Robolectric creates sees the value the test set.
		 */
		static String path;

		public boolean onCreate() {
			return true;
		}

		public String getType(Uri uri) {
			return "image/png";
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { path });
			return cursor;
		}

		/**
		 * Writes are not supported; insert, delete and update do nothing.
		 */
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void opensAContentUriThroughItsDataColumn() throws Exception {
		Gallery.path = photo(200, 300, Bitmap.CompressFormat.PNG, Color.GREEN, Color.GREEN).getPath();
		Robolectric.setupContentProvider(Gallery.class, "gallery");
		assertEquals(Color.GREEN, photoBitmap(start(Uri.parse("content://gallery/1"))).getPixel(10, 10));
	}

	@Test
	public void showsNothingForAFileThatIsNoImage() throws Exception {
		File f = tmp.newFile();
		try (FileOutputStream out = new FileOutputStream(f)) {
			// These bytes are not image data, so no photo is decoded, yet the editor stays open.
			out.write("not a photo".getBytes());
		}
		EditorActivity a = start(Uri.fromFile(f));
		assertNull(a.backImageView.getDrawable());
		assertFalse(a.isFinishing());
	}

	@Test
	public void recreationOpensTheSavedUri() throws Exception {
		startOnGrey();
		// captureImageUri is static; recreate() rebuilds the activity, which then opens this blue
		// photo instead of the grey one.
		EditorActivity.captureImageUri = Uri.fromFile(photo(200, 300, Bitmap.CompressFormat.PNG, Color.BLUE, Color.BLUE));
		controller.recreate();
		idle();
		assertEquals(Color.BLUE, photoBitmap(controller.get()).getPixel(10, 10));
	}

	@Test
	public void arrowsPageOneStickerAtATimeAndStopAtBothEnds() throws Exception {
		EditorActivity a = startOnGrey();
		View left = a.bottomSrollablePamel.findViewById(R.id.leftArr);
		View right = a.bottomSrollablePamel.findViewById(R.id.rightArr);
		// Left at the start changes nothing. After five right clicks in all, the strip stops at
		// stickers 3 to 6, two steps from the start.
		left.performClick();
		assertEquals("01.png", a.stikersImg.get(0).getTag());
		right.performClick();
		assertEquals("02.png", a.stikersImg.get(0).getTag());
		for (int i = 0; i < 4; i++)
			right.performClick();
		assertEquals("03.png", a.stikersImg.get(0).getTag());
		assertEquals("06.png", a.stikersImg.get(3).getTag());
	}

	@Test
	public void lockIconsFollowTheLockValues() throws Exception {
		EditorActivity a = startOnGrey();
		// stickers 1 to 4: free, rate (locked), buy, poll (no poll available)
		int[] shown = { View.INVISIBLE, View.VISIBLE, View.VISIBLE, View.INVISIBLE };
		for (int i = 0; i < 4; i++)
			assertEquals(shown[i], a.locksImg.get(i).getVisibility());
		// getCreatedFromResId shows which lock image each slot was given.
		assertEquals(R.drawable.ico_lock_rate, shadowOf(a.locksImg.get(1).getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.ico_lock_buy, shadowOf(a.locksImg.get(2).getDrawable()).getCreatedFromResId());
		// stickers 3 to 6: buy, poll, video (no video available), rate
		a.bottomSrollablePamel.findViewById(R.id.rightArr).performClick();
		a.bottomSrollablePamel.findViewById(R.id.rightArr).performClick();
		shown = new int[] { View.VISIBLE, View.INVISIBLE, View.INVISIBLE, View.VISIBLE };
		for (int i = 0; i < 4; i++)
			assertEquals(shown[i], a.locksImg.get(i).getVisibility());
	}

	@Test
	public void sampleSizeFollowsItsRules() {
		PointF want = new PointF(1024, 1024);
		// A null or zero preferred size means no sampling, and a photo already smaller than the
		// preferred size needs none.
		assertEquals(1, UriBitmapLoader.getSampleSize(null, new PointF(4000, 3000), true));
		assertEquals(1, UriBitmapLoader.getSampleSize(new PointF(0, 0), new PointF(4000, 3000), true));
		assertEquals(1, UriBitmapLoader.getSampleSize(want, new PointF(800, 600), true));
		// measured on the longer side: 4000 / 4 = 1000 is the first below 1024
		assertEquals(4, UriBitmapLoader.getSampleSize(want, new PointF(4000, 3000), true));
		// false stops one step sooner: 4000 / 2 = 2000 is the last size not below 1024.
		assertEquals(2, UriBitmapLoader.getSampleSize(want, new PointF(4000, 3000), false));
		// an exact match is taken in both modes
		assertEquals(2, UriBitmapLoader.getSampleSize(want, new PointF(2048, 1000), true));
		assertEquals(2, UriBitmapLoader.getSampleSize(want, new PointF(2048, 1000), false));
		// no preferred width: the height is measured, 1500 / 2 = 750
		assertEquals(2, UriBitmapLoader.getSampleSize(new PointF(0, 1024), new PointF(5000, 1500), true));
	}
}
