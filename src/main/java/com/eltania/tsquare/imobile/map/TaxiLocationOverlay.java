/*
 * Overlay that draws the taxi drawable centred on its stored point, projected to pixels on each
 * non-shadow pass. setLocation and the follow flag are plain fields set by the caller. draw never
 * reads the follow flag; it is only stored and handed back by getFollowStatus.
 */
package com.eltania.tsquare.imobile.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import com.eltania.tsquare.imobile.R;

import org.osmdroid.ResourceProxy;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * Marks the tracked taxi at its last known position (none after setLocation(null)). The follow
 * status tells Map whether to keep the map on the taxi.
 */
public class TaxiLocationOverlay extends Overlay {

	private final Drawable mTaxiIcon;
	private final Point mPoint = new Point();
	/**
	 * Null means nothing is drawn.
	 */
	private GeoPoint mLocation;
	private boolean mFollow;

	@SuppressWarnings("deprecation")
	public TaxiLocationOverlay(Context pContext, ResourceProxy pResourceProxy) {
		super(pResourceProxy);
		// The drawable is loaded once; its bounds are reset on every draw.
		mTaxiIcon = pContext.getResources().getDrawable(R.drawable.taxi);
	}

	public void setLocation(GeoPoint pLocation) {
		mLocation = pLocation;
	}

	public void enableFollowLocation() {
		mFollow = true;
	}

	public void disableFollowLocation() {
		mFollow = false;
	}

	public boolean getFollowStatus() {
		return mFollow;
	}

	@Override
	protected void draw(Canvas c, MapView mapView, boolean shadow) {
		if (shadow || mLocation == null)
			return;
		mapView.getProjection().toPixels(mLocation, mPoint);
		// Halves are taken by integer division: a 48×32 icon at pixel (100, 200) gets bounds (76,
		// 184) to (124, 216); an odd size loses one pixel.
		int halfWidth = mTaxiIcon.getIntrinsicWidth() / 2, halfHeight = mTaxiIcon.getIntrinsicHeight() / 2;
		mTaxiIcon.setBounds(mPoint.x - halfWidth, mPoint.y - halfHeight, mPoint.x + halfWidth, mPoint.y + halfHeight);
		mTaxiIcon.draw(c);
	}
}
