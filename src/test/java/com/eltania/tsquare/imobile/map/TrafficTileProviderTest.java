/*
 * Checks TrafficTileProvider on its own, built with the same tile source Map gives it. A first
 * getMapTile returns null and starts a download. The tile then arrives, is logged as one /apis/
 * request carrying zoom, x and y, and is stored under the external storage tile folder. Clearing
 * the memory cache forces a fresh download that rewrites the file. With no active network, the
 * tile is read back from disk with no new request.
 */
package com.eltania.tsquare.imobile.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;

import com.eltania.tsquare.imobile.AppTestRunner;
import com.eltania.tsquare.imobile.StandIn;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.MapTile;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class TrafficTileProviderTest {

	@Test
	public void trafficTileIsDownloadedByZoomXYEachTimeItIsAskedForAndReadFromDiskWhileOffline() throws Exception {
		// as Map.setTrafficTileProvider builds it
		final TrafficTileProvider provider = new TrafficTileProvider(RuntimeEnvironment.getApplication());
		provider.setTileSource(new TSTileSource("RTICTraffic", null, 12, 18, 256, ".png", "https://app.rtic-thai.info/apis/?api=tiles"));
		final MapTile bangkok = new MapTile(14, 12767, 7560);
		int before = StandIn.requests("/apis/").length();

		// The first request misses the memory cache and returns null while the download runs in
		// the background.
		assertNull(provider.getMapTile(bangkok));
		StandIn.waitFor(() -> provider.getMapTile(bangkok) != null);
		assertTrue(provider.isConcurrentHashMapEmpty());
		JSONArray requests = StandIn.requests("/apis/");
		assertEquals(before + 1, requests.length());
		JSONObject query = requests.getJSONObject(before).getJSONObject("query");
		assertEquals("tiles/14/12767/7560", query.getString("api") + "/" + query.getString("zoom") + "/"
				+ query.getString("x") + "/" + query.getString("y"));
		File file = new File(Environment.getExternalStorageDirectory(), "TSquare_IMobile/tiles/RTICTraffic/14/12767/7560.png");
		assertTrue(file.isFile());

		// out of memory, the tile is downloaded again and replaces the file
		file.setLastModified(0);
		provider.clearTileCache();
		StandIn.waitFor(() -> provider.getMapTile(bangkok) != null);
		assertEquals(before + 2, StandIn.requests("/apis/").length());
		assertTrue(file.lastModified() > 0);

		// with no network, the tile comes back from the disk, with no download
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With null active network info the provider must serve the tile from disk, so the request
		// count stays at before + 2.
		shadowOf(cm).setActiveNetworkInfo(null);
		provider.clearTileCache();
		StandIn.waitFor(() -> provider.getMapTile(bangkok) != null);
		assertEquals(before + 2, StandIn.requests("/apis/").length());
	}
}
