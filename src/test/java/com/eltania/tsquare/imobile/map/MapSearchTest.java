/*
 * Tests two features on a Map started through MapScreen. The first is the search bar: empty,
 * found, not found, and service-failure results. The second is the address bubble that a long
 * press opens and a tap closes. The bubble's title is read from its private view, and results
 * arrive asynchronously, so assertions wait on the text.
 */
package com.eltania.tsquare.imobile.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.eltania.tsquare.imobile.AppTestRunner;
import com.eltania.tsquare.imobile.R;
import com.eltania.tsquare.imobile.ShadowZoomControls;
import com.eltania.tsquare.imobile.StandIn;
import com.eltania.tsquare.imobile.ui.SearchInfoWindow;
import com.eltania.tsquare.imobile.util.TSUtility;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Place search and the address of a long-pressed point, on Map started behind the gate in Bangkok. */
@RunWith(AppTestRunner.class)
@Config(shadows = ShadowZoomControls.class)
public class MapSearchTest {

	/**
	 * Both fields are filled anew before each test. The bubble is read from Map's private
	 * mInfoBubble field.
	 */
	private Map mMap;
	private SearchInfoWindow mBubble;

	@Before
	public void start() throws Exception {
		TSUtility.getInstance().setExpireDate("2027-01-30 10:00:00");
		mMap = MapScreen.start(1, "2027-01-30 10:00:00").get();
		// The fix is set again now that Map is running. The fix inside MapScreen.start happened
		// before the activity existed, so it reached Map only as last known location.
		MapScreen.fix(MapScreen.LATITUDE, MapScreen.LONGITUDE);
		mBubble = ReflectionHelpers.getField(mMap, "mInfoBubble");
	}

	@After
	public void restore() {
		// Expiry is cleared and the language set back to "th", so later tests do not inherit this
		// test's settings.
		TSUtility.getInstance().setExpireDate(null);
		TSUtility.getInstance().setLanguage("th");
	}

	private String bubbleTitle() {
		View view = ReflectionHelpers.getField(mBubble, "mView");
		return ((TextView) view.findViewById(R.id.bubble_title)).getText().toString();
	}

	/**
	 * Types the name, presses the search button, drains the looper and returns the latest toast,
	 * or null if none was shown. An asynchronous result may toast only after this returns.
	 */
	private String search(View bar, String name) {
		((EditText) bar.findViewById(R.id.searchEditText)).setText(name);
		bar.findViewById(R.id.searchButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void searchListsGazetteerPlacesAndOpensTheChosenOnesAddress() throws Exception {
		// Item 4 of the private submenu is the search action. Selecting it produces the bar whose
		// views the test types into.
		MenuItem item = ((SubMenu) ReflectionHelpers.getField(mMap, "mSubMenu")).findItem(4);
		mMap.onOptionsItemSelected(item);
		View bar = item.getActionView();
		// An empty query toasts "cannot find" right away, without a loading dialog.
		assertEquals(mMap.getString(R.string.cannot_find_searched_location), search(bar, ""));

		EditText edit = (EditText) bar.findViewById(R.id.searchEditText);
		edit.setText("monument");
		// Pressing Enter in the field starts a search just as the button does. The loading dialog
		// is captured so the wait below can tell when a newer dialog replaces it.
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		AlertDialog loading = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mMap.getString(R.string.location_checking_text), shadowOf(loading).getMessage().toString());
		StandIn.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != loading);
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(mMap.getString(R.string.select_searched_location), shadowOf(list).getTitle().toString());
		CharSequence[] places = shadowOf(list).getItems();
		// Two matches are expected. Choosing the second opens the bubble with "Loading..." until
		// its address lookup sets the title.
		assertEquals(2, places.length);
		assertEquals("Victory Monument, Ratchathewi", places[1].toString());
		shadowOf(list).clickOnItem(1);
		assertTrue(mBubble.isOpen());
		assertEquals("Loading...", bubbleTitle());
		StandIn.waitFor(() -> bubbleTitle().equals("Victory Monument"));
		// Two seconds of looper time let the pan start. computeScroll then brings the scroll to
		// its final position, so the centre can be checked within 0.001 degrees.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		mMap.getMapView().computeScroll();
		assertEquals(13.7649, mMap.getMapView().getMapCenter().getLatitude(), 1e-3);

		ShadowToast.reset();
		search(bar, "Atlantis");
		// An unknown place answers asynchronously, so the test waits for the toast.
		StandIn.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(mMap.getString(R.string.cannot_find_searched_location), ShadowToast.getTextOfLatestToast());

		// With the search service switched off, the toast must be the problem message, not a list
		// left over from the earlier search. The finally block switches the service back on even
		// if an assertion fails, so later tests are unaffected.
		StandIn.set("nominatim=down"); // a failed search shows no earlier search's places
		try {
			ShadowToast.reset();
			search(bar, "monument");
			StandIn.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
			assertEquals(mMap.getString(R.string.search_location_problem), ShadowToast.getTextOfLatestToast());
		} finally {
			StandIn.set("nominatim=up");
		}
	}

	private void touch(int action, long down, float x, float y) {
		// Every event shares the same down time, and its event time is the current uptime. That
		// lets the long-press timer measure from the down event.
		mMap.getMapView().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0));
	}

	@Test
	public void longPressShowsTheAddressThereAndATapClosesIt() throws Exception {
		TSMapView mapView = mMap.getMapView();
		// The map is centred on the fix point, so the screen centre lies on it.
		mapView.getController().setCenter(new GeoPoint(MapScreen.LATITUDE, MapScreen.LONGITUDE));
		float x = mapView.getWidth() / 2f, y = mapView.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, down, x, y);
		// Runs posted tasks one at a time until the long press opens the bubble, stopping after
		// 1000 tasks. The next assertion checks that the clock passed the long-press timeout.
		for (int i = 0; i < 1000 && !mBubble.isOpen(); i++)
			shadowOf(Looper.getMainLooper()).runOneTask();
		assertTrue(SystemClock.uptimeMillis() - down >= ViewConfiguration.getLongPressTimeout());
		assertEquals("Loading...", bubbleTitle());
		touch(MotionEvent.ACTION_UP, down, x, y);
		StandIn.waitFor(() -> bubbleTitle().equals("Siam Square"));

		down = SystemClock.uptimeMillis();
		// A tap at half height, away from the bubble. Idling past the double-tap timeout lets the
		// gesture count as a single tap, which closes the bubble.
		touch(MotionEvent.ACTION_DOWN, down, x, y / 2);
		touch(MotionEvent.ACTION_UP, down, x, y / 2);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 10));
		assertFalse(mBubble.isOpen());
	}
}
