/*
 * A view that shows a BaseDrawable and lets the user pinch-zoom it. The view owns a matrix, and
 * each handled touch passes it to the drawable and invalidates, so onDraw paints through it.
 * setBitmap must come before centeringImage, getDrawableCanvas and getDrawableMatrix, which use
 * the drawable directly. Touches are refused until setLockTouch(false) is called. The zoom limits
 * are fixed on the first ACTION_DOWN at one to three times the matrix scale at that moment.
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

public class BaseImageView extends View {

	public enum BASE_STATE {
		NONE, DRAG, ZOOM
	};
	
	private BaseDrawable mDrawable;
	
	private Matrix matrix = new Matrix();
	private Matrix savedMatrix = new Matrix();

	private float mMaxScale;
	/**
	 * -1 marks that the zoom limits have not been captured yet. Once captured, they are not reset,
	 * even when setBitmap installs a new drawable.
	 */
	private float mMinScale = -1f;
	
	float[] mTmpValues = new float[9];

	private BASE_STATE state = BASE_STATE.NONE;
	
	private boolean lockTouch = true;

	private PointF start = new PointF();
	private PointF mid = new PointF();
	private float oldDist = 1f;
	private float[] lastEvent = null;

	public BaseImageView(Context context) {
		super(context);
	}

	public BASE_STATE getState() {
		return state;
	}
	
	public void setState(BASE_STATE state) {
		this.state = state;
	}
	
	public void setLockTouch(boolean lockTouch){
		this.lockTouch = lockTouch;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Returning false from a down event means the rest of that gesture is not delivered to
		// this view.
		if (lockTouch)
			return false;

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			if(mMinScale == -1){
				mMinScale = getMatrixScale(matrix);
				mMaxScale = mMinScale * 3;
			}
			RectF bounds = getDrawableBoundsInCanvas();
			// A down outside the drawable's mapped box declines the gesture. The right and bottom
			// edges are exclusive.
			if (bounds.left > event.getX() || event.getX() >= bounds.right || bounds.top > event.getY() || event.getY() >= bounds.bottom) {
				return false;
			}
			state = BASE_STATE.DRAG;

			savedMatrix.set(matrix);
			start.set(event.getX(), event.getY());
			lastEvent = null;
			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			oldDist = spacing(event);
			// Fingers closer than 10 px do not start a zoom, which keeps oldDist, the divisor of
			// the scale, away from near-zero values.
			if (oldDist > 10f) {
				savedMatrix.set(matrix);
				midPoint(mid, event);
				state = BASE_STATE.ZOOM;
			}
			lastEvent = new float[4];
			lastEvent[0] = event.getX(0);
			lastEvent[1] = event.getX(1);
			lastEvent[2] = event.getY(0);
			lastEvent[3] = event.getY(1);
			break;
		case MotionEvent.ACTION_POINTER_UP:
		// Lifting any finger ends the gesture. Moves are then ignored until the next pointer down.
		case MotionEvent.ACTION_UP:
			state = BASE_STATE.NONE;
			lastEvent = null;
			break;
		case MotionEvent.ACTION_MOVE:
			// Moves in DRAG state leave the matrix unchanged. Only ZOOM alters it.
			if (state == BASE_STATE.DRAG) {
			} else if (state == BASE_STATE.ZOOM) {
				float newDist = spacing(event);
				if (newDist > 10f) {
					// Each move starts again from the matrix saved at gesture start, so the scale
					// follows the finger distance and is not compounded.
					matrix.set(savedMatrix);
					float scale = (newDist / oldDist);
					scale = checkScale(scale);
					matrix.postScale(scale, scale, mid.x, mid.y);
				}
			}
			break;
		}

		if(mDrawable != null)
			updateDrawableMatrix();

		return true;
	}

	/**
	 * Clamps the factor so the resulting scale stays within the limits. Example: current scale 2,
	 * limit 3, requested 2 gives 4, so 1.5 is returned, which yields exactly 3.
	 */
	public float checkScale(float scale) {
		float resultScale = getMatrixScale(matrix) * scale;
		if (resultScale > mMaxScale) {
			scale = mMaxScale / getMatrixScale(matrix);
		} else if (resultScale < mMinScale) {
			scale = mMinScale / getMatrixScale(matrix);
		}
		return scale;
	}

	private float getMatrixScale(Matrix matrix) {
		matrix.getValues(mTmpValues);
		// Only the x scale is read. Every scale this class applies is uniform, so x and y agree.
		return mTmpValues[Matrix.MSCALE_X];
	}

	public RectF getDrawableBoundsInCanvas() {
		RectF result = new RectF();
		if (mDrawable != null) {
			mDrawable.transformRectToBounds(result, matrix);
		}
		return result;
	}
	
	private void updateDrawableMatrix() {
		if (mDrawable != null) {
			mDrawable.setImageMatrix(matrix);
			invalidate();
		}
	}
	
	public void centeringImage() {
		// Fits the drawable's width to the display width and centers it on the display, using
		// display metrics rather than the view size. Example: a 1200x1600 bitmap on 1080x1920
		// scales by 0.9 to 1080x1440 and shifts down by 240. The step is post-applied, so repeat
		// calls compound.
		DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
		int screenWidth = metrics.widthPixels;
		int screenHeight = metrics.heightPixels;
		float scaleFactor = (float) screenWidth / mDrawable.getIntrinsicWidth();
		matrix.postScale(scaleFactor, scaleFactor);
		matrix.postTranslate((screenWidth - (mDrawable.getIntrinsicWidth() * scaleFactor)) / 2F, (screenHeight - (mDrawable.getIntrinsicHeight() * scaleFactor)) / 2F);
		updateDrawableMatrix();
	}

	static float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	static void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		if(mDrawable != null)
			mDrawable.draw(canvas);
	}
	
	public void setBitmap(Bitmap bitmap) {
		// The view's matrix is kept, and the new drawable picks it up on the next
		// updateDrawableMatrix.
		mDrawable = new BaseDrawable(bitmap);
	}
	
	public Canvas getDrawableCanvas() {
		return mDrawable.getCanvas();
	}
	
	public Matrix getDrawableMatrix() {
		return mDrawable.getImageMatrix();
	}
	
	public BaseDrawable getDrawable(){
		return mDrawable;
	}

}
