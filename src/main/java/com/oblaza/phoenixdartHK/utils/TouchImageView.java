package com.oblaza.phoenixdartHK.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.widget.ImageView;

/**
 * An ImageView whose picture is fitted to the view, then zoomed with two fingers (up to
 * MAX_SCALE times the fitted size) and dragged with one. A tap still counts as a click.
 */
public class TouchImageView extends ImageView {

	private static final float MAX_SCALE = 4f;

	private final Matrix mMatrix = new Matrix();
	private ScaleGestureDetector mScaleDetector;
	// Zoom relative to the fitted size, 1 to MAX_SCALE.
	private float mSaveScale = 1f;
	private float mLastX, mLastY, mDownX, mDownY;
	private boolean mMoved;
	private int mTouchSlop;

	public TouchImageView(Context context) {
		super(context);
		init(context);
	}

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float factor = detector.getScaleFactor();
				float scale = Math.max(1f, Math.min(MAX_SCALE, mSaveScale * factor));
				factor = scale / mSaveScale;
				mSaveScale = scale;
				mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				fixTranslation();
				setImageMatrix(mMatrix);
				return true;
			}
		});
		setScaleType(ScaleType.MATRIX);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastX = mDownX = event.getX();
			mLastY = mDownY = event.getY();
			mMoved = false;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			mMoved = true;
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(event.getX() - mDownX) > mTouchSlop || Math.abs(event.getY() - mDownY) > mTouchSlop)
				mMoved = true;
			if (!mScaleDetector.isInProgress() && event.getPointerCount() == 1) {
				mMatrix.postTranslate(event.getX() - mLastX, event.getY() - mLastY);
				fixTranslation();
				setImageMatrix(mMatrix);
			}
			mLastX = event.getX();
			mLastY = event.getY();
			break;
		case MotionEvent.ACTION_POINTER_UP:
			// The finger left on the screen goes on dragging from where it is.
			int index = (event.getActionIndex() == 0) ? 1 : 0;
			mLastX = event.getX(index);
			mLastY = event.getY(index);
			break;
		case MotionEvent.ACTION_UP:
			if (!mMoved)
				performClick();
			break;
		}
		return true;
	}

	// Fits the whole picture in the view, centred, and forgets the zoom.
	private void fitImage() {
		Drawable d = getDrawable();
		if (d == null || getWidth() == 0 || getHeight() == 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0)
			return;
		float dw = d.getIntrinsicWidth();
		float dh = d.getIntrinsicHeight();
		float scale = Math.min(getWidth() / dw, getHeight() / dh);
		mMatrix.setScale(scale, scale);
		mMatrix.postTranslate((getWidth() - dw * scale) / 2f, (getHeight() - dh * scale) / 2f);
		mSaveScale = 1f;
		setImageMatrix(mMatrix);
	}

	// Keeps a smaller picture centred and a larger one from leaving a gap at its edges.
	private void fixTranslation() {
		Drawable d = getDrawable();
		if (d == null)
			return;
		RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		mMatrix.mapRect(rect);
		mMatrix.postTranslate(fix(rect.left, rect.right, getWidth()), fix(rect.top, rect.bottom, getHeight()));
	}

	private static float fix(float start, float end, float size) {
		if (end - start <= size)
			return (size - (end - start)) / 2f - start;
		if (start > 0)
			return -start;
		if (end < size)
			return size - end;
		return 0;
	}
}
