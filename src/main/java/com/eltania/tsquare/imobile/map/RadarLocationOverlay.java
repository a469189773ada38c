/*
 * Extends osmdroid's location overlay with an animation. startSweep records a start time and asks
 * for a redraw. draw paints the normal location first and then, while sweeping with a known
 * location, a disc and a 40-degree wedge whose angle comes from the elapsed time. Each such draw
 * schedules the next one 40 ms later, so frames keep coming until stopSweep clears the flag or the
 * location is lost.
 */
package com.eltania.tsquare.imobile.map;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.SystemClock;

import org.osmdroid.ResourceProxy;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.mylocation.IMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;

/**
 * The user's location overlay with a radar sweep: between startSweep and stopSweep a beam turns
 * round the location, once a second, over a translucent disc (Map shows it while it looks for
 * taxis nearby).
 */
public class RadarLocationOverlay extends MyLocationNewOverlay {

	/**
	 * Given in dp and converted with the screen density on every draw, e.g. 160 px at density 2.0.
	 */
	private static final float RADIUS_DP = 80;
	private static final long TURN_MS = 1000;

	private final Paint mDiscPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mBeamPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Point mPoint = new Point();
	private final RectF mOval = new RectF();
	private boolean mSweeping;
	private long mSweepStart;

	public RadarLocationOverlay(IMyLocationProvider pMyLocationProvider, MapView pMapView, ResourceProxy pResourceProxy) {
		super(pMyLocationProvider, pMapView, pResourceProxy);
		// Both paints share the same RGB and differ only in alpha, so the beam shows darker than
		// the disc.
		mDiscPaint.setColor(0x3000A651);
		mBeamPaint.setColor(0x9000A651);
	}

	public void startSweep() {
		mSweeping = true;
		// uptimeMillis is monotonic, so changing the wall clock does not make the sweep jump.
		mSweepStart = SystemClock.uptimeMillis();
		mMapView.postInvalidate();
	}

	public void stopSweep() {
		mSweeping = false;
		mMapView.postInvalidate();
	}

	@Override
	protected void draw(Canvas c, MapView mapView, boolean shadow) {
		// The sweep is painted after the location marker, on top of it.
		super.draw(c, mapView, shadow);
		GeoPoint location = getMyLocation();
		if (shadow || !mSweeping || location == null)
			return;
		mapView.getProjection().toPixels(location, mPoint);
		float radius = RADIUS_DP * mapView.getResources().getDisplayMetrics().density;
		mOval.set(mPoint.x - radius, mPoint.y - radius, mPoint.x + radius, mPoint.y + radius);
		// Elapsed time modulo one turn, scaled to degrees: 2350 ms gives 350 % 1000 = 350, so 350
		// × 360 / 1000 = 126 degrees.
		float angle = ((SystemClock.uptimeMillis() - mSweepStart) % TURN_MS) * 360f / TURN_MS;
		c.drawOval(mOval, mDiscPaint);
		// The wedge spans from angle − 40 to angle, so its leading edge sits at the computed
		// angle; useCenter makes it a pie slice.
		c.drawArc(mOval, angle - 40, 40, true, mBeamPaint);
		// About 25 frames a second; the loop ends once draw returns early.
		mapView.postInvalidateDelayed(40);
	}
}
