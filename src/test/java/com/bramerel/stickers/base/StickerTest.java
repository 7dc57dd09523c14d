/*
 * Robolectric tests that drive EditorActivity through EditorTestBase helpers. Each test starts
 * from placed(), then simulates swipes, pinches and clicks on top or action buttons. It checks
 * sticker and photo bounds on the canvas, pixel colours of the sticker and photo bitmaps, panel
 * visibility, and the drawable level that marks the active tool. After a dialog click, idle() runs
 * the posted work before any assertion.
 */
package com.bramerel.stickers.base;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Laying, moving, flipping, erasing, healing, deleting, replacing and merging. */
public class StickerTest extends EditorTestBase {

	/**
	 * Fully opaque ARGB colours, compared exactly with getPixel. The number in each name matches
	 * the sticker tapped later: stikersImg.get(3) gives YELLOW_04 and get(2) gives BLUE_03.
	 */
	static final int RED_01 = 0xFFE53935, BLUE_03 = 0xFF1E88E5, YELLOW_04 = 0xFFFDD835;

	@Test
	public void tappingAFreeSlotLaysTheStickerInMoveMode() throws Exception {
		EditorActivity a = placed();
		// The laid sticker is a 120 by 120 square from (100, 175), so (110, 235) lies in its left
		// half.
		assertEquals(new RectF(100, 175, 220, 295), a.stikerImageView.getDrawableBoundsInCanvas());
		assertEquals(RED_01, stickerPixels(a).getPixel(110, 235));
		assertEquals(View.VISIBLE, a.topPanel.getVisibility());
		assertEquals(View.GONE, a.bottomSrollablePamel.getVisibility());
		assertEquals(View.VISIBLE, a.bottomActionPanel.getVisibility());
		assertFalse(topButton(a, HEAL).isEnabled());
		// Level 1 marks the selected tool: MOVE is on, ERASE is off.
		assertEquals(1, ((ImageView) topButton(a, MOVE)).getDrawable().getLevel());
		assertEquals(0, ((ImageView) topButton(a, ERASE)).getDrawable().getLevel());
	}

	@Test
	public void fingersMoveAndScaleTheStickerAndPinchOffItZoomsThePhoto() throws Exception {
		EditorActivity a = placed();
		swipe(a, 150, 200, 170, 230);
		// The swipe moves the finger by (20, 30), and the bounds shift by exactly that: 100 to 120
		// and 175 to 205.
		assertEquals(new RectF(120, 205, 240, 325), a.stikerImageView.getDrawableBoundsInCanvas());
		// fingers 20 px apart spread to 40: twice the size about their midpoint
		pinch(a, 170, 265, 10);
		// The size goes from 120 to 240 while the rect stays centred on (180, 265), the centre of
		// the previous rect.
		assertEquals(new RectF(60, 145, 300, 385), a.stikerImageView.getDrawableBoundsInCanvas());

		// off the sticker the photo zooms, once the move tool hands it the touch, up to 3x
		topButton(a, MOVE).performClick();
		pinch(a, 20, 410, 100);
		assertEquals(960, a.backImageView.getDrawableBoundsInCanvas().width(), 0.01);
		// The sticker keeps its 240 width, so only the photo was scaled by this pinch.
		assertEquals(240, a.stikerImageView.getDrawableBoundsInCanvas().width(), 0.01);
	}

	@Test
	public void flipMirrorsTheStickerAndStrokesStillLandUnderTheFinger() throws Exception {
		EditorActivity a = placed();
		// Before the flip, the right half at (210, 235) is transparent. After it, the halves swap,
		// so the sticker is mirrored left to right.
		assertEquals(0, Color.alpha(stickerPixels(a).getPixel(210, 235)));
		topButton(a, FLIP).performClick();
		assertEquals(0, Color.alpha(stickerPixels(a).getPixel(110, 235)));
		assertEquals(RED_01, stickerPixels(a).getPixel(210, 235));

		topButton(a, ERASE).performClick();
		// The erase stroke at x 200 to 215 clears the pixel at (210, 235), which is red after the
		// flip. The touch is therefore mapped through the mirror.
		swipe(a, 200, 235, 215, 235);
		assertEquals(0, Color.alpha(stickerPixels(a).getPixel(210, 235)));
	}

	@Test
	public void eraseCutsTheStickerAwayAndHealBringsItBack() throws Exception {
		EditorActivity a = placed();
		topButton(a, ERASE).performClick();
		assertEquals(1, ((ImageView) topButton(a, ERASE)).getDrawable().getLevel());
		// The stroke runs along y 285, near the bottom edge at 295. It clears (120, 285) but
		// leaves (120, 250) red.
		swipe(a, 105, 285, 140, 285);
		assertEquals(0, Color.alpha(stickerPixels(a).getPixel(120, 285)));
		assertEquals(RED_01, stickerPixels(a).getPixel(120, 250));
		// HEAL was disabled at placement and becomes enabled once something has been erased.
		assertTrue(topButton(a, HEAL).isEnabled());

		topButton(a, HEAL).performClick();
		swipe(a, 105, 285, 140, 285);
		assertEquals(RED_01, stickerPixels(a).getPixel(120, 285));
	}

	@Test
	public void deleteAsksAndOnlyYesRemovesTheSticker() throws Exception {
		EditorActivity a = placed();
		topButton(a, BASKET).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.dialog_delete_message), org.robolectric.Shadows.shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		// Only the positive button removes the sticker; after a negative click, the sticker view
		// is still set.
		assertNotNull(a.stikerImageView);

		topButton(a, BASKET).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertNull(a.stikerImageView);
		assertEquals(View.VISIBLE, a.bottomSrollablePamel.getVisibility());
		// After deletion the sticker list returns, and the top panel is INVISIBLE rather than
		// GONE.
		assertEquals(View.INVISIBLE, a.topPanel.getVisibility());
	}

	@Test
	public void addThenAnotherStickerReplacesOrMergesTheFirst() throws Exception {
		EditorActivity a = placed();
		actionButton(a, ADD).performClick();
		assertEquals(View.VISIBLE, a.bottomSrollablePamel.getVisibility());
		assertEquals(View.GONE, a.bottomActionPanel.getVisibility());

		// sticker 04 has a poll lock, free while no poll is available
		a.stikersImg.get(3).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.replace_btn).performClick();
		idle();
		// Replace discards the first sticker: the photo under it stays grey, and the new sticker
		// shows yellow.
		assertEquals(Color.GRAY, photoBitmap(a).getPixel(110, 235));
		assertEquals(YELLOW_04, stickerPixels(a).getPixel(110, 235));

		// sticker 03 has a buy lock: the tap lays it as written
		actionButton(a, ADD).performClick();
		a.stikersImg.get(2).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.merge_btn).performClick();
		idle();
		// Merge draws the yellow sticker into the photo. The result is checked with near() rather
		// than exact equality, while the new sticker shows blue.
		assertTrue(near(photoBitmap(a).getPixel(110, 235), YELLOW_04));
		assertEquals(Color.GRAY, photoBitmap(a).getPixel(210, 235));
		assertEquals(BLUE_03, stickerPixels(a).getPixel(110, 235));
	}
}
