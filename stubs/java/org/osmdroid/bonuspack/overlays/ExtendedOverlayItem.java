/*
 * Stand-in for osmdroid-bonuspack's ExtendedOverlayItem (no registry serves the version the app
 * uses): an OverlayItem whose title and description can change, with a related object for its
 * bubble. The app sets no sub-description or image, so those read as none.
 */
package org.osmdroid.bonuspack.overlays;

import android.content.Context;
import android.graphics.drawable.Drawable;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.OverlayItem;

public class ExtendedOverlayItem extends OverlayItem {

	private String mItemTitle, mDescription;
	private Object mRelatedObject;

	public ExtendedOverlayItem(String aTitle, String aDescription, GeoPoint aGeoPoint, Context context) {
		super(aTitle, aDescription, aGeoPoint);
		mItemTitle = aTitle;
		mDescription = aDescription;
	}

	@Override
	public String getTitle() {
		return mItemTitle;
	}

	public void setTitle(String title) {
		mItemTitle = title;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String description) {
		mDescription = description;
	}

	public String getSubDescription() {
		return null;
	}

	public Drawable getImage() {
		return null;
	}

	public Object getRelatedObject() {
		return mRelatedObject;
	}

	public void setRelatedObject(Object relatedObject) {
		mRelatedObject = relatedObject;
	}

	/** Opens the bubble above the item's marker and brings the item into view. */
	public void showBubble(InfoWindow bubble, MapView mapView) {
		Drawable marker = getMarker(0);
		int offsetY = 0;
		if (marker != null)
			offsetY = getMarkerHotspot() == HotspotPlace.BOTTOM_CENTER ? -marker.getIntrinsicHeight() : -marker.getIntrinsicHeight() / 2;
		bubble.open(this, 0, offsetY);
		mapView.getController().animateTo(getPoint());
	}
}
