/*
 * Covers Map's top-level behaviour once it opens behind the gate. This includes the expiry and
 * package display, the welcome dialog and side menu, options-menu navigation, double-back exit,
 * restart after a lost app context, and rendering of the base map. Each test starts Map through
 * the local start helper, which mirrors what the splash screen stores in TSUtility before
 * delegating to MapScreen.start. TSUtility is a singleton shared across tests, so tearDown resets
 * the values the tests change.
 */
package com.eltania.tsquare.imobile.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.eltania.tsquare.imobile.About;
import com.eltania.tsquare.imobile.AppTestRunner;
import com.eltania.tsquare.imobile.R;
import com.eltania.tsquare.imobile.Registration;
import com.eltania.tsquare.imobile.Setting;
import com.eltania.tsquare.imobile.ShadowZoomControls;
import com.eltania.tsquare.imobile.SplashScreen;
import com.eltania.tsquare.imobile.StandIn;
import com.eltania.tsquare.imobile.Tutorial;
import com.eltania.tsquare.imobile.message.MessageListView;
import com.eltania.tsquare.imobile.twitter.TweetListView;
import com.eltania.tsquare.imobile.util.TSUtility;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mapsforge.android.maps.MapsforgeOSMTileSource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * ShadowZoomControls replaces the platform zoom controls for every test in this class.
 */
@RunWith(AppTestRunner.class)
@Config(shadows = ShadowZoomControls.class)
public class MapScreenJobsTest {

