/*
 * Draws a bitmap through a transform matrix and exposes a Canvas on the bitmap itself when the
 * bitmap is mutable. onBoundsChange rebuilds the matrix so the bitmap fills the bounds.
 * setImageMatrix replaces it with a caller's matrix, which is how BaseImageView drives zooming.
 * transformRectToBounds maps the bitmap's rectangle through a matrix to an axis-aligned box, which
 * the view uses for hit tests.
 */
package com.bramerel.stickers.base.views;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class BaseDrawable extends Drawable {

	/**
	 * Drawn directly on every draw, so strokes made through getCanvas appear on the next draw.
	 */
	protected final Bitmap mBitmap;
	protected final Paint bitmapPaint;

	private final int mBitmapWidth;
	private final int mBitmapHeight;

	protected Matrix matrix;
	private Canvas mCanvas;
	private RectF mRectF;

	public BaseDrawable(final Bitmap bitmap) {
		mBitmap = bitmap;
		try {
			// The Canvas constructor rejects immutable bitmaps, so mCanvas, and therefore
			// getCanvas, is null unless the bitmap is mutable.
			mCanvas = mBitmap.isMutable() ? new Canvas(mBitmap) : null;
		} catch (Exception e) {
			mCanvas = null;
		}
		matrix = new Matrix();

		mBitmapWidth = mBitmap.getWidth();
		mBitmapHeight = mBitmap.getHeight();
		mRectF = new RectF(0, 0, mBitmapWidth, mBitmapHeight);

		bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		bitmapPaint.setDither(true);
		// SRC writes the bitmap's pixels, alpha included, over the destination instead of blending
		// with it.
		bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
	}

	@Override
	public void draw(final Canvas canvas) {

		
		canvas.drawColor(Color.TRANSPARENT);

		// Saving and restoring keeps the concatenated matrix from affecting the caller's later
		// drawing.
		int count = canvas.save();

		canvas.concat(matrix);

		canvas.drawBitmap(mBitmap, 0, 0, bitmapPaint);

		canvas.restoreToCount(count);

	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		super.onBoundsChange(bounds);

		int centerX = mBitmapWidth / 2;
		int centerY = mBitmapHeight / 2;

		int centerBoundsX = bounds.width() / 2;
		int centerBoundsY = bounds.height() / 2;

		matrix.reset();

		// Points are first scaled about the bitmap center, then shifted so the two centers meet.
		// Example: a 100x50 bitmap in 200x200 bounds scales by 2 and 4 about (50,25), then shifts
		// by (50,75), which maps (0,0) to (0,0) and (100,50) to (200,200). Only the bounds' size
		// is used, not their left and top.
		matrix.preTranslate(centerBoundsX - centerX, centerBoundsY - centerY);
		matrix.preScale((float) bounds.width() / mBitmapWidth, (float) bounds.height() / mBitmapHeight, centerX, centerY);
	}

	@Override
	public int getIntrinsicWidth() {
		return mBitmapWidth;
	}

	@Override
	public int getIntrinsicHeight() {
		return mBitmapHeight;
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}


	public void setImageMatrix(final Matrix matrix) {
		// Keeps the reference passed in, so later changes to that matrix show on the next draw.
		this.matrix = matrix;
	}

	public Matrix getImageMatrix() {
		return matrix;
	}

    /**
     * Maps all four corners so rotation or skew is handled, then takes their min and max. The
     * extreme starting values ensure the first corner sets every edge. The rectangle uses the
     * bitmap size, not the drawable bounds.
     */
    public void transformRectToBounds(RectF in, Matrix toBoundsMatrix) {
        float mapPoints[] = new float[8];
        mapPoints[0] = mRectF.left;
        mapPoints[1] = mRectF.top;
        mapPoints[2] = mRectF.right;
        mapPoints[3] = mRectF.top;
        mapPoints[4] = mRectF.right;
        mapPoints[5] = mRectF.bottom;
        mapPoints[6] = mRectF.left;
        mapPoints[7] = mRectF.bottom;

        toBoundsMatrix.mapPoints(mapPoints);
        in.set(Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE);
        for (int i = 0; i < 4; i++) {
            int add = i * 2;
            float x = mapPoints[add];
            float y = mapPoints[add + 1];
            if (in.left > x) {
                in.left = x;
            }

            if (in.right < x) {
                in.right = x;
            }

            if (in.top > y) {
                in.top = y;
            }

            if (in.bottom < y) {
                in.bottom = y;
            }

        }
    }

    public Canvas getCanvas() {
        return mCanvas;
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        // Invalidates only when the alpha actually changes.
        if (bitmapPaint.getAlpha() != alpha) {
            bitmapPaint.setAlpha(alpha);
            invalidateSelf();
        }
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        bitmapPaint.setColorFilter(cf);
    }

}
