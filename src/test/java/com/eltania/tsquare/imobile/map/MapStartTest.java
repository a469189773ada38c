package com.eltania.tsquare.imobile.map;

import static org.junit.Assert.assertNotNull;

import com.eltania.tsquare.imobile.AppTestRunner;
import com.eltania.tsquare.imobile.ShadowZoomControls;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

@RunWith(AppTestRunner.class)
@Config(shadows = ShadowZoomControls.class)
public class MapStartTest {
	@Test
	public void starts() throws Exception {
		Map map = MapScreen.start(1, "2027-01-30 10:00:00").get();
		MapScreen.fix(13.75, 100.54);
		assertNotNull(map.getMyLocationOverlay().getMyLocation());
	}
}