	/** Starts Map as SplashScreen.Next() does: status, expiry and package also kept in TSUtility. */
	private static Map start(int status, long secondsLeft, String pkg) throws Exception {
		// Expiry is formatted as now plus secondsLeft. secondsLeft is a long, so secondsLeft *
		// 1000 cannot overflow int. A negative value gives a date already past.
		String expire = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + secondsLeft * 1000));
		TSUtility.getInstance().setIDStatus(status);
		TSUtility.getInstance().setExpireDate(expire);
		TSUtility.getInstance().setCurrentPackage(pkg);
		return MapScreen.start(status, expire).get();
	}

	/**
	 * Runs after each test, whether it passes or fails.
	 */
	@After
	public void tearDown() {
		// TSUtility outlives the test: leave it as a fresh start finds it, with the app's context
		TSUtility.getInstance().setAppContext(RuntimeEnvironment.getApplication());
		TSUtility.getInstance().setExpireDate(null);
	}

	/**
	 * Idling after the click lets the dialog's listener and anything it posts run before the test
	 * asserts.
	 */
	private static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void actionBarShowsTimeLeftAndPackageIcon() throws Exception {
		// 3 × 86400 + 5 × 3600 + 1800 = 279000 seconds. The bar shows "3D 5hr", so the extra half
		// hour is not shown. More than a day is left, so the under-24-hour toast must not appear.
		Map map = start(1, 3 * 86400 + 5 * 3600 + 1800, "14");
		TextView exp = map.getSupportActionBar().getCustomView().findViewById(R.id.expTimeTextView);
		ImageView pkg = map.getSupportActionBar().getCustomView().findViewById(R.id.packageTimeImageView);
		assertEquals("3D 5hr", exp.getText().toString());
		assertEquals(R.drawable.ic_1month, shadowOf(pkg.getDrawable()).getCreatedFromResId());
		// Package "14" is expected to select the one-month icon.
		assertFalse(ShadowToast.showedToast(map.getString(R.string.less_than_24hr_warning)));
	}

	@Test
	public void underADayLeftWarnsWithAToast() throws Exception {
		// 5 × 3600 + 1800 = 19800 seconds is under one day (86400). The day count reads 0 and the
		// warning toast is shown.
		Map map = start(1, 5 * 3600 + 1800, "16");
		TextView exp = map.getSupportActionBar().getCustomView().findViewById(R.id.expTimeTextView);
		assertEquals("0D 5hr", exp.getText().toString());
		assertTrue(ShadowToast.showedToast(map.getString(R.string.less_than_24hr_warning)));
	}

	@Test
	public void expiredShowsOfflineAndWarningOpensRegistration() throws Exception {
		// Status 0 with an expiry an hour in the past.
		Map map = start(0, -3600, "Free");
		View bar = map.getSupportActionBar().getCustomView();
		assertEquals(map.getString(R.string.package_expired), ((TextView) bar.findViewById(R.id.expTimeTextView)).getText().toString());
		TextView stamp = (TextView) map.findViewById(R.id.timeStampText);
		String offline = Html.fromHtml(map.getString(R.string.timestamp_offline_text)).toString();
		// The timestamp reaches the offline text asynchronously, so the test waits for it. It
		// compares plain text after Html.fromHtml removes markup. Until refresh is pressed, no
		// activity has been started.
		StandIn.waitFor(() -> offline.equals(stamp.getText().toString()));
		assertNull(shadowOf(map).getNextStartedActivity());

		// When expired, the refresh button shows a warning instead of refreshing. Its positive
		// button opens Registration and dismisses the dialog.
		bar.findViewById(R.id.refresh_btn).performClick();
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(map.getString(R.string.package_expired_warning), shadowOf(warning).getMessage().toString());
		click(warning, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Registration.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
		assertFalse(warning.isShowing());
	}

	@Test
	public void welcomeDialogCanBeTurnedOff() throws Exception {
		// Thirty days left, so no expiry handling gets in the way of the welcome dialog.
		Map map = start(1, 86400 * 30, "14");
		AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(welcome.isShowing());
		assertEquals(map.getString(R.string.welcome_text), ((TextView) welcome.findViewById(R.id.custom_message)).getText().toString());
		CheckBox box = welcome.findViewById(R.id.custom_checkbox);
		assertEquals(map.getString(R.string.do_not_show_again_text), box.getText().toString());
		// Ticking the box and pressing the negative button closes the dialog without opening the
		// side menu. It also stores the do-not-show flag in TSUtility.
		box.performClick();
		click(welcome, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(welcome.isShowing());
		assertFalse(map.getSlidingMenu().isMenuShowing());
		assertTrue(TSUtility.getInstance().getDisablePopupTutorial());

		// The shadow's record of the last dialog is cleared. Without this, the null check below
		// would still find the first start's dialog.
		ShadowAlertDialog.reset();
		start(1, 86400 * 30, "14");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void sideMenuFromWelcomeAndHomeOpensEachScreen() throws Exception {
		Map map = start(1, 86400 * 30, "14");
		// The welcome dialog's positive button opens the sliding menu.
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(map.getSlidingMenu().isMenuShowing());
		ListView list = (ListView) map.findViewById(android.R.id.list);
		String[] rows = { "map_menu_sliding", "message_menu_sliding", "twitter_menu_sliding", "tutorial_menu_sliding" };
		// The four menu rows sit in list children 1 to 4; child 0 is not one of them. Each title
		// is looked up by resource name and compared.
		for (int i = 0; i < rows.length; i++)
			assertEquals(map.getString(map.getResources().getIdentifier(rows[i], "string", map.getPackageName())),
					((TextView) list.getChildAt(i + 1).findViewById(R.id.row_title)).getText().toString());
		// the tutorial row carries the green cursor the welcome dialog points to
		assertEquals(R.drawable.ic_next_green,
				shadowOf(((ImageView) list.getChildAt(4).findViewById(R.id.more_icon)).getDrawable()).getCreatedFromResId());

		// Choosing the Map row only closes the menu. The home item reopens it.
		list.performItemClick(list.getChildAt(1), 1, 1); // Map: closes the menu
		assertFalse(map.getSlidingMenu().isMenuShowing());
		shadowOf(map).clickMenuItem(android.R.id.home);
		assertTrue(map.getSlidingMenu().isMenuShowing());
		Class<?>[] screens = { MessageListView.class, TweetListView.class, Tutorial.class };
		// Row i + 2 starts screens[i]: rows 2, 3 and 4 open messages, tweets and the tutorial. The
		// clicks are made without closing the menu in between.
		for (int i = 0; i < screens.length; i++) {
			list.performItemClick(list.getChildAt(i + 2), i + 2, i + 2);
			assertEquals(screens[i].getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
		}
		// Because the menu is open, this first back press only closes it and the activity keeps
		// running.
		map.onBackPressed(); // back closes the menu first
		assertFalse(map.getSlidingMenu().isMenuShowing());
		assertFalse(map.isFinishing());
	}

	@Test
	public void menuItemsOpenBuySettingAndAbout() throws Exception {
		Map map = start(1, 86400 * 30, "14");
		// Options-menu ids paired by index with the screens they open: 3 opens Registration, 6
		// opens Setting and 1 opens About.
		int[] ids = { 3, 6, 1 };
		Class<?>[] screens = { Registration.class, Setting.class, About.class };
		for (int i = 0; i < ids.length; i++) {
			shadowOf(map).clickMenuItem(ids[i]);
			assertEquals(screens[i].getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void backTwiceLeaves() throws Exception {
		Map map = start(1, 86400 * 30, "14");
		// The first back press only shows the exit toast; the second one finishes the activity.
		map.onBackPressed();
		assertEquals(map.getString(R.string.exit_application_message), ShadowToast.getTextOfLatestToast());
		assertFalse(map.isFinishing());
		map.onBackPressed();
		assertTrue(map.isFinishing());
	}

	@Test
	public void lostAppContextRestartsFromSplash() throws Exception {
		// the process is gone with Map in the background; Android brings Map back in a new one
		ActivityController<Map> first = MapScreen.start(1, "2030-01-01 10:00:00");
		// The first instance is fully destroyed before its context is cleared, so the second
		// instance is a fresh create from the same intent.
		first.pause().stop().destroy();
		TSUtility.getInstance().setAppContext(null);
		Map map = Robolectric.buildActivity(Map.class, first.getIntent()).setup().get();
		// the screen goes on, its ads answered (image first, then text), until the restart is taken
		TextView ad = (TextView) map.findViewById(R.id.textViewAds);
		// The ad text passes through "Loading" first. The test waits until real text arrives, then
		// idles so the queued restart dialog gets shown.
		StandIn.waitFor(() -> ad.getText().length() > 0 && !"Loading".equals(ad.getText().toString()));
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Accepting the dialog finishes Map and starts SplashScreen.
		assertEquals(map.getString(R.string.cannot_specify_current_package), shadowOf(dialog).getMessage().toString());
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(map.isFinishing());
		assertEquals(SplashScreen.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void drawsBaseMapAndLabelsAtBangkok() throws Exception {
		Map map = start(1, 86400 * 30, "14");
		// The map centre must lie within 0.05 degrees of the fix that MapScreen.start set.
		assertEquals(13.74, map.getMapView().getMapCenter().getLatitude(), 0.05);
		assertEquals(100.54, map.getMapView().getMapCenter().getLongitude(), 0.05);
		View decor = map.getWindow().getDecorView();
		// The bitmap is sized to the decor view and reused on every attempt.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		int[] counts = new int[2];
		// as on the screen, the window is drawn again only when the map asks for it (invalidate)
		StandIn.waitFor(() -> {
			// Draws only when the map view reports itself dirty. Otherwise the attempt fails and
			// waitFor tries again.
			if (!map.getMapView().isDirty())
				return false;
			decor.draw(new Canvas(bitmap));
			// The counts are reset on each attempt, so only the latest frame is judged.
			counts[0] = counts[1] = 0;
			for (int y = 0; y < bitmap.getHeight(); y++)
				for (int x = 0; x < bitmap.getWidth(); x++) {
					int p = bitmap.getPixel(x, y);
					// Pixels are matched by exact ARGB value against the day and night land and
					// label colours. Anti-aliased edges therefore count as neither.
					if (p == MapsforgeOSMTileSource.DAY_LAND || p == MapsforgeOSMTileSource.NIGHT_LAND)
						counts[0]++;
					else if (p == MapsforgeOSMTileSource.DAY_LABEL || p == MapsforgeOSMTileSource.NIGHT_LABEL)
						counts[1]++;
				}
			// Passes when land covers more than a quarter of the window and at least 200 pixels
			// are label colour. For example, on a 480 × 800 window land needs more than 96000
			// pixels.
			return counts[0] > bitmap.getWidth() * bitmap.getHeight() / 4 && counts[1] >= 200;
		});
	}
}
