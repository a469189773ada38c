/*
 * Exercises each point-of-interest category fragment as Map uses it, inside a bare
 * FragmentActivity holding a TSMapView above a FrameLayout that fragments are added to. A
 * MyLocationNewOverlay is fed a fixed GPS fix. Fragments report to the test through mHandler,
 * which copies every Message into mMessages so waitFor can poll for a given what. checkCategory
 * runs the common path: enable, load, sort by distance, refresh, tap a row to pan the map, then
 * open the category's bubble on a marker built the way Map builds it. The other tests cover failed
 * loads, row recycling, point bubbles, option toggles, an empty event feed, fuel filtering and
 * CCTV name language.
 */
package com.eltania.tsquare.imobile.poi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.eltania.tsquare.imobile.AppTestRunner;
import com.eltania.tsquare.imobile.R;
import com.eltania.tsquare.imobile.ShadowZoomControls;
import com.eltania.tsquare.imobile.StandIn;
import com.eltania.tsquare.imobile.map.TSMapView;
import com.eltania.tsquare.imobile.ui.CCTVInfoWindow;
import com.eltania.tsquare.imobile.ui.POIInfoWindow;
import com.eltania.tsquare.imobile.ui.PointInfoWindow;
import com.eltania.tsquare.imobile.ui.WikiInfoWindow;
import com.eltania.tsquare.imobile.ui.WongnaiInfoWindow;
import com.eltania.tsquare.imobile.util.TSUtility;
import com.markupartist.android.widget.PullToRefreshListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.DefaultResourceProxyImpl;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.bonuspack.location.POI;
import org.osmdroid.bonuspack.overlays.ExtendedOverlayItem;
import org.osmdroid.bonuspack.overlays.InfoWindow;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.mylocation.IMyLocationConsumer;
import org.osmdroid.views.overlay.mylocation.IMyLocationProvider;
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** Each POI category's list and bubble, made and joined as Map makes and joins them, with a fix at Siam, Bangkok. */
@RunWith(AppTestRunner.class)
@Config(shadows = ShadowZoomControls.class)
public class POIListsTest {

