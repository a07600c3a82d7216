// Stand-in for the Google Maps v1 Projection: converts between GeoPoints and pixels of a MapView.
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {
	/** Pixel of the point on the view; fills out (a new Point when null) and returns it. */
	Point toPixels(GeoPoint in, Point out);

	GeoPoint fromPixels(int x, int y);
}
