/*
 * Stand-in for osmdroid-bonuspack's ItemizedOverlayWithBubble (no registry serves the version the
 * app uses): an ItemizedIconOverlay that opens its InfoWindow on the item tapped.
 */
package org.osmdroid.bonuspack.overlays;

import android.content.Context;

import java.util.List;

import org.osmdroid.ResourceProxy;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;

public class ItemizedOverlayWithBubble<Item extends ExtendedOverlayItem> extends ItemizedIconOverlay<Item> {

	private final InfoWindow mBubble;

	public ItemizedOverlayWithBubble(Context context, List<Item> list, MapView mapView, ResourceProxy resourceProxy, InfoWindow bubble) {
		super(list, new ItemizedIconOverlay.OnItemGestureListener<Item>() {
			@Override
			public boolean onItemSingleTapUp(int index, Item item) {
				return false;
			}

			@Override
			public boolean onItemLongPress(int index, Item item) {
				return false;
			}
		}, resourceProxy);
		mBubble = bubble;
	}

	@Override
	protected boolean onSingleTapUpHelper(int index, Item item, MapView mapView) {
		item.showBubble(mBubble, mapView);
		return true;
	}
}
