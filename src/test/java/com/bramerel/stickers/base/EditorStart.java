/*
 * Runs the editor under Robolectric on a real photo only to produce a picture to look at; it
 * asserts nothing. The photo system property must be set, or new File(null) throws before the
 * activity starts.
 */
package com.bramerel.stickers.base;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: starts the editor on the photo named by -Dphoto=PATH, as a phone
 * would, waits until the photo is shown and writes a screenshot of the window to
 * target/editor.png. The plain test command does not run it.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorStart {

	@Test
	public void start() throws Exception {
		Intent intent = new Intent().putExtra(EditorActivity.INTENT_IMAGE_URI,
				Uri.fromFile(new File(System.getProperty("photo"))));
		EditorActivity a = Robolectric.buildActivity(EditorActivity.class, intent).setup().get();
		// Polls up to 500 times at 20 ms, about 10 s, running the main looper each time so the
		// background photo load can deliver its result. If the photo never appears, the screenshot
		// is still taken.
		for (int i = 0; i < 500 && a.backImageView.getDrawable() == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		View window = a.getWindow().getDecorView();
		// The size comes from the decor view's layout after setup().
		Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(shot));
		File file = new File("target/editor.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file);
	}
}
