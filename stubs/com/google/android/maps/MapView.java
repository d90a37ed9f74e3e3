// Stand-in for Google Maps v1 (com.google.android.maps), which no registry serves.
// The map draws no tiles: it keeps a centre and a zoom level, draws its overlays
// and hands them every touch event.
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class MapView extends View {

	double mCenterLat = 0, mCenterLon = 0;
	int mZoomLevel = 1;

	private final List<Overlay> mOverlays = new ArrayList<Overlay>();
	private final MapController mController = new MapController(this);
	private final Projection mProjection = new Projection(this);

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public List<Overlay> getOverlays() {
		return mOverlays;
	}

	public MapController getController() {
		return mController;
	}

	public Projection getProjection() {
		return mProjection;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		for (Overlay overlay : mOverlays) {
			overlay.draw(canvas, this, false, getDrawingTime());
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent e) {
		for (Overlay overlay : mOverlays) {
			overlay.onTouchEvent(e, this);
		}
		// Keep the gesture, so that its moves and release come here too.
		return true;
	}
}
