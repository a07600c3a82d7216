package com.oblaza.phoenixdartHK.map.marker;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.FrameLayout;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.oblaza.phoenixdartHK.utils.L;

import java.util.ArrayList;

/**
 * Shop markers of one look. Tapping a marker shows a ShopBalloonOverlayView above it; tapping the
 * map elsewhere hides the balloon. With moveToTap the map also centres on the tapped shop.
 */
public class ShopItemOverlay extends ItemizedOverlay<OverlayItem> {
	private static final String TAG = "ShopItemOverlay";

	private final ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
	private final MapView mMapView;
	private final boolean mMoveToTap;
	// the balloon sits this many pixels above the point, clear of the marker
	private final int mBalloonBottomOffset;
	private FrameLayout mBalloonView;
	private ShopBalloonOverlayView mShopBalloon;

	public ShopItemOverlay(Drawable defaultMarker, MapView mapView, boolean moveToTap) {
		super(boundCenterBottom(defaultMarker));
		mMapView = mapView;
		mMoveToTap = moveToTap;
		mBalloonBottomOffset = Math.max(0, defaultMarker.getIntrinsicHeight());
		populate();
	}

	public void addOverlay(OverlayItem item) {
		mOverlays.add(item);
		populate();
	}

	/** Removes every item and hides the balloon. */
	public void clear() {
		mOverlays.clear();
		hideBalloon();
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return mOverlays.get(i);
	}

	@Override
	public int size() {
		return mOverlays.size();
	}

	@Override
	protected boolean onTap(int index) {
		OverlayItem item = getItem(index);
		L.v(TAG, "onTap " + index);
		hideBalloon();
		mBalloonView = balloonFor(item, mMapView.getContext(), mBalloonBottomOffset);
		mMapView.addView(mBalloonView, new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
				MapView.LayoutParams.WRAP_CONTENT, item.getPoint(), MapView.LayoutParams.BOTTOM_CENTER));
		if (mMoveToTap) {
			mMapView.getController().animateTo(item.getPoint());
		}
		return true;
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {
		boolean hit = super.onTap(p, mapView);
		if (!hit) {
			hideBalloon();
		}
		return hit;
	}

	/** The balloon shown for a tapped item, filled with its data. */
	protected FrameLayout balloonFor(OverlayItem item, Context context, int bottomOffset) {
		if (mShopBalloon == null) {
			mShopBalloon = new ShopBalloonOverlayView(context, bottomOffset);
		}
		mShopBalloon.setData(item);
		return mShopBalloon;
	}

	private void hideBalloon() {
		if (mBalloonView != null) {
			mMapView.removeView(mBalloonView);
		}
	}
}
