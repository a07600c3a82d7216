package com.oblaza.phoenixdartHK.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.oblaza.phoenixdartHK.utils.L;

/**
 * CustomMapView with one change listener (new and old centre and zoom in one call) and one touch
 * listener. Touch status: 0 finger down, 1 move, 2 finger up. A change is reported when the map
 * has settled, as in CustomMapView (after whatever the touch listener posted for status 2).
 */
public class CustomMapView2 extends CustomMapView {
	private static final String TAG = "CustomMapView2";

	public static final int TOUCH_DOWN = 0;
	public static final int TOUCH_MOVE = 1;
	public static final int TOUCH_UP = 2;

	public interface OnChangeListener {
		void onChange(MapView view, GeoPoint newCenter, GeoPoint oldCenter, int newZoom, int oldZoom);
	}

	public interface OnTouchChangeListener {
		void onTouchChange(int touchStatus);
	}

	private OnChangeListener mChangeListener;
	private OnTouchChangeListener mTouchListener;

	public CustomMapView2(Context context, AttributeSet attrs) {
		super(context, attrs);
		mLastCenter = getMapCenter();
	}

	public void setOnChangeListener(OnChangeListener listener) {
		mChangeListener = listener;
	}

	public void setOnTouchChangeListener(OnTouchChangeListener listener) {
		mTouchListener = listener;
	}

	@Override
	protected void touched(int action) {
		int status = -1;
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				status = TOUCH_DOWN;
				break;
			case MotionEvent.ACTION_MOVE:
				status = TOUCH_MOVE;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				status = TOUCH_UP;
				break;
		}
		if (status >= 0 && mTouchListener != null) {
			mTouchListener.onTouchChange(status);
		}
	}

	/** Compares centre and zoom with the last reported ones and tells the listener once. */
	@Override
	protected void checkChange() {
		GeoPoint center = getMapCenter();
		int zoom = getZoomLevel();
		if (center.equals(mLastCenter) && zoom == mLastZoom) return;
		GeoPoint oldCenter = mLastCenter;
		int oldZoom = mLastZoom;
		mLastCenter = center;
		mLastZoom = zoom;
		L.v(TAG, "change " + oldCenter + " -> " + center + ", zoom " + oldZoom + " -> " + zoom);
		if (mChangeListener != null) {
			mChangeListener.onChange(this, center, oldCenter, zoom, oldZoom);
		}
	}
}
