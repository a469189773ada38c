/*
 * Stand-in for osmdroid-bonuspack's InfoWindow (no registry serves the version the app uses): a
 * bubble view inflated from a layout and shown on the map at an item's point through
 * MapView.LayoutParams, bottom centre above the item.
 */
package org.osmdroid.bonuspack.overlays;

import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

public abstract class InfoWindow {

	protected View mView;
	protected boolean mIsVisible;
	protected MapView mMapView;

	public InfoWindow(int layoutResId, MapView mapView) {
		mMapView = mapView;
		mIsVisible = false;
		LayoutInflater inflater = (LayoutInflater) mapView.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mView = inflater.inflate(layoutResId, (ViewGroup) mapView.getParent(), false);
	}

	/** Fills the bubble from the item and shows it at the item's point, moved by the offsets in pixels. */
	public void open(ExtendedOverlayItem item, int offsetX, int offsetY) {
		close();
		onOpen(item);
		MapView.LayoutParams lp = new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
				MapView.LayoutParams.WRAP_CONTENT, item.getPoint(), MapView.LayoutParams.BOTTOM_CENTER, offsetX, offsetY);
		mMapView.addView(mView, lp);
		mIsVisible = true;
	}

	public void close() {
		if (mIsVisible) {
			mIsVisible = false;
			((ViewGroup) mView.getParent()).removeView(mView);
			onClose();
		}
	}

	public boolean isOpen() {
		return mIsVisible;
	}

	public abstract void onOpen(ExtendedOverlayItem item);

	public abstract void onClose();

	protected Point pointFromGeoPoint(GeoPoint gp, MapView mapView) {
		return mapView.getProjection().toPixels(gp, null);
	}

	protected GeoPoint geoPointFromScreenCoords(int x, int y, MapView mapView) {
		return (GeoPoint) mapView.getProjection().fromPixels(x, y);
	}
}
