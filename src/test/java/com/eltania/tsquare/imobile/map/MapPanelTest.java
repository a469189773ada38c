/*
 * Tests Map's sliding POI panel: its tab pager, each category page's enable button, the Option
 * page's toggles, the refresh button, and how the CCTV bubble affects traffic tiles. allOff turns
 * every category off through TSUtility before each test, and defaults resets the flags afterwards,
 * because TSUtility.getInstance state carries across tests. start launches Map with a fix at
 * MapScreen's default position, then looks up the pager and the tab strip. Markers, bubbles and
 * items are read from Map's private fields by names built from CATEGORIES, so the array order must
 * match the tabs, TOGGLES and those field names.
 */
package com.eltania.tsquare.imobile.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.eltania.tsquare.imobile.AppTestRunner;
import com.eltania.tsquare.imobile.R;
import com.eltania.tsquare.imobile.ShadowZoomControls;
import com.eltania.tsquare.imobile.StandIn;
import com.eltania.tsquare.imobile.util.TSUtility;
import com.markupartist.android.widget.PullToRefreshListView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.bonuspack.location.POI;
import org.osmdroid.bonuspack.overlays.ExtendedOverlayItem;
import org.osmdroid.bonuspack.overlays.InfoWindow;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The POI panel of Map, started behind the gate with a fix at Siam, Bangkok. */
@RunWith(AppTestRunner.class)
@Config(shadows = ShadowZoomControls.class)
public class MapPanelTest {

	/** The categories in tab order, as Map's fields and TSUtility's flags name them, and their Option toggles. */
	private static final String[] CATEGORIES = { "Wongnai", "Wiki", "Junction", "CCTV", "Estate", "GasolineE85", "GasolineLPG",
			"GasolineNGV", "Parking", "Event" };
	/**
	 * Index i here is the toggle for CATEGORIES[i].
	 */
	private static final int[] TOGGLES = { R.id.wongnai_button, R.id.wiki_button, R.id.junction_button, R.id.cctv_button,
			R.id.estate_button, R.id.gasoline_e85_button, R.id.gasoline_lpg_button, R.id.gasoline_ngv_button, R.id.parking_button,
			R.id.event_button };
	private final TSUtility mUtil = TSUtility.getInstance();
	private Map mMap;
	private ViewPager mPager;
	private ViewGroup mTabs;

	@Before
	public void allOff() {
		mUtil.setAppContext(RuntimeEnvironment.getApplication());
		mUtil.setPreference();
		enable(false);
	}

	@After
	public void defaults() {
		enable(false);
		// Junction and CCTV are turned back on after the all-off, unlike the others.
		mUtil.setJunctionEnable(true);
		mUtil.setCCTVEnable(true);
		mUtil.setExpireDate(null);
	}

	private void enable(boolean on) {
		for (String c : CATEGORIES)
			ReflectionHelpers.callInstanceMethod(mUtil, "set" + c + "Enable", ClassParameter.from(boolean.class, on));
	}

	/** Started as SplashScreen.Next() leaves things (it also gives TSUtility the expiry date). */
	private void start() throws Exception {
		mUtil.setExpireDate("2027-01-30 10:00:00");
		mMap = MapScreen.start(1, "2027-01-30 10:00:00").get();
		MapScreen.fix(MapScreen.LATITUDE, MapScreen.LONGITUDE);
		mPager = (ViewPager) mMap.findViewById(R.id.pager);
		// The strip's first child holds one view per tab.
		mTabs = (ViewGroup) ((ViewGroup) mMap.findViewById(R.id.scrollingTabs)).getChildAt(0);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private <T> T field(String name) {
		return ReflectionHelpers.getField(mMap, name);
	}

	private ItemizedIconOverlay<?> markers(int i) {
		// For example, index 3 reads mPOICCTVOverlay.
		return field("mPOI" + CATEGORIES[i] + "Overlay");
	}

	private java.util.Map<?, ?> estateAreas() {
		return ReflectionHelpers.getField(field("mEstateAreaOverlay"), "mAreas");
	}

	/** The pager's page at a position (FragmentPagerAdapter's tag). */
	private View page(int i) {
		// FragmentPagerAdapter tags each fragment with the pager id and position. A page the pager
		// has not created has no fragment, and this throws NullPointerException.
		return mMap.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i).getView();
	}

