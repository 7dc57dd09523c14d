/*
 * The same Matrix object is drawn by StikerDrawable and edited here by touch, so moving the
 * sticker needs no copying between the two. setBitmap must come first: until it is called, touches
 * are refused and onDraw draws nothing. In NONE each gesture starts from a saved copy of the
 * matrix, and every move rebuilds the matrix from that copy. In the stroke modes each touch is
 * mapped through the inverse matrix into bitmap pixels and passed to the drawable.
 */
package com.bramerel.stickers.base.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.bramerel.stickers.base.EditorActivity;

/**
 * Shows a StikerDrawable through a matrix shared with it. In NONE a touch on the sticker drags
 * it, two fingers scale and turn it; in ERASE and HEALING a finger draws a stroke that cuts the
 * sticker away or brings it back.
 */
public class StikerImageView extends View {

	public enum STIKER_STATE {
		NONE, ERASE, HEALING
	};

	private StikerDrawable mDrawable;

	/**
	 * Maps bitmap coordinates to screen coordinates; setBitmap hands this same object to the
	 * drawable.
	 */
	private Matrix matrix = new Matrix();
	/**
	 * The matrix as it was when the current gesture began. Each move is applied to this copy
	 * rather than to the last move, so rounding errors don't build up.
	 */
	private Matrix savedMatrix = new Matrix();
	/**
	 * A single inverse reused for every stroke point.
	 */
	private final Matrix inverse = new Matrix();

	private STIKER_STATE state = STIKER_STATE.NONE;
	/**
	 * Brush size in screen pixels as set from the seek bar; drawStroke turns it into bitmap
	 * pixels.
	 */
	private int brushSize;

	private PointF start = new PointF();
	private PointF mid = new PointF();
	/**
	 * Finger spacing when the second finger came down; the zoom scale is the current spacing
	 * divided by this.
	 */
	private float oldDist = 1f;
	/**
	 * The angle between the two fingers at that same moment, in degrees.
	 */
	private float oldRotation = 0f;
	/**
	 * Borrows BaseImageView's gesture states; only NONE, DRAG and ZOOM are used here.
	 */
	private BaseImageView.BASE_STATE mode = BaseImageView.BASE_STATE.NONE;

	public StikerImageView(Context context) {
		super(context);
	}

	public void setState(STIKER_STATE state) {
		this.state = state;
	}

	public void setSeekBarProgress(int progress) {
		brushSize = progress;
	}

	/**
	 * Lays the sticker centred on the screen.
	 */
	public void setBitmap(Bitmap bitmap) {
		// Each call makes a new drawable, so a flip set on the previous sticker is not carried
		// over.
		mDrawable = new StikerDrawable(getContext(), bitmap);
		mDrawable.setImageMatrix(matrix);
		DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
		// setTranslate also clears any earlier scale or turn. The screen size is used, not the
		// view's size: a 120 px sticker on a 320x470 screen lands at (100, 175).
		matrix.setTranslate((metrics.widthPixels - bitmap.getWidth()) / 2F,
				(metrics.heightPixels - bitmap.getHeight()) / 2F);
		invalidate();
	}

