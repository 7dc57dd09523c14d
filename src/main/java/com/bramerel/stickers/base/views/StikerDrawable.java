/*
 * Draws a bitmap that can be mirrored horizontally and partly erased or restored with stroked
 * paths. Each draw renders the bitmap into an offscreen blend buffer. Once a stroke exists, it
 * also builds a mask that is black everywhere, cleared along erase strokes and black again along
 * restore strokes, and keeps blend pixels only where the mask is opaque. startPath commits the
 * previous stroke and opens a new one, and addPath extends it. The buffers are screen-sized, and
 * mergeDraw resizes them to a target canvas before drawing into it.
 */
package com.bramerel.stickers.base.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.DisplayMetrics;

import java.util.ArrayList;

public class StikerDrawable extends BaseDrawable {

	/**
	 * Committed strokes in order. Later strokes paint over earlier ones in the mask, so a restore
	 * stroke can bring back an earlier erase.
	 */
	private final ArrayList<PathItem> paths = new ArrayList<PathItem>();

	private boolean flip = false;

	private Bitmap maskBitmap;
	private Canvas maskCanvas;
	private Bitmap blendBitmap;
	private Canvas blendCanvas;

	private Paint pathPaint;

	private PathItem currentPathItem;

	private final Paint defPaint;

	public StikerDrawable(Context c, Bitmap bitmap) {
		super(bitmap);
		pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		pathPaint.setDither(true);
		pathPaint.setStyle(Paint.Style.STROKE);
		pathPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

		defPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		defPaint.setDither(true);

		DisplayMetrics metrics = c.getResources().getDisplayMetrics();
		int screenWidth = metrics.widthPixels;
		int screenHeight = metrics.heightPixels;

		blendBitmap = Bitmap.createBitmap(
				screenWidth, screenHeight,
				Bitmap.Config.ARGB_8888);
		blendCanvas = new Canvas(blendBitmap);

		maskBitmap = Bitmap.createBitmap(
				screenWidth, screenHeight,
				Bitmap.Config.ARGB_8888);
		maskCanvas = new Canvas(maskBitmap);

	}

	@Override
	public void draw(final Canvas canvas) {
		canvas.drawColor(Color.TRANSPARENT);
		if (currentPathItem != null) {
			int count = maskCanvas.save();
			// An opaque black fill wipes the previous mask, so every stroke is replayed on each
			// draw.
			maskCanvas.drawColor(Color.BLACK);
			maskCanvas.concat(matrix);
			// Scaling by -1 after translating by -width maps x to width - x, which mirrors the
			// image inside its own box. Strokes are mirrored the same way, so they stay on the
			// same image pixels.
			maskCanvas.scale(isFlip() ? -1 : 1, 1);
			maskCanvas.translate(isFlip() ? -getIntrinsicWidth() : 0, 0);
			for (PathItem pathItem : paths) {
				drawPathPaintForPathItem(maskCanvas, pathItem);
			}
			drawPathPaintForPathItem(maskCanvas, currentPathItem);
			maskCanvas.restoreToCount(count);
		}
		// CLEAR empties the previous frame, including its alpha.
		blendCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		int count = blendCanvas.save();
		blendCanvas.concat(matrix);
		blendCanvas.scale(isFlip() ? -1 : 1, 1);
		blendCanvas.translate(isFlip() ? -getIntrinsicWidth() : 0, 0);
		// The paint is shared and keeps the DST_IN mode set below, so SRC is restored before the
		// bitmap is drawn.
		bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		blendCanvas.drawBitmap(mBitmap, 0, 0, bitmapPaint);
		blendCanvas.restoreToCount(count);
		if (currentPathItem != null) {
			// DST_IN keeps blend pixels only where the mask has alpha. The mask is drawn without
			// the matrix because it is already in screen space.
			bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
			blendCanvas.drawBitmap(maskBitmap, 0, 0, bitmapPaint);
		}
		canvas.drawBitmap(blendBitmap, 0, 0, defPaint);
	}

	private void drawPathPaintForPathItem(Canvas c, PathItem pi) {
		// With SRC, a transparent stroke sets mask alpha to zero, which erases. A black stroke
		// makes the mask opaque again, which restores.
		pathPaint.setColor(pi.isRestore ? Color.BLACK : Color.TRANSPARENT);
		pathPaint.setStrokeWidth(pi.strokeWidth);
		c.drawPath(pi.path, pathPaint);
	}

	public void mergeDraw(Canvas canvas) {
		int width = canvas.getWidth();
		int height = canvas.getHeight();
		// The old buffers are freed and rebuilt at the target canvas size, so output larger than
		// the screen is not cut off.
		blendBitmap.recycle();
		maskBitmap.recycle();
		blendBitmap = null;
		maskBitmap = null;
		blendBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		blendCanvas = new Canvas(blendBitmap);
		maskBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		maskCanvas = new Canvas(maskBitmap);
		draw(canvas);
	}

	public void startPath(PointF to, int stroke, boolean isRestore) {
		if (currentPathItem != null) {
			paths.add(currentPathItem);
		}
		currentPathItem = new PathItem(stroke, isRestore);
		currentPathItem.path.moveTo(to.x, to.y);
	}

	/**
	 * Adds a straight segment to the current stroke. Width and mode stay those given to startPath,
	 * and nothing happens before the first startPath.
	 */
	public void addPath(PointF to, int stroke, boolean isRestore) {
		if (currentPathItem != null) {
			currentPathItem.path.lineTo(to.x, to.y);
		}
	}

	public boolean isFlip() {
		return flip;
	}

	public void setFlip(boolean flip) {
		this.flip = flip;
	}

	/**
	 * One stroke in bitmap coordinates, with its width and whether it restores or erases.
	 */
	class PathItem {
		public Path path;
		public int strokeWidth;
		public boolean isRestore;

		public PathItem(int strokeWidth, boolean isRestore) {
			super();
			this.path = new Path();
			this.strokeWidth = strokeWidth;
			this.isRestore = isRestore;
		}

	}

}
