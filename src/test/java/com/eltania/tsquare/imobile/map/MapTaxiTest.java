/*
 * Tests Map's taxi bar. It covers nearby search, picking and tracking a taxi by id, the end
 * conditions (meter off, poll limit, distance, taxi GPS offline), cancelling, refollowing, SMS
 * sharing, and viewer tracking started by an incoming share. Requests are read back by path
 * through StandIn.requests as a JSON array, and StandIn.set switches the taxi and service
 * conditions. Polls come from a timer that the helpers advance 15 seconds at a time, then wait for
 * mTaxiDataAsync to finish. Private fields of Map and its overlays are read by reflection.
 */
package com.eltania.tsquare.imobile.map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.SmsManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.eltania.tsquare.imobile.AppTestRunner;
import com.eltania.tsquare.imobile.R;
import com.eltania.tsquare.imobile.ShadowZoomControls;
import com.eltania.tsquare.imobile.StandIn;
import com.eltania.tsquare.imobile.util.TSUtility;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.PathOverlay;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Map's taxi bar: find nearby taxis, track one, cancel, follow, share by SMS, track a shared one. */
@RunWith(AppTestRunner.class)
@Config(shadows = ShadowZoomControls.class)
public class MapTaxiTest {

	/**
	 * Request paths for nearby search and per-taxi polling. Tests compare request counts before
	 * and after an action to see whether a request was sent.
	 */
	private static final String FIND = "/imobile-api/find_taxi.php", POLL = "/imobile-api/taxi_data.php";

	private ActivityController<Map> mController;
	private Map mMap;
	/**
	 * Filled on the first bar() call and reused for the rest of the test.
	 */
	private View mBar;

	@Before
	public void start() throws Exception {
		// The contacts provider is registered under the contacts authority before Map starts, so
		// the phone pick in the sharing test resolves to its rows.
		Robolectric.setupContentProvider(MapScreen.Contacts.class, ContactsContract.AUTHORITY);
		mController = MapScreen.start(1, "2027-01-30 10:00:00");
		mMap = mController.get();
	}

	@After
	public void reset() throws Exception {
		// Sets meter on, taxi GPS on and an empty tracking limit after every test. These are the
		// switches that individual tests change.
		StandIn.set("meter_TX1001=1&gps_TX1001=1&tracking_limit=");
	}

