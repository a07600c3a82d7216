package com.oblaza.phoenixdartHK.map;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.oblaza.phoenixdartHK.utils.L;

import java.util.ArrayList;
import java.util.List;

/**
 * MapView that tells its listeners when the zoom level or the centre has changed. A change is
 * reported once the map has settled: on computeScroll while no finger is down, and just after the
 * finger lifts. Zoom is reported before pan. The first pan has no previous centre (null).
 */
public class CustomMapView extends MapView {
	private static final String TAG = "CustomMapView";

	public interface ZoomChangeListener {
		void onZoom(int old, int current);
	}

	public interface PanChangeListener {
		void onPan(GeoPoint old, GeoPoint current);
	}

	private final List<ZoomChangeListener> mZoomListeners = new ArrayList<ZoomChangeListener>();
	private final List<PanChangeListener> mPanListeners = new ArrayList<PanChangeListener>();

	protected GeoPoint mLastCenter = null;
	protected int mLastZoom;
	private boolean mTouching = false;

	// runs after the touch ends, so that posts made by the touch come first
	private final Runnable mRelease = new Runnable() {
		@Override
		public void run() {
			mTouching = false;
			checkChange();
		}
	};

	public CustomMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mLastZoom = getZoomLevel();
	}

	public void addZoomChangeListener(ZoomChangeListener listener) {
		mZoomListeners.add(listener);
	}

	public void addPanChangeListener(PanChangeListener listener) {
		mPanListeners.add(listener);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean result = super.onTouchEvent(ev);
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			removeCallbacks(mRelease);
			mTouching = true;
		}
		touched(action);
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			post(mRelease);
		}
		return result;
	}

	/** A touch that the map has taken, told before a lifted finger's change is reported. */
	protected void touched(int action) {
	}

	@Override
	public void computeScroll() {
		super.computeScroll();
		if (!mTouching) {
			checkChange();
		}
	}

	/** Compares zoom and centre with the last reported ones and tells the listeners. */
	protected void checkChange() {
		int zoom = getZoomLevel();
		GeoPoint center = getMapCenter();
		if (zoom != mLastZoom) {
			int old = mLastZoom;
			mLastZoom = zoom;
			L.v(TAG, "zoom " + old + " -> " + zoom);
			for (ZoomChangeListener l : new ArrayList<ZoomChangeListener>(mZoomListeners)) {
				l.onZoom(old, zoom);
			}
		}
		if (!center.equals(mLastCenter)) {
			GeoPoint old = mLastCenter;
			mLastCenter = center;
			L.v(TAG, "pan " + old + " -> " + center);
			for (PanChangeListener l : new ArrayList<PanChangeListener>(mPanListeners)) {
				l.onPan(old, center);
			}
		}
	}
}
