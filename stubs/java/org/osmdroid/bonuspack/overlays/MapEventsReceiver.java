/*
 * Stand-in for osmdroid-bonuspack's MapEventsReceiver (no registry serves the version the app
 * uses): what MapEventsOverlay tells of taps and long presses on the map.
 */
package org.osmdroid.bonuspack.overlays;

import org.osmdroid.api.IGeoPoint;

public interface MapEventsReceiver {

	boolean singleTapUpHelper(IGeoPoint p);

	boolean longPressHelper(IGeoPoint p);
}
