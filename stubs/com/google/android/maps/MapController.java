// Stand-in for the Google Maps v1 MapController: moves and zooms its MapView (no animation).
package com.google.android.maps;

public class MapController {
	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	/** Moves straight to the point; the stand-in has no animation. */
	public void animateTo(GeoPoint point) {
		mMapView.moveTo(point, mMapView.getZoomLevel());
	}

	public void setCenter(GeoPoint point) {
		mMapView.moveTo(point, mMapView.getZoomLevel());
	}

	/** Sets the zoom level, kept within 1 and MapView.MAX_ZOOM; returns the level set. */
	public int setZoom(int zoomLevel) {
		mMapView.moveTo(mMapView.getMapCenter(), zoomLevel);
		return mMapView.getZoomLevel();
	}

	public boolean zoomIn() {
		int old = mMapView.getZoomLevel();
		return setZoom(old + 1) != old;
	}

	public boolean zoomOut() {
		int old = mMapView.getZoomLevel();
		return setZoom(old - 1) != old;
	}
}
