// Stand-in for the Google Maps v1 MapView: a FrameLayout that keeps a centre, a zoom level and a
// list of overlays, draws the overlays but no tiles, pans on drag and hands taps to the overlays.
// Child views added with MapView.LayoutParams sit at their GeoPoint. Pixels and GeoPoints are
// related by a linear scale of 256 * 2^zoom pixels per 360 degrees around the view's centre.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ZoomControls;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
	public static final int MIN_ZOOM = 1;
	public static final int MAX_ZOOM = 21;

	private GeoPoint mCenter = new GeoPoint(0, 0);
	private int mZoom = MIN_ZOOM;
	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final MapController mController = new MapController(this);
	private ZoomControls mZoomControls;

	// touch state: where the finger went down and the centre at that moment
	private float mDownX, mDownY;
	private GeoPoint mDownCenter;
	private boolean mDragging;
	private final int mTouchSlop;

	// a move settles on the next turn of the main loop through computeScroll, as a drawn frame would
	private final Runnable mSettle = new Runnable() {
		@Override
		public void run() {
			computeScroll();
		}
	};

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public MapController getController() {
		return mController;
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public GeoPoint getMapCenter() {
		return mCenter;
	}

	public int getZoomLevel() {
		return mZoom;
	}

	/** Shows or removes zoom in/out buttons at the bottom of the map. */
	public void setBuiltInZoomControls(boolean on) {
		if (on && mZoomControls == null) {
			mZoomControls = new ZoomControls(getContext());
			mZoomControls.setOnZoomInClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mController.zoomIn();
				}
			});
			mZoomControls.setOnZoomOutClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mController.zoomOut();
				}
			});
			addView(mZoomControls, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
		} else if (!on && mZoomControls != null) {
			removeView(mZoomControls);
			mZoomControls = null;
		}
	}

	/** Sets centre and zoom; latitude is kept within +-90 degrees, longitude wraps at 180. */
	void moveTo(GeoPoint center, int zoom) {
		int lat = Math.max(-90000000, Math.min(90000000, center.getLatitudeE6()));
		long lon = center.getLongitudeE6();
		lon = ((lon + 180000000L) % 360000000L + 360000000L) % 360000000L - 180000000L;
		GeoPoint c = new GeoPoint(lat, (int) lon);
		int z = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
		if (c.equals(mCenter) && z == mZoom) return;
		mCenter = c;
		mZoom = z;
		requestLayout();
		invalidate();
		removeCallbacks(mSettle);
		post(mSettle);
	}

	/** Pixels per microdegree at the current zoom. */
	private double scale() {
		return 256.0 * (1 << mZoom) / 360e6;
	}

	public Projection getProjection() {
		return new Projection() {
			@Override
			public Point toPixels(GeoPoint in, Point out) {
				if (out == null) out = new Point();
				double s = scale();
				out.x = (int) Math.round(getWidth() / 2.0 + (in.getLongitudeE6() - mCenter.getLongitudeE6()) * s);
				out.y = (int) Math.round(getHeight() / 2.0 - (in.getLatitudeE6() - mCenter.getLatitudeE6()) * s);
				return out;
			}

			@Override
			public GeoPoint fromPixels(int x, int y) {
				double s = scale();
				return new GeoPoint((int) Math.round(mCenter.getLatitudeE6() - (y - getHeight() / 2.0) / s),
						(int) Math.round(mCenter.getLongitudeE6() + (x - getWidth() / 2.0) / s));
			}
		};
	}

	/** Drag pans the map; a touch that doesn't move is a tap, offered to the top overlay first. */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mDownX = ev.getX();
				mDownY = ev.getY();
				mDownCenter = mCenter;
				mDragging = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if (mDownCenter == null) break;
				float dx = ev.getX() - mDownX, dy = ev.getY() - mDownY;
				if (!mDragging && (Math.abs(dx) > mTouchSlop || Math.abs(dy) > mTouchSlop)) mDragging = true;
				if (mDragging) {
					double s = scale();
					moveTo(new GeoPoint((int) Math.round(mDownCenter.getLatitudeE6() + dy / s),
							(int) Math.round(mDownCenter.getLongitudeE6() - dx / s)), mZoom);
				}
				break;
			case MotionEvent.ACTION_UP:
				if (mDownCenter != null && !mDragging) {
					GeoPoint p = getProjection().fromPixels((int) ev.getX(), (int) ev.getY());
					List<Overlay> overlays = new ArrayList<Overlay>(mOverlays);
					for (int i = overlays.size() - 1; i >= 0; i--) {
						if (overlays.get(i).onTap(p, this)) break;
					}
				}
				mDownCenter = null;
				break;
			case MotionEvent.ACTION_CANCEL:
				mDownCenter = null;
				break;
		}
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		for (Overlay o : new ArrayList<Overlay>(mOverlays)) {
			o.draw(canvas, this, false);
		}
		super.dispatchDraw(canvas);
	}

	/** Children with MapView.LayoutParams are placed at their point; the rest as in a FrameLayout. */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		Projection projection = getProjection();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (!(child.getLayoutParams() instanceof LayoutParams)) continue;
			LayoutParams lp = (LayoutParams) child.getLayoutParams();
			if (lp.point == null) continue;
			Point px = projection.toPixels(lp.point, null);
			int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
			// BOTTOM_CENTER: the point is at the middle of the child's bottom edge
			child.layout(px.x - w / 2, px.y - h, px.x - w / 2 + w, px.y);
		}
	}

	/** Layout parameters of a child view pinned to a point of the map. */
	public static class LayoutParams extends FrameLayout.LayoutParams {
		public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

		public GeoPoint point;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
		}
	}
}