	/** Lets the panel's slide run to its end. */
	private static void settle(SlidingUpPanelLayout panel) {
		// Thirty 50 ms steps cover 1.5 seconds. Nothing draws, so computeScroll is called by hand
		// to move the slide on.
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			panel.computeScroll();
		}
	}

	@Test
	public void firstOpenShowsOptionAnchoredAndTheHandleAndTabsMoveThePanel() throws Exception {
		start();
		SlidingUpPanelLayout panel = (SlidingUpPanelLayout) mMap.findViewById(R.id.slidingUpPanelLayout);
		settle(panel);
		// The first open lands on page 10, the Option page after the ten categories, and marks the
		// first open as done.
		assertEquals(10, mPager.getCurrentItem());
		assertTrue(panel.isAnchored());
		assertFalse(mUtil.getFirstOpen());
		View handle = mMap.findViewById(R.id.slidingButton);
		// Each handle click moves the panel on: anchored, then expanded, then collapsed, then
		// anchored again.
		handle.performClick();
		settle(panel);
		assertTrue(panel.isExpanded());
		handle.performClick();
		settle(panel);
		assertFalse(panel.isExpanded() || panel.isAnchored());
		handle.performClick();
		settle(panel);
		assertTrue(panel.isAnchored());
		// Eleven tabs: ten categories plus Option.
		assertEquals(11, mTabs.getChildCount());
		for (int i = 0; i < 11; i++) {
			mTabs.getChildAt(i).performClick();
			idle();
			assertEquals(i, mPager.getCurrentItem());
			assertTrue(page(i).isShown());
		}
		// Later opens start on the first page with the panel down.
		start();
		panel = (SlidingUpPanelLayout) mMap.findViewById(R.id.slidingUpPanelLayout);
		settle(panel);
		assertEquals(0, mPager.getCurrentItem());
		assertFalse(panel.isExpanded() || panel.isAnchored());
	}

	/**
	 * Each category enabled on its page: markers (estates also their outlines), a row per marker, a
	 * row tap moves the map there and opens that marker's bubble, a bubble tap zooms to 17 on it (or,
	 * for Wongnai and Wiki, whose POIs carry no location, opens the page).
	 */
	@Test
	public void eachCategoryLoadsMarksAndOpensItsBubble() throws Exception {
		start();
		TSMapView mapView = mMap.getMapView();
		for (int i = 0; i < CATEGORIES.length; i++) {
			final int c = i;
			mTabs.getChildAt(i).performClick();
			idle();
			page(i).findViewById(R.id.enablebutton).performClick();
			PullToRefreshListView list = (PullToRefreshListView) page(i).findViewById(R.id.listView);
			// Markers and list adapter are filled separately, so the wait covers both.
			StandIn.waitFor(() -> markers(c).size() > 0 && list.getAdapter() != null);
			ListAdapter rows = list.getAdapter();
			// One more row than markers, for the pull-to-refresh list's header row.
			assertEquals(CATEGORIES[i], markers(i).size() + 1, rows.getCount());
			// Past the header, position 2 is the second marker, which is why index 1 is read
			// below.
			list.performItemClick(rows.getView(2, null, list), 2, rows.getItemId(2));
			idle();
			InfoWindow bubble = field("m" + CATEGORIES[i] + "InfoBubble");
			assertTrue(CATEGORIES[i], bubble.isOpen());
			ExtendedOverlayItem item = ((ExtendedOverlayItem[]) field("s" + CATEGORIES[i] + "Item"))[1];
			View shown = ReflectionHelpers.getField(bubble, "mView");
			assertEquals(item.getTitle(), ((TextView) shown.findViewById(R.id.bubble_title)).getText().toString());
			// Two seconds plus computeScroll let the animated move finish; 2e-3 degrees allows for
			// small rounding.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			mapView.computeScroll();
			assertEquals(item.getPoint().getLatitude(), mapView.getMapCenter().getLatitude(), 2e-3);
			shown.performClick();
			idle();
			assertFalse(bubble.isOpen());
			POI poi = (POI) item.getRelatedObject();
			if (poi.mLocation == null) {
				Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				assertEquals(Uri.parse(poi.mUrl), web.getData());
			} else {
				assertEquals(17, mapView.getZoomLevel());
				assertEquals(item.getPoint().getLatitude(), mapView.getMapCenter().getLatitude(), 1e-5);
				// Zoom goes back to 14 so each category starts from the same level.
				mapView.getController().setZoom(14);
			}
		}
		// Enabling Estate also fills its outline areas.
		assertFalse(estateAreas().isEmpty());
		assertEquals(View.VISIBLE, mMap.findViewById(R.id.refreshPoiButton).getVisibility());
	}

	@Test
	public void optionTogglesAddAndClearMarkersAndRefreshReloadsThem() throws Exception {
		start();
		View option = page(10), refresh = mMap.findViewById(R.id.refreshPoiButton);
		// Invisible, not gone, while every category is off.
		assertEquals(View.INVISIBLE, refresh.getVisibility());
		for (int i = 0; i < CATEGORIES.length; i++) {
			final int c = i;
			option.findViewById(TOGGLES[i]).performClick();
			StandIn.waitFor(() -> markers(c).size() > 0);
			assertEquals(View.VISIBLE, refresh.getVisibility());
		}
		assertFalse(estateAreas().isEmpty());

		// Item arrays are kept by identity. After the refresh, each field must point to a new
		// array, which shows that every category reloaded.
		Object[] shown = new Object[CATEGORIES.length];
		for (int i = 0; i < CATEGORIES.length; i++)
			shown[i] = field("s" + CATEGORIES[i] + "Item");
		refresh.performClick();
		assertEquals(mMap.getString(R.string.poi_refresh), ShadowToast.getTextOfLatestToast());
		for (int i = 0; i < CATEGORIES.length; i++) {
			final int c = i;
			StandIn.waitFor(() -> field("s" + CATEGORIES[c] + "Item") != shown[c]);
		}

		for (int i = 0; i < CATEGORIES.length; i++) {
			option.findViewById(TOGGLES[i]).performClick();
			idle();
			// Turning a toggle off clears its markers by the next idle, without waiting.
			assertEquals(CATEGORIES[i], 0, markers(i).size());
		}
		assertTrue(estateAreas().isEmpty());
		assertEquals(View.INVISIBLE, refresh.getVisibility());
	}

	@Test
	public void cctvBubblePausesTrafficDownloadsWhileItsSnapshotLoads() throws Exception {
		start();
		// The CCTV bubble switches this provider's useDataConnection off and on.
		TrafficTileProvider traffic = field("mTrafficTileProvider");
		mTabs.getChildAt(3).performClick();
		idle();
		page(3).findViewById(R.id.enablebutton).performClick();
		PullToRefreshListView list = (PullToRefreshListView) page(3).findViewById(R.id.listView);
		StandIn.waitFor(() -> markers(3).size() > 0 && list.getAdapter() != null);
		assertTrue(traffic.useDataConnection());
		// Position 1 is the first marker, just after the header row.
		list.performItemClick(null, 1, 0);
		// Runs at most 100 main-looper tasks one at a time, stopping once downloads pause. This
		// way the paused state is seen before the snapshot load ends and resumes them.
		for (int i = 0; i < 100 && traffic.useDataConnection(); i++)
			shadowOf(Looper.getMainLooper()).runOneTask();
		assertTrue(((InfoWindow) field("mCCTVInfoBubble")).isOpen());
		assertFalse(traffic.useDataConnection());
		// Downloads resume after the snapshot has loaded.
		StandIn.waitFor(() -> traffic.useDataConnection());
	}
}
