/*
 * Shared setup for the editor tests. Each test writes its photos to a temporary folder, starts
 * EditorActivity on their URI, and drives it with clicks and with synthetic touches sent to the
 * root layout. AsyncTask work runs inline, and the main looper is drained after each step, so a
 * result can be checked as soon as the call that caused it returns.
 */
package com.bramerel.stickers.base;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts the editor as a phone would, on photos made for each test. The screen is 320x470 px.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class EditorTestBase {

	// children of the top panel and of the action bar, in the order EditorActivity adds them
	static final int FLIP = 0, BASKET = 1, HEAL = 2, ERASE = 3, MOVE = 4;
	static final int ADD = 0, SAVE = 1, SHARE = 2;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The editor most recently started; OpenPhotoTest calls recreate() on it.
	 */
	ActivityController<EditorActivity> controller;

	@Before
	public void runBackgroundWorkAtOnce() {
		// doInBackground runs at once on the thread that calls execute, but onPostExecute is still
		// posted to the main looper, so results show only after idle().
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** A photo whose left half is one colour and right half another. */
	File photo(int w, int h, Bitmap.CompressFormat format, int left, int right) throws Exception {
		// With w = 300, for example, columns 0 to 149 get left and columns 150 to 299 get right;
		// with an odd w the middle column goes right, because w / 2 rounds down.
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(right);
		Paint paint = new Paint();
		paint.setColor(left);
		new Canvas(b).drawRect(0, 0, w / 2, h, paint);
		File f = tmp.newFile();
		try (FileOutputStream out = new FileOutputStream(f)) {
			// Quality 95 only affects JPEG, which shifts colours slightly; tests on JPEG photos
			// compare with near().
			b.compress(format, 95, out);
		}
		return f;
	}

	EditorActivity start(Uri uri) {
		Intent intent = new Intent();
		// A null uri starts the editor with no image extra, and the editor finishes on its own, as
		// OpenPhotoTest checks.
		if (uri != null)
			intent.putExtra(EditorActivity.INTENT_IMAGE_URI, uri);
		// setup() takes the activity through to resumed and visible; idle() then lets posted work,
		// such as the photo load's result, reach the views.
		controller = Robolectric.buildActivity(EditorActivity.class, intent).setup();
		idle();
		return controller.get();
	}

	/** The editor on a grey photo of the screen's size, so the photo is shown at scale 1. */
	EditorActivity startOnGrey() throws Exception {
		return start(Uri.fromFile(photo(320, 470, Bitmap.CompressFormat.PNG, Color.GRAY, Color.GRAY)));
	}

	/** Sticker 01, a red triangle over the lower left of its 120 px square, laid at (100, 175). */
	EditorActivity placed() throws Exception {
		EditorActivity a = startOnGrey();
		// Clicking the first strip slot lays its sticker; idle() lets the sticker's asset load
		// reach the view.
		a.stikersImg.get(0).performClick();
		idle();
		return a;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Bitmap photoBitmap(EditorActivity a) {
		return a.backImageView.getDrawable().getBitmap();
	}

	/** What the sticker alone would write into a screen-sized picture. */
	static Bitmap stickerPixels(EditorActivity a) {
		// A new ARGB bitmap starts fully transparent, so any pixel the sticker doesn't cover stays
		// at alpha 0.
		Bitmap b = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
		a.stikerImageView.mergeDraw(new Canvas(b));
		return b;
	}

	static View topButton(EditorActivity a, int i) {
		return ((ViewGroup) a.topPanel).getChildAt(i);
	}

	static View actionButton(EditorActivity a, int i) {
		return ((ViewGroup) a.bottomActionPanel).getChildAt(i);
	}

	/** A touch event with one pointer for each x, y pair. */
	static MotionEvent event(int action, float... xy) {
		// Two numbers per pointer; an odd number left over at the end is dropped.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			p[i] = new MotionEvent.PointerProperties();
			// Pointer ids equal their indices, 0 to n - 1.
			p[i].id = i;
			c[i] = new MotionEvent.PointerCoords();
			c[i].x = xy[2 * i];
			c[i].y = xy[2 * i + 1];
		}
		return MotionEvent.obtain(0, 0, action, n, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** A one-finger stroke or drag from (x0, y0) to (x1, y1), given to the whole screen. */
	static void swipe(EditorActivity a, float x0, float y0, float x1, float y1) {
		// Sent to the root layout instead of the sticker view, so the layout's own dispatch picks
		// the receiver, as it would for a real finger.
		a.mainLayout.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, x0, y0));
		a.mainLayout.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, x1, y1));
		a.mainLayout.dispatchTouchEvent(event(MotionEvent.ACTION_UP, x1, y1));
	}

	/** Two fingers start at (x, y) and (x + 20, y) and end at (x - d, y) and (x + 20 + d, y). */
	static void pinch(EditorActivity a, float x, float y, float d) {
		a.mainLayout.dispatchTouchEvent(event(MotionEvent.ACTION_DOWN, x, y));
		// The pointer index shifted into the action marks pointer 1 as the one going down. For
		// example, pinch(a, 150, 200, 40) spreads the fingers from 20 to 100 px apart, a scale of
		// 5 around (160, 200).
		a.mainLayout.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_DOWN
				| (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, x + 20, y));
		a.mainLayout.dispatchTouchEvent(event(MotionEvent.ACTION_MOVE, x - d, y, x + 20 + d, y));
		a.mainLayout.dispatchTouchEvent(event(MotionEvent.ACTION_POINTER_UP
				| (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x - d, y, x + 20 + d, y));
		a.mainLayout.dispatchTouchEvent(event(MotionEvent.ACTION_UP, x - d, y));
	}

	/**
	 * Answers the next Yes/No dialog as a person would: from another thread, once it shows, a tap
	 * on its button is posted to the main thread, which is waiting in the dialog.
	 */
	static void answerNextDialog(boolean yes) {
		// Kept so the helper thread waits for a dialog newer than any dialog shown before.
		Dialog before = ShadowDialog.getLatestDialog();
		// A separate thread is needed because the click makes the main thread wait inside
		// getYesNoWithExecutionStop. The Handler post puts the button press into the very queue
		// that loop reads.
		new Thread(() -> {
			Dialog d = before;
			// Gives up after 1000 checks at 5 ms, about 5 s.
			for (int i = 0; i < 1000 && (d == before || !d.isShowing()); i++) {
				try {
					Thread.sleep(5);
				} catch (InterruptedException e) {
					return;
				}
				d = ShadowDialog.getLatestDialog();
			}
			AlertDialog dialog = (AlertDialog) d;
			new Handler(Looper.getMainLooper()).post(() -> dialog.getButton(
					yes ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE).performClick());
		}).start();
	}

	/**
	 * Each colour channel may differ by at most 11 either way, to allow for JPEG loss; alpha must
	 * match exactly.
	 */
	static boolean near(int color, int expected) {
		return Math.abs(Color.red(color) - Color.red(expected)) < 12
				&& Math.abs(Color.green(color) - Color.green(expected)) < 12
				&& Math.abs(Color.blue(color) - Color.blue(expected)) < 12
				&& Color.alpha(color) == Color.alpha(expected);
	}
}
