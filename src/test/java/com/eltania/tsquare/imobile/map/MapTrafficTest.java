/*
 * Drives the Map screen under Robolectric to check the traffic overlay and the server-time label
 * together. MapScreen.start(...).get() yields the Map, waitForTime polls until the label shows a
 * clock time, and tileLayers counts the TilesOverlay layers. drawAndWaitForTiles renders the view
 * so the traffic provider asks for tiles, then waits for new /apis/ requests and for the
 * provider's concurrent map to empty. The first test switches traffic off and on by tapping the
 * time label. The second advances the main looper three minutes for auto-refresh, then switches to
 * manual mode and uses the refresh button.
 */
package com.eltania.tsquare.imobile.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.eltania.tsquare.imobile.AppTestRunner;
import com.eltania.tsquare.imobile.R;
import com.eltania.tsquare.imobile.ShadowZoomControls;
import com.eltania.tsquare.imobile.StandIn;
import com.eltania.tsquare.imobile.util.TSUtility;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.TilesOverlay;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(AppTestRunner.class)
@Config(shadows = ShadowZoomControls.class)
public class MapTrafficTest {

	private static final String TIMESTAMP = "/imobile-api/timestamp.php";

	/**
	 * Counts TilesOverlay instances among the map's overlays; the first test expects two with
	 * traffic on and one with it off.
	 */
	private static int tileLayers(Map map) {
		int n = 0;
		for (Overlay o : map.getMapView().getOverlays())
			if (o instanceof TilesOverlay)
				n++;
		return n;
	}

	private static void waitForTime(final TextView time) throws Exception {
		// Two digits, a colon and two digits, e.g. 10:00; "Offline" and "Loading..." don't match,
		// so this waits past those states.
		StandIn.waitFor(() -> time.getText().toString().matches("\\d\\d:\\d\\d"));
	}

	/** Draws the map and waits until the traffic layer has fetched its visible tiles from the stand-in. */
	private static void drawAndWaitForTiles(Map map) throws Exception {
		// Taken before drawing so the wait below needs at least one new tile request, not one left
		// from an earlier draw.
		final int tiles = StandIn.requests("/apis/").length();
		View mapView = map.getMapView();
		// Drawing onto an offscreen bitmap of the view's size makes the overlays ask their
		// providers for the visible tiles.
		mapView.draw(new Canvas(Bitmap.createBitmap(mapView.getWidth(), mapView.getHeight(), Bitmap.Config.ARGB_8888)));
		// Read by reflection from Map's private field; the wait also needs the provider to report
		// its concurrent map empty, not just a new request.
		final TrafficTileProvider provider = ReflectionHelpers.getField(map, "mTrafficTileProvider");
		StandIn.waitFor(() -> StandIn.requests("/apis/").length() > tiles && provider.isConcurrentHashMapEmpty());
	}

	@Test
	public void trafficTilesAndServerTimeShowAndTappingTheTimeSwitchesThemOffAndOn() throws Exception {
		Map map = MapScreen.start(1, "2027-01-30 10:00:00").get();
		TextView time = (TextView) map.findViewById(R.id.timeStampText);
		waitForTime(time);
		assertEquals(2, tileLayers(map)); // labels and traffic
		drawAndWaitForTiles(map);

		// Tapping the time switches traffic off: the label reads Offline and only one tile layer
		// is left.
		time.performClick();
		assertEquals("Offline", time.getText().toString());
		assertEquals(1, tileLayers(map));

		time.performClick();
		assertEquals("Loading...", time.getText().toString());
		waitForTime(time);
		assertEquals(2, tileLayers(map));
	}

	@Test
	public void autoRefreshFetchesTimeAndTilesEveryThreeMinutesAndTheButtonRefreshesByHand() throws Exception {
		Map map = MapScreen.start(1, "2027-01-30 10:00:00").get();
		TextView time = (TextView) map.findViewById(R.id.timeStampText);
		View toggle = map.findViewById(R.id.toggle), refresh = map.findViewById(R.id.refresh_btn);
		waitForTime(time);
		assertEquals(View.INVISIBLE, refresh.getVisibility()); // auto-refresh is on by default
		drawAndWaitForTiles(map);
		// Counted after the first fetch so the three-minute tick must add a new timestamp request.
		final int fetched = StandIn.requests(TIMESTAMP).length();
		// Advances the main looper's clock by three minutes, running the delayed auto-refresh
		// without real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
		StandIn.waitFor(() -> StandIn.requests(TIMESTAMP).length() > fetched);
		waitForTime(time);
		drawAndWaitForTiles(map); // the tiles on disk are fetched again

		// Tapping the toggle turns auto-refresh off and shows a dialog; the refresh button then
		// becomes visible for manual use.
		toggle.performClick();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals(false, TSUtility.getInstance().getTrafficRefreshMode());
		assertEquals(View.VISIBLE, refresh.getVisibility());
		waitForTime(time);
		final int manual = StandIn.requests(TIMESTAMP).length();
		refresh.performClick();
		StandIn.waitFor(() -> StandIn.requests(TIMESTAMP).length() > manual);
		waitForTime(time);
		drawAndWaitForTiles(map);
	}
}
