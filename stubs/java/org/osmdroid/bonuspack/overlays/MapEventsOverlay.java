/*
 * Stand-in for osmdroid-bonuspack's MapEventsOverlay (no registry serves the version the app
 * uses): an overlay that draws nothing and passes single taps and long presses on the map, as
 * geographic points, to its receiver.
 */
package org.osmdroid.bonuspack.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class MapEventsOverlay extends Overlay {

	private final MapEventsReceiver mReceiver;

	public MapEventsOverlay(Context context, MapEventsReceiver receiver) {
		super(context);
		mReceiver = receiver;
	}

	@Override
	protected void draw(Canvas c, MapView osmv, boolean shadow) {
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e, MapView mapView) {
		return mReceiver.singleTapUpHelper(mapView.getProjection().fromPixels((int) e.getX(), (int) e.getY()));
	}

	@Override
	public boolean onLongPress(MotionEvent e, MapView mapView) {
		return mReceiver.longPressHelper(mapView.getProjection().fromPixels((int) e.getX(), (int) e.getY()));
	}
}
