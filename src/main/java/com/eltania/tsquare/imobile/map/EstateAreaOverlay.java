/*
 * Draws named polygons on an osmdroid map. addPoint groups geo points under a name, and clearPath
 * drops every group. On each non-shadow pass, draw projects each group to screen pixels, closes it
 * into a path, fills it and then strokes it. One Path and one Point are reused for every area and
 * frame, so draw creates no objects.
 */
package com.eltania.tsquare.imobile.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.Projection;
import org.osmdroid.views.overlay.Overlay;

/**
 * Estate areas: the points added under one estate name, in order, outline one closed area,
 * filled translucent with the fill colour and edged with the line colour.
 */
public class EstateAreaOverlay extends Overlay {

	/**
	 * Areas are drawn in the order their names were first added, so later areas paint over earlier
	 * ones; a repeated name extends its existing outline instead of starting a new one.
	 */
	private final LinkedHashMap<String, ArrayList<GeoPoint>> mAreas = new LinkedHashMap<String, ArrayList<GeoPoint>>();
	private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path mPath = new Path();
	private final Point mPoint = new Point();

	public EstateAreaOverlay(int pLineColor, int pFillColor, Context pContext) {
		super(pContext);
		mLinePaint.setColor(pLineColor);
		mLinePaint.setStyle(Paint.Style.STROKE);
		// The width is 2 dp converted to pixels, e.g. 4 px at density 2.0.
		mLinePaint.setStrokeWidth(2 * pContext.getResources().getDisplayMetrics().density);
		mFillPaint.setColor(pFillColor);
		// Set after setColor, this replaces the fill colour's own alpha with 90 of 255, about 35%
		// opaque.
		mFillPaint.setAlpha(90);
		mFillPaint.setStyle(Paint.Style.FILL);
	}

	public void clearPath() {
		mAreas.clear();
	}

	public void addPoint(String pName, GeoPoint pPoint) {
		ArrayList<GeoPoint> area = mAreas.get(pName);
		if (area == null) {
			area = new ArrayList<GeoPoint>();
			mAreas.put(pName, area);
		}
		area.add(pPoint);
	}

	@Override
	protected void draw(Canvas c, MapView mapView, boolean shadow) {
		// Skipping the shadow pass paints each area once per frame.
		if (shadow)
			return;
		Projection pj = mapView.getProjection();
		for (ArrayList<GeoPoint> area : mAreas.values()) {
			// rewind drops the previous area's contour but keeps the path's allocated storage.
			mPath.rewind();
			for (int i = 0; i < area.size(); i++) {
				pj.toPixels(area.get(i), mPoint);
				if (i == 0)
					mPath.moveTo(mPoint.x, mPoint.y);
				else
					mPath.lineTo(mPoint.x, mPoint.y);
			}
			mPath.close();
			// Fill comes before the outline so the edge stays visible on top.
			c.drawPath(mPath, mFillPaint);
			c.drawPath(mPath, mLinePaint);
		}
	}
}
