// Stand-in for Google Maps v1 (com.google.android.maps), which no registry serves:
// Web Mercator at the MapView's zoom level, with its centre in the middle of the view.
package com.google.android.maps;

import android.graphics.Point;

public class Projection {

	private static final double EQUATOR_METERS = 40075016.686;

	private final MapView mMapView;

	Projection(MapView mapView) {
		mMapView = mapView;
	}

	static double worldPixels(int zoomLevel) {
		return 256.0 * Math.pow(2, zoomLevel);
	}

	/** Mercator x of a longitude, from 0 to 1 around the world. */
	static double mercatorX(double lon) {
		return (lon + 180.0) / 360.0;
	}

	/** Mercator y of a latitude, from 0 (north) to 1 (south). */
	static double mercatorY(double lat) {
		final double sin = Math.sin(Math.toRadians(lat));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null) {
			out = new Point();
		}
		final double size = worldPixels(mMapView.mZoomLevel);
		out.x = (int) Math.round((mercatorX(in.getLongitudeE6() / 1E6) - mercatorX(mMapView.mCenterLon)) * size)
				+ mMapView.getWidth() / 2;
		out.y = (int) Math.round((mercatorY(in.getLatitudeE6() / 1E6) - mercatorY(mMapView.mCenterLat)) * size)
				+ mMapView.getHeight() / 2;
		return out;
	}

	public GeoPoint fromPixels(int x, int y) {
		final double size = worldPixels(mMapView.mZoomLevel);
		final double mercatorX = mercatorX(mMapView.mCenterLon) + (x - mMapView.getWidth() / 2) / size;
		final double mercatorY = mercatorY(mMapView.mCenterLat) + (y - mMapView.getHeight() / 2) / size;
		final double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * mercatorY))));
		final double lon = mercatorX * 360.0 - 180.0;
		return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
	}

	public float metersToEquatorPixels(float meters) {
		return (float) (meters / EQUATOR_METERS * worldPixels(mMapView.mZoomLevel));
	}
}