	@Test
	public void findsNearbyTaxis() throws Exception {
		// Without a fix delivered to the running Map, the search shows a warning and sends no
		// request, so the request count stays the same.
		int asked = StandIn.requests(FIND).length();
		bar(R.id.taxiSearchButton); // no fix yet
		assertEquals(text(R.string.mylocation_function_warning), ShadowToast.getTextOfLatestToast());
		assertEquals(asked, StandIn.requests(FIND).length());

		MapScreen.fix(MapScreen.LATITUDE, MapScreen.LONGITUDE);
		bar(R.id.taxiSearchButton);
		// The search starts the sweep effect on the my-location overlay. Three seconds later it
		// has stopped.
		assertTrue((Boolean) field(mMap.getMyLocationOverlay(), "mSweeping"));
		StandIn.waitFor(() -> "Found 3 taxis nearby.".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(List.of(3), nearTaxis());
		// The recorded request carries a radius of "20" as a string and the fix latitude, within
		// 0.0001 degrees.
		JSONObject query = StandIn.requests(FIND).getJSONObject(asked).getJSONObject("query");
		assertEquals("20", query.getString("radius"));
		assertEquals(MapScreen.LATITUDE, query.getDouble("lat"), 1e-4);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertFalse((Boolean) field(mMap.getMyLocationOverlay(), "mSweeping"));

		// From this point no taxi is within range. Only one plain icon overlay remains, and it is
		// now empty, so the earlier results were cleared rather than added to.
		MapScreen.fix(13.7226, 100.78); // Lat Krabang, over 20 km from every taxi
		bar(R.id.taxiSearchButton);
		StandIn.waitFor(() -> text(R.string.cannot_find_neartaxi_message).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(List.of(0), nearTaxis()); // the last search's taxis are gone
	}

	/** The sizes of the map's plain icon overlays: the taxis found nearby. */
	private List<Integer> nearTaxis() {
		// Exact class comparison skips subclasses of ItemizedIconOverlay, so only plain icon
		// overlays are counted.
		List<Integer> sizes = new ArrayList<Integer>();
		for (Overlay overlay : mMap.getMapView().getOverlays())
			if (overlay.getClass() == ItemizedIconOverlay.class)
				sizes.add(((ItemizedIconOverlay<?>) overlay).size());
		return sizes;
	}

	@Test
	public void tracksAPickedTaxi() throws Exception {
		MapScreen.fix(MapScreen.LATITUDE, MapScreen.LONGITUDE);
		int asked = polls().length();
		// Typing "tx10" lists both ids. track picks the first one, so the poll request names
		// TX1001 and sends the fix latitude.
		assertArrayEquals(new CharSequence[] { "TX1001", "TX1002" }, track("tx10"));
		JSONObject query = polls().getJSONObject(asked).getJSONObject("query");
		assertEquals("TX1001", query.getString("taxi_id"));
		assertEquals(MapScreen.LATITUDE, query.getDouble("lat"), 1e-4);
		assertEquals(View.VISIBLE, mMap.findViewById(R.id.taxiIDView).getVisibility());
		assertEquals("TX1001", ((TextView) mMap.findViewById(R.id.taxiIDText)).getText().toString());
		assertEquals(View.VISIBLE, mMap.findViewById(R.id.taxiLocationButton).getVisibility());
		assertTrue(taxi().getFollowStatus());
		GeoPoint at = taxiAt();
		int points = path().getNumberOfPoints();
		// Real time passes so the next answer places the taxi elsewhere. Each poll adds one point
		// to the path.
		Thread.sleep(300); // the taxi drives on
		poll();
		assertNotEquals(at, taxiAt());
		assertEquals(points + 1, path().getNumberOfPoints());
		assertFollowed();
	}

	@Test
	public void passengerArrivesWhenTheMeterGoesOff() throws Exception {
		MapScreen.fix(MapScreen.LATITUDE, MapScreen.LONGITUDE);
		track("TX1001");
		// With the meter off, the next poll reports arrival. Thirty seconds of looper time and a
		// real pause later, no poll request has been added.
		StandIn.set("meter_TX1001=0");
		poll();
		assertEquals(text(R.string.finish_taxi_tracking_message), message());
		int asked = polls().length();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		Thread.sleep(300);
		assertEquals(asked, polls().length()); // polling stopped
	}

	@Test
	public void trackingTimesOutAtTheLimit() throws Exception {
		// With a limit of 3, polling after the pick counts 1, the first poll() call counts 2 and
		// the second reaches 3, which shows the timeout message.
		StandIn.set("tracking_limit=3");
		MapScreen.fix(MapScreen.LATITUDE, MapScreen.LONGITUDE);
		track("TX1001"); // the first poll after the pick counts 1
		poll();
		assertNotEquals(text(R.string.taxi_tracking_timeout), message());
		poll();
		assertEquals(text(R.string.taxi_tracking_timeout), message());
	}

	@Test
	public void distanceLimitPausesTracking() throws Exception {
		MapScreen.fix(MapScreen.LATITUDE, MapScreen.LONGITUDE);
		track("TX1001");
		// Moving the device far from the taxi makes the next poll show the distance warning.
		MapScreen.fix(13.80, 100.55); // Chatuchak, over 5 km from the taxi's route
		poll();
		assertEquals(text(R.string.taxi_distance_limit_warning), message());
	}

	@Test
	public void taxiGpsOfflineHidesTheBadge() throws Exception {
		MapScreen.fix(MapScreen.LATITUDE, MapScreen.LONGITUDE);
		track("TX1001");
		// Taxi GPS off: the poll toasts a warning and hides the id badge.
		StandIn.set("gps_TX1001=0");
		poll();
		assertEquals(text(R.string.taxi_gps_offline_warning), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, mMap.findViewById(R.id.taxiIDView).getVisibility());
	}

	@Test
	public void badgeCancelsTracking() throws Exception {
		MapScreen.fix(MapScreen.LATITUDE, MapScreen.LONGITUDE);
		track("TX1001");
		// Tapping the badge asks for confirmation. Accepting hides the badge and the locate
		// button, removes the taxi's position, empties the path, gives following back to my
		// location, and stops further polls.
		mMap.findViewById(R.id.taxiIDText).performClick();
		idle();
		assertEquals(text(R.string.cancel_taxi_tracking_message), message());
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(View.GONE, mMap.findViewById(R.id.taxiIDView).getVisibility());
		assertEquals(View.GONE, mMap.findViewById(R.id.taxiLocationButton).getVisibility());
		assertNull(taxiAt());
		assertEquals(0, path().getNumberOfPoints());
		assertTrue(mMap.getMyLocationOverlay().isFollowLocationEnabled());
		int asked = polls().length();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		Thread.sleep(300);
		assertEquals(asked, polls().length());
	}

	@Test
	public void taxiLocationButtonFollowsAgain() throws Exception {
		MapScreen.fix(MapScreen.LATITUDE, MapScreen.LONGITUDE);
		track("TX1001");
		long now = SystemClock.uptimeMillis();
		// A move event on the activity turns off following of the taxi. The locate button turns it
		// back on, leaving my-location following off.
		mMap.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 10, 10, 0));
		assertFalse(taxi().getFollowStatus());
		mMap.findViewById(R.id.taxiLocationButton).performClick();
		assertTrue(taxi().getFollowStatus());
		assertFalse(mMap.getMyLocationOverlay().isFollowLocationEnabled());
		assertFollowed();
	}

