// Stand-in for Google Maps v1 (com.google.android.maps), which no registry serves:
// moves and zooms the MapView, without animation.
package com.google.android.maps;

public class MapController {

	private static final int MIN_ZOOM_LEVEL = 1;
	private static final int MAX_ZOOM_LEVEL = 21;

	private final MapView mMapView;

	MapController(MapView mapView) {
		mMapView = mapView;
	}

	public void zoomIn() {
		mMapView.mZoomLevel = Math.min(mMapView.mZoomLevel + 1, MAX_ZOOM_LEVEL);
	}

	public void zoomOut() {
		mMapView.mZoomLevel = Math.max(mMapView.mZoomLevel - 1, MIN_ZOOM_LEVEL);
	}

	public void animateTo(GeoPoint point, Runnable runnable) {
		mMapView.mCenterLat = point.getLatitudeE6() / 1E6;
		mMapView.mCenterLon = point.getLongitudeE6() / 1E6;
		mMapView.invalidate();
		runnable.run();
	}

	/** Zooms in as far as the span, around the map's centre, still fits the view. */
	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		final double halfLatSpan = latSpanE6 / 2E6;
		final double spanX = Projection.mercatorX(lonSpanE6 / 1E6) - Projection.mercatorX(0);
		final double spanY = Projection.mercatorY(Math.max(mMapView.mCenterLat - halfLatSpan, -85))
				- Projection.mercatorY(Math.min(mMapView.mCenterLat + halfLatSpan, 85));
		int zoomLevel = MAX_ZOOM_LEVEL;
		while (zoomLevel > MIN_ZOOM_LEVEL
				&& (spanX * Projection.worldPixels(zoomLevel) > mMapView.getWidth()
					|| spanY * Projection.worldPixels(zoomLevel) > mMapView.getHeight())) {
			zoomLevel--;
		}
		mMapView.mZoomLevel = zoomLevel;
		mMapView.invalidate();
	}
}