	/**
	 * Used both as the GPS fix and as the centre for the adapter queries.
	 */
	private static final double LAT = 13.7456, LNG = 100.5341;
	/**
	 * View id given to the list container; show adds each fragment under it.
	 */
	private static final int LIST = 0x7f0f0001;
	private final TSUtility mUtil = TSUtility.getInstance();
	private final List<Message> mMessages = new ArrayList<Message>();
	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Message.obtain(msg) takes a copy because the looper recycles the original once
			// handleMessage returns.
			mMessages.add(Message.obtain(msg));
		}
	};
	private FragmentActivity mActivity;
	private TSMapView mMapView;
	private MyLocationNewOverlay mMyLoc;

	@Before
	public void setUp() {
		mUtil.setAppContext(RuntimeEnvironment.getApplication());
		mUtil.setPreference();
		mUtil.setLanguage("en");
		// Every category flag starts off, so each enable tap turns one on from a known state.
		mUtil.setWongnaiEnable(false); mUtil.setWikiEnable(false); mUtil.setJunctionEnable(false); mUtil.setCCTVEnable(false);
		mUtil.setEstateEnable(false); mUtil.setGasolineE85Enable(false); mUtil.setGasolineLPGEnable(false);
		mUtil.setGasolineNGVEnable(false); mUtil.setParkingEnable(false); mUtil.setEventEnable(false);
		mActivity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		LinearLayout root = new LinearLayout(mActivity);
		root.setOrientation(LinearLayout.VERTICAL);
		mMapView = new TSMapView(mActivity, null);
		// Map and list each get MATCH_PARENT width, zero height and weight 1, splitting the screen
		// in half so both are measured.
		root.addView(mMapView, new LinearLayout.LayoutParams(-1, 0, 1));
		FrameLayout list = new FrameLayout(mActivity);
		list.setId(LIST);
		root.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));
		mActivity.setContentView(root);
		mMapView.getController().setZoom(14);
		mMyLoc = new MyLocationNewOverlay(new IMyLocationProvider() {
			public boolean startLocationProvider(IMyLocationConsumer consumer) {
				return true;
			}

			public void stopLocationProvider() {
			}

			// Always returns the Siam fix, so follow-location centres the map there.
			public Location getLastKnownLocation() {
				Location fix = new Location("gps");
				fix.setLatitude(LAT);
				fix.setLongitude(LNG);
				return fix;
			}
		}, mMapView, new DefaultResourceProxyImpl(mActivity));
		mMyLoc.enableMyLocation();
		mMyLoc.enableFollowLocation();
		// Runs queued main-looper work so the overlay and layout settle before a test starts.
		idle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void show(Fragment fragment) {
		// commit is asynchronous; idling the main looper runs the transaction so getView is
		// non-null afterwards.
		mActivity.getSupportFragmentManager().beginTransaction().add(LIST, fragment).commit();
		idle();
	}

	private Message waitFor(final int what) throws Exception {
		// Polls until any message with this what arrives, then returns the first such copy;
		// messages with other whats stay in mMessages.
		StandIn.waitFor(() -> mMessages.stream().anyMatch(m -> m.what == what));
		return mMessages.stream().filter(m -> m.what == what).findFirst().get();
	}

	/** The marker Map's setupPOI<Category>Overlay makes for an entry (its POI has mLocation only when located). */
	private static ExtendedOverlayItem marker(String title, String description, GeoPoint point, boolean located, double metres,
			String url, String thumbnail) {
		ExtendedOverlayItem item = new ExtendedOverlayItem(title, description, point, RuntimeEnvironment.getApplication());
		// POI id 0; distance, URL and thumbnail are set as Map sets them.
		POI poi = new POI(0);
		poi.mDistance = metres;
		poi.mUrl = url;
		poi.mThumbnailPath = thumbnail;
		if (located)
			poi.mLocation = point;
		item.setRelatedObject(poi);
		return item;
	}

	/**
	 * Enable loads the feed (the handler gets what 2, then what 0 with the list), rows come nearest
	 * first with their distance, pull-to-refresh loads again, a row tap moves the map there and
	 * sends what 1 with its position, and the bubble opens on that entry's marker.
	 */
	private void checkCategory(Fragment fragment, String feed, BooleanSupplier enabled, Function<Object, ExtendedOverlayItem> marker,
			InfoWindow bubble, String description) throws Exception {
		show(fragment);
		View enable = fragment.getView().findViewById(R.id.enablebutton);
		PullToRefreshListView list = (PullToRefreshListView) fragment.getView().findViewById(R.id.listView);
		assertEquals(View.VISIBLE, enable.getVisibility());
		enable.performClick();
		assertTrue(enabled.getAsBoolean());
		// The what-0 message carries the loaded entries as its obj.
		ArrayList<?> entries = (ArrayList<?>) waitFor(0).obj;
		// The first message received must be what 2, sent before the list arrived.
		assertEquals(2, mMessages.get(0).what);
		ListAdapter rows = list.getAdapter();
		// The adapter counts one more row than there are entries, the header, so entry i sits at
		// row i + 1.
		assertEquals(entries.size() + 1, rows.getCount());
		assertTrue(entries.size() >= 3);
		// Map finds a tapped row's marker by its position in the list it got.
		assertSame(entries.get(1), rows.getItem(2));
		// Distances must not decrease down the list: rows of 0.42, 0.42, 1.05 pass, while 1.05
		// before 0.42 fails; each text must look like 1.50 km. with two decimals.
		double last = 0;
		for (int i = 1; i < rows.getCount(); i++) {
			String distance = ((TextView) rows.getView(i, null, list).findViewById(R.id.distance)).getText().toString();
			assertTrue(distance, distance.matches("\\d+\\.\\d\\d km\\."));
			assertTrue(distance, Double.parseDouble(distance.split(" ")[0]) >= last);
			last = Double.parseDouble(distance.split(" ")[0]);
		}
		// Once the category is enabled, its enable button is hidden.
		assertEquals(View.GONE, enable.getVisibility());

		// Categories with a null feed are checked only for a new what 0, not for a request count.
		int requests = feed == null ? 0 : StandIn.requests(feed).length();
		// Cleared so waitFor(0) sees the refresh's message, not the one from the first load.
		mMessages.clear();
		list.onRefresh();
		waitFor(0);
		if (feed != null)
			assertEquals(requests + 1, StandIn.requests(feed).length());

		mMessages.clear();
		View row = rows.getView(2, null, list);
		// Tapping row 2 (entry 1) must turn off follow-location, else the fix would pull the map
		// back to Siam; it must also send position 2 as arg1.
		list.performItemClick(row, 2, rows.getItemId(2));
		assertFalse(mMyLoc.isFollowLocationEnabled());
		assertEquals(2, waitFor(1).arg1);
		ExtendedOverlayItem item = marker.apply(entries.get(1));
		// Two seconds of looper time let the animated pan run; computeScroll then applies any
		// pending scroller offset before the centre is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		mMapView.computeScroll();
		IGeoPoint centre = mMapView.getMapCenter();
		// Within 0.002 degrees of the marker, about 220 m of latitude.
		assertEquals(item.getPoint().getLatitude(), centre.getLatitude(), 2e-3);
		assertEquals(item.getPoint().getLongitude(), centre.getLongitude(), 2e-3);

		mMessages.clear();
		item.showBubble(bubble, mMapView);
		assertTrue(bubble.isOpen());
		assertEquals(item.getTitle(), ((TextView) mMapView.findViewById(R.id.bubble_title)).getText().toString());
		TextView shownDescription = (TextView) mMapView.findViewById(R.id.bubble_description);
		// A null description means the bubble must hide its description line.
		assertEquals(description == null ? View.GONE : View.VISIBLE, shownDescription.getVisibility());
		if (description != null)
			assertEquals(description, shownDescription.getText().toString());
		// The bubble's distance text must match that of the tapped row.
		assertEquals(((TextView) row.findViewById(R.id.distance)).getText(),
				((TextView) mMapView.findViewById(R.id.distance)).getText().toString());
	}

	@Test
	public void wongnai() throws Exception {
		// A one-slot array lets the lambda hand out its marker for the rating check after
		// checkCategory returns.
		final ExtendedOverlayItem[] shown = new ExtendedOverlayItem[1];
		checkCategory(WongnaiListView.newInstance(mMapView, mMyLoc, mHandler), "/restaurants.json", mUtil::getWongnaiEnable, o -> {
			Wongnai w = (Wongnai) o;
			shown[0] = marker(w.name, w.catagory, new GeoPoint(w.latitude, w.longitude), false, w.distance, w.url, w.thumbnail);
			((POI) shown[0].getRelatedObject()).mRate = w.rate;
			return shown[0];
		}, new WongnaiInfoWindow(R.drawable.wongnai_header, R.layout.poi_bubble_rate, mMapView), "Food court");
		assertEquals("MBK Food Island", shown[0].getTitle());
		// The rating is read from the bubble view and must match exactly, as the delta is 0.
		assertEquals(3.5f, ((RatingBar) mMapView.findViewById(R.id.bubble_rate)).getRating(), 0);
	}

	@Test
	public void wiki() throws Exception {
		checkCategory(WikiListView.newInstance(mMapView, mMyLoc, mHandler), "/findNearbyWikipediaJSON", mUtil::getWikiEnable, o -> {
			POI p = (POI) o;
			// The entry's distance is in kilometres and the marker takes metres, e.g. 1.5 becomes
			// 1500.0.
			return marker(p.mType, "", p.mLocation, false, p.mDistance * 1000.0, p.mUrl, p.mThumbnailPath);
		}, new WikiInfoWindow(R.drawable.wiki_header, R.layout.poi_bubble, mMapView), "http://en.wikipedia.org/wiki/Jim_Thompson_House");
	}

	@Test
	public void junctions() throws Exception {
		// No feed path is given, so checkCategory checks only that a refresh sends what 0 again.
		checkCategory(JunctionListView.newInstance(mMapView, mMyLoc, mHandler), null, mUtil::getJunctionEnable, o -> {
			Junction j = (Junction) o;
			return marker(j.name, "", new GeoPoint(j.latitude, j.longitude), true, j.distance * 1000.0, null, "");
		}, new POIInfoWindow(R.drawable.junction_header, R.layout.poi_bubble, mMapView), null);
	}

	@Test
	public void cctv() throws Exception {
		CCTVInfoWindow bubble = new CCTVInfoWindow(R.drawable.cctv_header, R.layout.poi_bubble, mMapView);
		// Given mHandler so the bubble's messages land in mMessages along with the list's.
		bubble.setDirectionHandler(mHandler);
		checkCategory(CCTVListView.newInstance(mMapView, mMyLoc, mHandler), "/traffic-app/getCCTV.php", mUtil::getCCTVEnable, o -> {
			CCTV c = (CCTV) o;
			return marker(c.name, "", new GeoPoint(c.latitude, c.longitude), true, c.distance * 1000.0, c.list, c.thumbnail);
		}, bubble, null);
		// The snapshot replaces the icon while the map's downloads pause: what 0, then what 1 once it is in.
		ImageView image = (ImageView) mMapView.findViewById(R.id.bubble_image);
		Drawable icon = image.getDrawable();
		waitFor(1);
		// mMessages was cleared before the bubble opened, so index 0 is the first message of the
		// snapshot load.
		assertEquals(0, mMessages.get(0).what);
		assertNotSame(icon, image.getDrawable());
	}

	@Test
	public void estates() throws Exception {
		checkCategory(EstateListView.newInstance(mMapView, mMyLoc, mHandler), null, mUtil::getEstateEnable, o -> {
			Estate e = (Estate) o;
			return marker(e.name, "", new GeoPoint(e.latitude, e.longitude), true, e.distance * 1000.0, null, "");
		}, new POIInfoWindow(R.drawable.estate_header, R.layout.poi_bubble, mMapView), null);
	}

	/**
	 * Shared by the three fuel tests; each station keeps its own description.
	 */
	private static ExtendedOverlayItem station(Object o) {
		Gasoline g = (Gasoline) o;
		return marker(g.name, g.description, new GeoPoint(g.latitude, g.longitude), true, g.distance * 1000.0, null, g.thumbnail);
	}

	@Test
	public void e85() throws Exception {
		checkCategory(GasolineE85ListView.newInstance(mMapView, mMyLoc, mHandler), "/tsquare-traffic-app/get_oil_station.php",
				mUtil::getGasolineE85Enable, POIListsTest::station,
				new POIInfoWindow(R.drawable.gasoline_e85_header, R.layout.poi_bubble, mMapView), "E85, E20, Gasohol 95");
	}

	@Test
	public void lpg() throws Exception {
		// Thai is set so the expected description is the Thai one.
		mUtil.setLanguage("th");
		checkCategory(GasolineLPGListView.newInstance(mMapView, mMyLoc, mHandler), "/tsquare-traffic-app/get_oil_station.php",
				mUtil::getGasolineLPGEnable, POIListsTest::station,
				new POIInfoWindow(R.drawable.gasoline_lpg_header, R.layout.poi_bubble, mMapView), "แอลพีจี");
	}

	@Test
	public void ngv() throws Exception {
		checkCategory(GasolineNGVListView.newInstance(mMapView, mMyLoc, mHandler), "/tsquare-traffic-app/get_oil_station.php",
				mUtil::getGasolineNGVEnable, POIListsTest::station,
				new POIInfoWindow(R.drawable.gasoline_ngv_header, R.layout.poi_bubble, mMapView), "NGV, open 24 hours");
	}

	@Test
	public void parkings() throws Exception {
		checkCategory(ParkingListView.newInstance(mMapView, mMyLoc, mHandler), "/tsquare-traffic-app/get_npd_parking.php",
				mUtil::getParkingEnable, o -> {
			Parking p = (Parking) o;
			String content = "Operation time : " + p.operation_hour + "\nParking Lot : " + p.parking_lot + "\nParking Fee : \n" + p.parking_fee + "\n";
			return marker(p.name, content, new GeoPoint(p.latitude, p.longitude), true, p.distance * 1000.0, null, p.thumbnail);
		}, new POIInfoWindow(R.drawable.npd_parking_header, R.layout.poi_bubble, mMapView),
				"Operation time : 04:30-21:00\nParking Lot : 450\nParking Fee : \n15 Baht per hour\n");
	}

	@Test
	public void events() throws Exception {
		checkCategory(EventListView.newInstance(mMapView, mMyLoc, mHandler), "/tsquare-traffic-app/get_special_event3.php",
				mUtil::getEventEnable, o -> {
			Event e = (Event) o;
			return marker(e.name, e.description, new GeoPoint(e.latitude, e.longitude), true, e.distance * 1000.0, null, "");
		}, new POIInfoWindow(R.drawable.event_header, R.layout.poi_bubble, mMapView), "Ratchadamnoen Avenue closed 06:00-12:00");
	}

	@Test
	public void aFailedLoadEndsTheRefreshAndKeepsTheListToPullAgain() throws Exception {
		StandIn.set("feeds=down"); // the culture service has no stand-in at all
		try {
			// Each fragment must end its failed load with the spinner gone and the list still
			// shown, and a later pull must leave the refreshing state.
			for (Fragment fragment : List.of(CCTVListView.newInstance(mMapView, mMyLoc, mHandler),
					EventListView.newInstance(mMapView, mMyLoc, mHandler), GasolineE85ListView.newInstance(mMapView, mMyLoc, mHandler),
					GasolineLPGListView.newInstance(mMapView, mMyLoc, mHandler), GasolineNGVListView.newInstance(mMapView, mMyLoc, mHandler),
					ParkingListView.newInstance(mMapView, mMyLoc, mHandler), WikiListView.newInstance(mMapView, mMyLoc, mHandler),
					WongnaiListView.newInstance(mMapView, mMyLoc, mHandler), CultureListView.newInstance(mMapView, mMyLoc, mHandler))) {
				show(fragment);
				View progress = fragment.getView().findViewById(R.id.progressbar);
				fragment.getView().findViewById(R.id.enablebutton).performClick();
				StandIn.waitFor(() -> progress.getVisibility() == View.GONE);
				PullToRefreshListView list = (PullToRefreshListView) fragment.getView().findViewById(R.id.listView);
				assertEquals(View.VISIBLE, list.getVisibility());
				list.onRefresh();
				StandIn.waitFor(() -> !list.isRefreshing());
			}
		} finally {
			// Restored even when an assertion fails, so later tests see working feeds.
			StandIn.set("feeds=up");
		}
	}

	@Test
	public void aRecycledRowHidesTheDistanceOfAnEntryWithNone() {
		ArrayList<Culture> cultures = new ArrayList<Culture>();
		// A distance of 1500 shows as 1.50 km.; the second entry's 0 is the entry with no
		// distance.
		cultures.add(new Culture(1, LAT, LNG, 1500, "Jim Thompson House", "museum", "", "", ""));
		cultures.add(new Culture(2, LAT, LNG, 0, "Wat Pathum Wanaram", "temple", "", "", ""));
		CultureItemAdapter adapter = new CultureItemAdapter(mActivity, R.layout.poi_pane, cultures);
		View row = adapter.getView(0, null, null);
		assertEquals("1.50 km.", ((TextView) row.findViewById(R.id.distance)).getText().toString());
		// Passing the first row as convertView must reuse it, so the hidden distance shows the
		// adapter resets a recycled row.
		assertSame(row, adapter.getView(1, row, null));
		assertEquals(View.GONE, row.findViewById(R.id.distance).getVisibility());
	}

	@Test
	public void eachPointBubbleWritesAndShowsItsOwnPoint() {
		EditText start = new EditText(mActivity), destination = new EditText(mActivity);
		// The fields get the ids the bubbles write to and are added to the map's parent layout.
		start.setId(R.id.editStart);
		destination.setId(R.id.editDestination);
		((ViewGroup) mMapView.getParent()).addView(start);
		((ViewGroup) mMapView.getParent()).addView(destination);
		PointInfoWindow from = new PointInfoWindow(R.layout.poi_bubble, mMapView), to = new PointInfoWindow(R.layout.poi_bubble, mMapView);
		from.setDirectionHandler(mHandler);
		to.setDirectionHandler(mHandler);
		// The second argument, 1 or 2, decides which field a tap on that bubble fills.
		from.open(new GeoPoint(13.7465, 100.5348), 1);
		to.open(new GeoPoint(13.7649, 100.5383), 2);
		((View) ReflectionHelpers.getField(from, "mView")).performClick();
		// Tapping the bubble's view writes FROM: or TO: followed by the point's lat,lng.
		assertEquals("FROM: 13.7465,100.5348", start.getText().toString());
		((View) ReflectionHelpers.getField(to, "mView")).performClick();
		assertEquals("TO: 13.7649,100.5383", destination.getText().toString());
	}

	@Test
	public void optionTogglesSetTheFlagsAndSendTheirCodes() {
		POIOption option = POIOption.newInstance(mMapView, mHandler);
		show(option);
		// Button order matches the flags below, and each button's index is the code it must send
		// as what.
		int[] ids = { R.id.wongnai_button, R.id.wiki_button, R.id.junction_button, R.id.cctv_button, R.id.estate_button,
				R.id.gasoline_e85_button, R.id.gasoline_lpg_button, R.id.gasoline_ngv_button, R.id.parking_button, R.id.event_button };
		List<BooleanSupplier> flags = List.of(mUtil::getWongnaiEnable, mUtil::getWikiEnable, mUtil::getJunctionEnable,
				mUtil::getCCTVEnable, mUtil::getEstateEnable, mUtil::getGasolineE85Enable, mUtil::getGasolineLPGEnable,
				mUtil::getGasolineNGVEnable, mUtil::getParkingEnable, mUtil::getEventEnable);
		// The first pass turns each flag on from setUp's off state; the second turns it off again.
		for (int on = 1; on >= 0; on--)
			for (int i = 0; i < ids.length; i++) {
				mMessages.clear();
				option.getView().findViewById(ids[i]).performClick();
				idle();
				assertEquals(on == 1, flags.get(i).getAsBoolean());
				assertEquals(i, mMessages.get(0).what);
			}
	}

	@Test
	public void emptyEventFeedSwitchesEventsOffAndWarns() throws Exception {
		StandIn.set("special_events=none");
		try {
			EventListView events = EventListView.newInstance(mMapView, mMyLoc, mHandler);
			show(events);
			events.getView().findViewById(R.id.enablebutton).performClick();
			// What 3 is the warning for an empty feed; the flag is cleared, the enable button
			// returns, and no what-0 list arrives.
			waitFor(3);
			assertFalse(mUtil.getEventEnable());
			assertEquals(View.VISIBLE, events.getView().findViewById(R.id.enablebutton).getVisibility());
			assertFalse(mMessages.stream().anyMatch(m -> m.what == 0));
		} finally {
			StandIn.set("special_events=some");
		}
	}

	@Test
	public void fuelListsKeepOnlyTheirOwnTypeWhenTheFeedServesAll() throws Exception {
		// The feed then serves stations of every type, so each adapter must filter; three of its
		// own type are expected.
		StandIn.set("fuel_ignore_type=1");
		try {
			String[] types = { "E85", "LPG", "NGV" };
			List<ArrayList<Gasoline>> lists = List.of(GasolineE85ItemAdapter.getGasolines(LAT, LNG, "en"),
					GasolineLPGItemAdapter.getGasolines(LAT, LNG, "en"), GasolineNGVItemAdapter.getGasolines(LAT, LNG, "en"));
			for (int i = 0; i < 3; i++) {
				assertEquals(3, lists.get(i).size());
				for (Gasoline g : lists.get(i))
					assertEquals(types[i], g.type);
			}
		} finally {
			StandIn.set("fuel_ignore_type=0");
		}
	}

	@Test
	public void cctvNamesAreDecodedThaiInThaiAndEnglishOtherwise() {
		List<String> names = new ArrayList<String>();
		for (CCTV c : CCTVItemAdapter.getCCTVs(LAT, LNG, "th"))
			names.add(c.name);
		// Thai queries must include the Thai name, and English ones give the English name first.
		assertTrue(names.toString(), names.contains("แยกปทุมวัน"));
		assertEquals("Pathum Wan Intersection", CCTVItemAdapter.getCCTVs(LAT, LNG, "en").get(0).name);
	}
}
