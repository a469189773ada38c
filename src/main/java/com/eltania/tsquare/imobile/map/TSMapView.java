package com.eltania.tsquare.imobile.map;

import android.content.Context;
import android.util.AttributeSet;

import org.osmdroid.views.MapView;

/**
 * The map view of the Map screen (R.id.mapView), which the POI lists move and mark. Its tile
 * provider is a MapLabelProvider, so the base map is drawn from the mapsforge tile source Map sets.
 */
public class TSMapView extends MapView {

	public TSMapView(Context context, AttributeSet attrs) {
		super(context, 256, new ResourceProxyImpl(context), new MapLabelProvider(context), null, attrs);
	}
}
