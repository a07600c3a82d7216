package com.oblaza.phoenixdartHK.map.marker;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.widget.FrameLayout;

import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

/**
 * The user's own position marker. It behaves as the shop markers do, but tapping it shows a
 * MeBalloonOverlayView.
 */
public class MeItemOverlay extends ShopItemOverlay {
	private MeBalloonOverlayView mMeBalloon;

	public MeItemOverlay(Drawable defaultMarker, MapView mapView, boolean moveToTap) {
		super(defaultMarker, mapView, moveToTap);
	}

	@Override
	protected FrameLayout balloonFor(OverlayItem item, Context context, int bottomOffset) {
		if (mMeBalloon == null) {
			mMeBalloon = new MeBalloonOverlayView(context, bottomOffset);
		}
		mMeBalloon.setData(item);
		return mMeBalloon;
	}
}
