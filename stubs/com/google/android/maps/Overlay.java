// Stand-in for the Google Maps v1 Overlay: something drawn over a MapView that may answer taps.
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {

	/** Draws this overlay; the stand-in MapView calls it once per frame with shadow false. */
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** A tap on the map at point p; true if this overlay handled it. */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
