/*
 * Robolectric tests that drive a started Map activity through user and system events: touches and
 * clicks on the map and its buttons, location provider switches, a pushed message, connectivity
 * broadcasts and incoming SMS broadcasts. Each test starts its own Map through MapScreen.start,
 * sets system state through Robolectric shadows, feeds events, and runs the main looper so posted
 * work and receivers finish before it asserts. Most map interaction goes through two helpers.
 * touch dispatches a MotionEvent through the activity at a point inside the map view. pass
 * advances the looper clock and draws the decor view so that time-driven animations and scrolls
 * move forward.
 */
package com.eltania.tsquare.imobile.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltania.tsquare.imobile.AppTestRunner;
import com.eltania.tsquare.imobile.R;
import com.eltania.tsquare.imobile.ShadowZoomControls;
import com.eltania.tsquare.imobile.SplashScreen;
import com.eltania.tsquare.imobile.StandIn;
import com.eltania.tsquare.imobile.gcm.GCMIntentService;
import com.eltania.tsquare.imobile.util.TSUtility;

import java.time.Duration;
import java.util.Arrays;
import java.util.HexFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
@Config(shadows = ShadowZoomControls.class)
public class MapEventsTest {

	/**
	 * The Robolectric application shared by the tests; the system services fetched from it are the
	 * ones whose shadows each test configures.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/** A finger on the map above the POI panel (half open at first), through the activity as the window gives it. */
	private static void touch(Map map, int action) {
		// Half the map's width; the other overload adds a quarter of its height, so the point lies
		// in the map's upper part.
		touch(map, action, 0.5f);
	}