	@Test
	public void sharesTheTrackedTaxiBySms() throws Exception {
		MapScreen.fix(MapScreen.LATITUDE, MapScreen.LONGITUDE);
		// With no taxi tracked, share only warns. Once a taxi is tracked, share shows an info
		// dialog and then starts a phone pick for a result.
		bar(R.id.taxiShareButton); // nothing tracked yet
		assertEquals(text(R.string.taxi_sharing_warning), ShadowToast.getTextOfLatestToast());
		track("TX1001");
		bar(R.id.taxiShareButton);
		assertEquals(text(R.string.taxi_sharing_info),
				((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.custom_message)).getText().toString());
		click(AlertDialog.BUTTON_POSITIVE);
		IntentForResult pick = shadowOf(mMap).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals(Phone.CONTENT_URI, pick.intent.getData());
		// The result points at contact row 7. The confirmation names the contact, and accepting
		// sends the SMS to that row's number with the tracked id in the text.
		shadowOf(mMap).receiveResult(pick.intent, Activity.RESULT_OK,
				new Intent().setData(ContentUris.withAppendedId(Phone.CONTENT_URI, 7)));
		idle();
		assertEquals(text(R.string.taxi_sharing_confirm_message) + " Somchai", message());
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals("0812345678", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("TSQI://TX1001", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
	}

	@Test
	public void sharedTaxiIsTrackedAsViewerUntilTheLimit() throws Exception {
		StandIn.set("tracking_limit=3");
		// as SMSReceiver leaves things for "TSQI://TX1001" from 0812345678 while Map runs
		TSUtility.getInstance().setSMSRequest(true);
		TSUtility.getInstance().setTelephoneRequest("0812345678");
		TSUtility.getInstance().setTaxiIDRequest("TX1001");
		mController.newIntent(new Intent(mMap, Map.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
		idle();
		assertEquals("Somchai " + text(R.string.taxi_request_heading_message) + " TX1001\n"
				+ text(R.string.taxi_request_ending_message), message());
		// The poll count is taken before accepting, so the first poll after the start is read at
		// index asked.
		int asked = polls().length();
		click(AlertDialog.BUTTON_POSITIVE);
		waitTracking();
		JSONObject query = polls().getJSONObject(asked).getJSONObject("query");
		// A viewer's latitude is sent as 0, compared with zero tolerance.
		assertEquals(0, query.getDouble("lat"), 0); // a viewer's own position is not sent
		// polls 1 and 2 (the first one after the start and the next) move the taxi, poll 3 reaches the limit
		GeoPoint at = taxiAt();
		Thread.sleep(300);
		poll();
		assertNotEquals(at, at = taxiAt());
		Thread.sleep(300);
		poll();
		assertEquals(at, taxiAt());
		assertEquals(text(R.string.taxi_tracking_timeout), message());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		Thread.sleep(300);
		// Polling has stopped: after 30 more seconds the count is still exactly asked + 4.
		assertEquals(asked + 4, polls().length()); // polling stopped
	}

	/** Opens the taxi bar (once) and presses one of its buttons. */
	private void bar(int button) {
		if (mBar == null) {
			// Menu item 5 is the taxi action. Its action view is the bar whose buttons the tests
			// press.
			MenuItem item = new RoboMenuItem(5);
			mMap.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
			mBar = item.getActionView();
		}
		mBar.findViewById(button).performClick();
		idle();
	}

	/** Tracks the first taxi listed for the typed id, through the conditions box; returns the list. */
	private CharSequence[] track(String typed) throws Exception {
		bar(R.id.taxiTrackButton);
		AlertDialog box = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(text(R.string.show_taxi_condition_info), ((TextView) box.findViewById(R.id.custom_message)).getText().toString());
		// The confirm button starts disabled. The test fills in the id and ticks the box before
		// pressing it.
		assertFalse(box.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		((EditText) box.findViewById(R.id.custom_edittext)).setText(typed);
		((CheckBox) box.findViewById(R.id.custom_checkbox)).setChecked(true);
		click(AlertDialog.BUTTON_POSITIVE);
		// Waits until the latest dialog is the taxi list. Its items are captured before the first
		// one is clicked.
		StandIn.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().getListView() != null);
		CharSequence[] items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitTracking();
		return items;
	}

	/** Waits until the taxi shows and its first poll is done. */
	private void waitTracking() throws Exception {
		// The locate button turns visible once tracking has started. The first poll is then
		// awaited.
		StandIn.waitFor(() -> mMap.findViewById(R.id.taxiLocationButton).getVisibility() == View.VISIBLE);
		waitPolled();
	}

	/** The next poll, 15 s later. */
	private void poll() throws Exception {
		// Fifteen seconds of looper time trigger the next scheduled poll, which then runs to
		// completion.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		waitPolled();
	}

	private void waitPolled() throws Exception {
		// Polling is done when Map's private poll task reports FINISHED.
		StandIn.waitFor(() -> ((AsyncTask<?, ?, ?>) field(mMap, "mTaxiDataAsync")).getStatus() == AsyncTask.Status.FINISHED);
	}

	/** The map has moved onto the taxi (its scroll animation run to the end, as frames would). */
	private void assertFollowed() throws Exception {
		// After the scroll is brought to its end, the centre must lie within 200 E6 units, that is
		// 0.0002 degrees, of the taxi in each axis.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		mMap.getMapView().computeScroll();
		assertEquals(taxiAt().getLatitudeE6(), mMap.getMapView().getMapCenter().getLatitudeE6(), 200);
		assertEquals(taxiAt().getLongitudeE6(), mMap.getMapView().getMapCenter().getLongitudeE6(), 200);
	}

	private JSONArray polls() throws Exception {
		return StandIn.requests(POLL);
	}

	private TaxiLocationOverlay taxi() {
		// Returns the first taxi overlay, or null if none is present.
		for (Overlay overlay : mMap.getMapView().getOverlays())
			if (overlay instanceof TaxiLocationOverlay)
				return (TaxiLocationOverlay) overlay;
		return null;
	}

	private GeoPoint taxiAt() throws Exception {
		// The taxi's private position. It reads as null after tracking is cancelled.
		return (GeoPoint) field(taxi(), "mLocation");
	}

	private PathOverlay path() {
		// The first PathOverlay on the map is taken as the taxi's route.
		for (Overlay overlay : mMap.getMapView().getOverlays())
			if (overlay instanceof PathOverlay)
				return (PathOverlay) overlay;
		return null;
	}

	private void click(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		idle();
	}

	private String message() {
		// String.valueOf turns a missing message into "null", so comparisons fail instead of
		// throwing.
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	private String text(int id) {
		return mMap.getString(id);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Object field(Object object, String name) throws Exception {
		// getDeclaredField searches only the object's own runtime class, not its superclasses. The
		// field has to be declared on that exact class.
		Field field = object.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}
}
