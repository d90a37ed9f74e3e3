// Stand-in for Google Maps v1 (com.google.android.maps), which no registry serves:
// something drawn on top of a MapView that may also handle its touch events.
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

public abstract class Overlay {

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
		draw(canvas, mapView, shadow);
		return false;
	}

	public boolean onTouchEvent(MotionEvent e, MapView mapView) {
		return false;
	}
}