	public void flipImage() {
		if (mDrawable != null) {
			mDrawable.setFlip(!mDrawable.isFlip());
			invalidate();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mDrawable == null) {
			return false;
		}
		// In erase and heal modes every touch becomes part of a stroke, wherever it lands.
		if (state != STIKER_STATE.NONE) {
			return drawStroke(event);
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Returning false for a first finger outside the sticker gives up the whole gesture,
			// so it goes to the views below.
			if (!getDrawableBoundsInCanvas().contains(event.getX(), event.getY())) {
				return false;
			}
			savedMatrix.set(matrix);
			start.set(event.getX(), event.getY());
			mode = BaseImageView.BASE_STATE.DRAG;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			oldDist = BaseImageView.spacing(event);
			// With the fingers 10 px apart or less, the scale ratio would jump, so no zoom starts
			// and a drag already under way goes on.
			if (oldDist > 10f) {
				savedMatrix.set(matrix);
				BaseImageView.midPoint(mid, event);
				oldRotation = rotation(event);
				mode = BaseImageView.BASE_STATE.ZOOM;
			}
			break;
		case MotionEvent.ACTION_POINTER_UP:
		case MotionEvent.ACTION_UP:
			// Lifting any finger ends the gesture. After a pinch, the finger left on the screen
			// does not drag until it is lifted and put down again.
			mode = BaseImageView.BASE_STATE.NONE;
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode == BaseImageView.BASE_STATE.DRAG) {
				matrix.set(savedMatrix);
				matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);
			} else if (mode == BaseImageView.BASE_STATE.ZOOM) {
				matrix.set(savedMatrix);
				// For example, fingers 20 px apart spreading to 100 px give a scale of 5 around
				// the point where they started.
				float scale = BaseImageView.spacing(event) / oldDist;
				matrix.postScale(scale, scale, mid.x, mid.y);
				// Turns by how much the fingers' angle has changed since the second finger came
				// down, around the same midpoint.
				matrix.postRotate(rotation(event) - oldRotation, mid.x, mid.y);
			}
			invalidate();
			break;
		}
		return true;
	}

	/**
	 * Maps the touch into the bitmap's own coordinates, mirrored when flipped, as StikerDrawable
	 * draws its strokes, with the brush scaled the same way.
	 */
	private boolean drawStroke(MotionEvent event) {
		int action = event.getActionMasked();
		// Only down and move add points; up and every other action is consumed and ignored.
		if (action != MotionEvent.ACTION_DOWN && action != MotionEvent.ACTION_MOVE) {
			return true;
		}
		matrix.invert(inverse);
		float[] point = { event.getX(), event.getY() };
		inverse.mapPoints(point);
		if (mDrawable.isFlip()) {
			// When flipped, for example, a touch at bitmap x 30 on a 120 px wide sticker becomes x
			// 90.
			point[0] = mDrawable.getIntrinsicWidth() - point[0];
		}
		PointF to = new PointF(point[0], point[1]);
		// mapRadius applies the inverse's scale, so on a sticker shown at twice its size a 20 px
		// brush becomes 10 bitmap pixels.
		int stroke = Math.round(inverse.mapRadius(brushSize));
		boolean restore = state == STIKER_STATE.HEALING;
		if (action == MotionEvent.ACTION_DOWN) {
			mDrawable.startPath(to, stroke, restore);
			// The start of every erase stroke calls the editor's enableHealing, so this view has
			// to be created with an EditorActivity as its context.
			if (!restore) {
				((EditorActivity) getContext()).enableHealing();
			}
		} else {
			mDrawable.addPath(to, stroke, restore);
		}
		invalidate();
		return true;
	}

	private float rotation(MotionEvent event) {
		// The angle of the line from the first finger to the second, in degrees between -180 and
		// 180.
		return (float) Math.toDegrees(Math.atan2(event.getY(1) - event.getY(0),
				event.getX(1) - event.getX(0)));
	}

	public RectF getDrawableBoundsInCanvas() {
		RectF result = new RectF();
		if (mDrawable != null) {
			// Gives an empty rect while no sticker is set.
			mDrawable.transformRectToBounds(result, matrix);
		}
		return result;
	}

	public Matrix getDrawableMatrix() {
		// Works only after setBitmap, because mDrawable stays null until then; the same is true of
		// mergeDraw.
		return mDrawable.getImageMatrix();
	}

	public void mergeDraw(Canvas canvas) {
		// Draws the sticker into another canvas; EditorTestBase uses this to read the sticker's
		// pixels in a screen-sized bitmap.
		mDrawable.mergeDraw(canvas);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mDrawable != null) {
			mDrawable.draw(canvas);
		}
	}
}
