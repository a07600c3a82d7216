// Stand-in for the Google Maps v1 ItemizedOverlay: draws a marker at each item's point and turns a
// tap on a marker into onTap(index).
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
	// half the side of the square hit area for a marker that has no size of its own
	private static final int MIN_HIT = 20;

	private final Drawable mDefaultMarker;
	private final List<Item> mItems = new ArrayList<Item>();

	public ItemizedOverlay(Drawable defaultMarker) {
		mDefaultMarker = defaultMarker;
	}

	/** Sets the marker's bounds so that the point is at the middle of its bottom edge. */
	protected static Drawable boundCenterBottom(Drawable marker) {
		int w = marker.getIntrinsicWidth(), h = marker.getIntrinsicHeight();
		// a marker with no size of its own keeps empty bounds
		if (w > 0 && h > 0) marker.setBounds(-w / 2, -h, w - w / 2, 0);
		return marker;
	}

	protected abstract Item createItem(int i);

	public abstract int size();

	/** Reads the items again through createItem; call after the items changed. */
	protected final void populate() {
		mItems.clear();
		for (int i = 0; i < size(); i++) {
			mItems.add(createItem(i));
		}
	}

	public Item getItem(int position) {
		return mItems.get(position);
	}

	/** An item was tapped; true if handled. */
	protected boolean onTap(int index) {
		return false;
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (shadow || mDefaultMarker == null) return;
		Projection projection = mapView.getProjection();
		Point px = new Point();
		for (Item item : new ArrayList<Item>(mItems)) {
			projection.toPixels(item.getPoint(), px);
			canvas.save();
			canvas.translate(px.x, px.y);
			mDefaultMarker.draw(canvas);
			canvas.restore();
		}
	}

	/** Finds the top marker (the last drawn) under the tap and hands its index to onTap(int). */
	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		Projection projection = mapView.getProjection();
		Point tap = projection.toPixels(p, null);
		Point px = new Point();
		Rect hit = new Rect();
		if (mDefaultMarker != null) hit.set(mDefaultMarker.getBounds());
		if (hit.isEmpty()) hit.set(-MIN_HIT, -2 * MIN_HIT, MIN_HIT, 0);
		for (int i = mItems.size() - 1; i >= 0; i--) {
			projection.toPixels(mItems.get(i).getPoint(), px);
			if (hit.contains(tap.x - px.x, tap.y - px.y)) {
				return onTap(i);
			}
		}
		return false;
	}
}