	/** A finger on the map a quarter down, across the given part of its width. */
	private static void touch(Map map, int action, float across) {
		View mapView = map.getMapView();
		int[] at = new int[2];
		// Coordinates are in window terms, the map view's offset in the window plus a fraction of
		// its size, because the event enters through the activity's dispatchTouchEvent and not the
		// view. Example: a view at x offset 0 that is 480 wide, with across 0.5, gets x = 0 + 480
		// * 0.5 = 240.
		mapView.getLocationInWindow(at);
		// Down time and event time are both the current uptime, and the final 0 is the meta state.
		long now = SystemClock.uptimeMillis();
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, action, at[0] + mapView.getWidth() * across, at[1] + mapView.getHeight() / 4f, 0));
		// Running the looper lets work posted by the touch, such as showing the zoom buttons,
		// finish before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets time pass and draws the screen, so the map's animations and scrolls run to their end. */
	private static void pass(Map map, long millis) {
		// idleFor moves the looper clock forward, so delayed posts due inside the interval run.
		// For example, the zoom buttons' hide fires only once the pass calls add up to three
		// seconds.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		View decor = map.getWindow().getDecorView();
		// Drawing the whole decor into an offscreen bitmap makes child views run computeScroll
		// during draw, which advances scroller-driven map moves. The decor must already be laid
		// out, because createBitmap rejects a zero width or height.
		decor.draw(new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888)));
		// A second idle runs anything the draw posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void zoomButtonsShowOnTouchHideThreeSecondsLaterAndZoom() throws Exception {
		Map map = MapScreen.start(1, "2027-01-30 10:00:00").get();
		View in = map.findViewById(R.id.zoomInButton), out = map.findViewById(R.id.zoomOutButton);
		assertEquals(View.GONE, in.getVisibility());
		touch(map, MotionEvent.ACTION_DOWN);
		assertEquals(View.VISIBLE, in.getVisibility());
		assertEquals(View.VISIBLE, out.getVisibility());
		touch(map, MotionEvent.ACTION_UP);
		// The later reads pass false, so they take the level actually reached rather than a
		// pending animation target. They match only after pass has let the zoom animation finish.
		int zoom = map.getMapView().getZoomLevel();
		in.performClick();
		pass(map, 1000);
		assertEquals(zoom + 1, map.getMapView().getZoomLevel(false));
		out.performClick();
		pass(map, 1000);
		assertEquals(zoom, map.getMapView().getZoomLevel(false));
		// Two seconds have passed since the touch ended, so the buttons are still shown; the next
		// pass reaches three seconds and hides them.
		assertEquals(View.VISIBLE, in.getVisibility());
		pass(map, 1000);
		assertEquals(View.GONE, in.getVisibility());
		assertEquals(View.GONE, out.getVisibility());
	}

	@Test
	public void myLocationAlertsWithLocationOffToastsWithoutFixAndFollowsAFix() throws Exception {
		Map map = MapScreen.start(1, "2027-01-30 10:00:00").get();
		View button = map.findViewById(R.id.myLocationButton);
		// With both providers off, the button shows an alert instead of a toast.
		ShadowLocationManager location = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		button.performClick();
		assertEquals("Waiting for your location.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

		location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// GPS on but with no last known location takes the toast path.
		location.setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		button.performClick();
		assertEquals("Checking location...", ShadowToast.getTextOfLatestToast());

		// With a fix given first, the click turns following on.
		MapScreen.fix(13.7563, 100.5018); // Sanam Luang
		button.performClick();
		assertTrue(map.getMyLocationOverlay().isFollowLocationEnabled());
		MapScreen.fix(13.7278, 100.5241); // Silom
		// The second fix moves the centre. Two seconds of pass let the animated move finish, and
		// the 0.001 degree tolerance is roughly a hundred metres of latitude.
		pass(map, 2000);
		IGeoPoint centre = map.getMapView().getMapCenter();
		assertEquals(13.7278, centre.getLatitude(), 0.001);
		assertEquals(100.5241, centre.getLongitude(), 0.001);
	}

	@Test
	public void tapOnTheMapClosesTheOpenBubble() throws Exception {
		Map map = MapScreen.start(1, "2027-01-30 10:00:00").get();
		// An open bubble is added as a child of the map view, so the child count rises by one
		// while it is open.
		int views = map.getMapView().getChildCount();
		touch(map, MotionEvent.ACTION_DOWN);
		pass(map, 1000); // a long press opens the place bubble
		touch(map, MotionEvent.ACTION_UP);
		assertEquals(views + 1, map.getMapView().getChildCount());
		touch(map, MotionEvent.ACTION_DOWN, 0.85f); // beside the bubble
		touch(map, MotionEvent.ACTION_UP, 0.85f);
		// pass lets the close run before the count drops back.
		pass(map, 1000);
		assertEquals(views, map.getMapView().getChildCount());
	}

	/** The action bar's home icon (the logo when the bar uses it). */
	private static Drawable logo(View view) {
		// Depth-first search that returns the first ImageView with the home id. A view that is not
		// a group fails the loop condition at once, and null means no match anywhere in the tree.
		if (view instanceof ImageView && view.getId() == android.R.id.home)
			return ((ImageView) view).getDrawable();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			Drawable logo = logo(((ViewGroup) view).getChildAt(i));
			if (logo != null)
				return logo;
		}
		return null;
	}

	@Test
	public void pushedMessageTurnsTheLogoPostsANotificationAndShowsTheMessage() throws Exception {
		Map map = MapScreen.start(1, "2027-01-30 10:00:00").get();
		// The package and the category are both set to the app's package, so only this app's
		// receivers match the broadcast.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
				.addCategory(app.getPackageName()).putExtra("message", "Flood at Asok, use Rama IV"));
		// The receiver passes the message on by starting a service. Robolectric records such
		// starts but does not run them, so the test builds GCMIntentService from the recorded
		// intent and calls onStartCommand itself with flags 0 and start id 1.
		StandIn.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
		Robolectric.buildService(GCMIntentService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification id 1 is the one the service posts.
		StandIn.waitFor(() -> shadowOf(notifications).getNotification(1) != null);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Flood at Asok, use Rama IV", ((TextView) dialog.findViewById(R.id.custom_message)).getText().toString());
		assertEquals("Flood at Asok, use Rama IV", shadowOf(notifications).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// getCreatedFromResId tells which resource made the drawable, here the warning icon that
		// the logo switches to.
		assertEquals(R.drawable.app_icon_warning, shadowOf(logo(map.getWindow().getDecorView())).getCreatedFromResId());
	}

	@Test
	public void gpsOffShowsTheBarAndGpsOnHidesIt() throws Exception {
		Map map = MapScreen.start(1, "2027-01-30 10:00:00").get();
		View bar = map.findViewById(R.id.helpTextRelative);
		ShadowLocationManager location = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		location.setProviderEnabled(LocationManager.GPS_PROVIDER, false); // the system's provider change
		// Idling lets the provider change reach Map before the bar is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals("GPS is off. Turn it on to show your location.",
				((TextView) map.findViewById(R.id.helpTextMarquee)).getText().toString());
		location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, bar.getVisibility());
	}

	@Test
	public void lostConnectivityShowsAToastAndTheProblemIcon() throws Exception {
		Map map = MapScreen.start(1, "2027-01-30 10:00:00").get();
		View icon = map.findViewById(R.id.networkProblemButton);
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The mobile network is set as disconnected but available, with subtype 0.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
		// Setting the shadow sends no broadcast, so the connectivity change is broadcast by hand.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Network problem. Please try again.", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, icon.getVisibility());

		// a Wi-Fi-only tablet, back on Wi-Fi: it has no mobile network at all
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		// With no mobile entry at all, Map must judge the network from Wi-Fi alone, and a
		// connected Wi-Fi clears the icon.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, icon.getVisibility());
	}

	@Test
	public void smsShareRequestOpensMapWithTheRequestOrSplashScreenWhenTheAppIsNotRunning() throws Exception {
		ActivityController<Map> controller = MapScreen.start(1, "2027-01-30 10:00:00");
		// Registers the test contacts provider under the contacts authority, so the sender's
		// number can resolve to the name shown in the dialog.
		Robolectric.buildContentProvider(MapScreen.Contacts.class).create(ContactsContract.AUTHORITY);
		// SMS-DELIVER from +66812345678, 7-bit text "TSQI://4521"
		byte[] pdu = HexFormat.of().parseHex("00040b916618325476f80000622111700000220bd46934a97bbd6835590c");
		// The pdus extra holds one PDU per message part; here there is a single part.
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new byte[][] { pdu });

		// the same with "TSQI://" alone, which names no taxi: nothing starts
		app.sendBroadcast(new Intent(sms).putExtra("pdus",
				new byte[][] { HexFormat.of().parseHex("00040b916618325476f800006221117000002207d46934a97bbd00") }));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedActivity());

		app.sendBroadcast(sms); // no task of the app runs
		shadowOf(Looper.getMainLooper()).idle();
		// getNextStartedActivity also removes the intent from the queue, so the later check sees
		// only the Map start.
		assertEquals(SplashScreen.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// A running task whose base activity is Map makes the receiver start Map instead of
		// SplashScreen.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.baseActivity = new ComponentName(app, Map.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
		app.sendBroadcast(sms);
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(Map.class.getName(), started.getComponent().getClassName());
		// Robolectric only records the start, so newIntent hands the intent to the running Map
		// through onNewIntent.
		controller.newIntent(started);
		shadowOf(Looper.getMainLooper()).idle();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The message joins the sender's contact name, resolved through the provider, with the
		// taxi number taken from the text.
		assertEquals("Somchai shares taxi 4521\nTrack this taxi?", shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Declining clears TSUtility's pending SMS request.
		assertFalse(TSUtility.getInstance().getSMSRequest());
	}
}
