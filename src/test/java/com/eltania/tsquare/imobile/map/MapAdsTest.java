/*
 * Robolectric tests of the ads on Map, started through MapScreen.start at a fixed start time with
 * ShadowZoomControls installed. The banner is read from the last HTML loaded into the ads WebView,
 * and the ticker from its TextView and scroll view. Since Map fetches twice on start, helpers wait
 * for the shown value to stop changing before any timing starts. Rotation, touch logging, ticker
 * scrolling and the layout effects of the two ad preferences are each checked against looper time
 * advanced with idleFor.
 */
package com.eltania.tsquare.imobile.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.eltania.tsquare.imobile.AppTestRunner;
import com.eltania.tsquare.imobile.PromotionWebViewActivity;
import com.eltania.tsquare.imobile.R;
import com.eltania.tsquare.imobile.ShadowZoomControls;
import com.eltania.tsquare.imobile.StandIn;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

/** The ads on Map (stubs/data/ads.json): image banner, its touch, text ticker, the two preferences. */
@RunWith(AppTestRunner.class)
@Config(shadows = ShadowZoomControls.class)
public class MapAdsTest {

	/**
	 * Returns the data of the last loadDataWithBaseURL, or "" before any load, so callers can use
	 * contains() without a null check.
	 */
	private static String banner(Map map) {
		ShadowWebView.LoadDataWithBaseURL last = shadowOf((WebView) map.findViewById(R.id.webViewAds)).getLastLoadDataWithBaseURL();
		return last == null ? "" : last.data;
	}

	private static void showsAd(Map map, String id) throws Exception {
		StandIn.waitFor(() -> banner(map).contains("<img src=\"https://app.tsquare.example/ads/" + id + ".png\""));
	}

	/**
	 * Moves the main looper's clock forward by this many seconds and runs every task due in that
	 * span.
	 */
	private static void wait(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/**
	 * What a view shows once Map's start has settled: onCreate and onResume each start a fetch, and
	 * the first may land before the second replaces it, so the content must stay the same for a second.
	 */
	private static String settled(Callable<String> shown) throws Exception {
		// Waiting first for a non-empty value means that empty always stands for "nothing shown
		// yet".
		StandIn.waitFor(() -> shown.call().length() > 0);
		String seen;
		do {
			seen = shown.call();
			Thread.sleep(1000);
			shadowOf(Looper.getMainLooper()).idle();
		} while (!seen.equals(shown.call()));
		return seen;
	}

	private static final List<String> ADS = Arrays.asList("101", "102", "103");

	/**
	 * Maps the settled banner HTML to the ad id among 101 to 103 whose image it names, and fails
	 * with the HTML as the message when none matches.
	 */
	private static String settledAd(Map map) throws Exception {
		String banner = settled(() -> banner(map));
		for (String id : ADS)
			if (banner.contains("/ads/" + id + ".png"))
				return id;
		throw new AssertionError(banner);
	}

	/**
	 * Rotation order with wrap-around: next("103") is ADS.get((2 + 1) % 3), which is "101"; an
	 * unknown id has index -1 and so gives "101" as well.
	 */
	private static String next(String id) {
		return ADS.get((ADS.indexOf(id) + 1) % ADS.size());
	}

	@Test
	public void bannerShowsEachAdFor15Seconds() throws Exception {
		Map map = MapScreen.start(1, "2027-01-30 10:00:00").get();
		String shown = settledAd(map);
		// For each ad, the same ad is still shown after 14 s, with a short real sleep for
		// background work, and one more second brings the next ad, so each ad stays 15 s.
		for (int i = 0; i < ADS.size(); i++) {
			wait(14);
			Thread.sleep(300);
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(banner(map), banner(map).contains("/ads/" + shown + ".png"));
			wait(1);
			showsAd(map, shown = next(shown));
		}
	}

	private static boolean touched(String id) throws Exception {
		JSONArray touches = StandIn.requests("/imobile-api/advertise_touch.php");
		for (int i = 0; i < touches.length(); i++)
			if (id.equals(touches.getJSONObject(i).getJSONObject("query").optString("id")))
				return true;
		return false;
	}

	@Test
	public void touchLogsAndOpensPromotionInAppOtherLinksInBrowser() throws Exception {
		Map map = MapScreen.start(1, "2027-01-30 10:00:00").get();
		WebView web = (WebView) map.findViewById(R.id.webViewAds);
		String shown = settledAd(map);
		// every ad once: 101 and 103 are promotions (flag 1), 102 is not
		for (int i = 0; i < ADS.size(); i++) {
			if (i > 0) {
				wait(15);
				showsAd(map, shown = next(shown));
			}
			// An UP event on the ad WebView counts as a touch, and the intent it opens is checked
			// straight away.
			web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
			Intent opened = shadowOf(map).getNextStartedActivity();
			String link = "https://app.tsquare.example/promotion/" + shown + ".html";
			// Ad 102 opens outside the app with ACTION_VIEW and the link as data, while the others
			// open PromotionWebViewActivity with the link in the "URL" extra.
			if (shown.equals("102")) {
				assertEquals(Intent.ACTION_VIEW, opened.getAction());
				assertEquals(Uri.parse(link), opened.getData());
			} else {
				assertEquals(PromotionWebViewActivity.class.getName(), opened.getComponent().getClassName());
				assertEquals(link, opened.getStringExtra("URL"));
			}
			final String id = shown;
			// The touch report is sent in the background, so the test waits until the server has
			// recorded one with this id.
			StandIn.waitFor(() -> touched(id));
		}
	}

	@Test
	public void tickerScrollsTextAndChangesEvery2Minutes() throws Exception {
		// the ticker alone (the banner off), as Setting leaves it
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("advertiseImage", false).commit();
		Map map = MapScreen.start(1, "2027-01-30 10:00:00").get();
		TextView text = (TextView) map.findViewById(R.id.textViewAds);
		HorizontalScrollView ticker = (HorizontalScrollView) map.findViewById(R.id.textAdsScrollView);
		List<String> texts = Arrays.asList("Buy a 1 month package and see live traffic all month",
				"Traffic jam on Rama IV? Check T-Square before you go");
		// Returns "" until the ticker shows one of the two known texts, so settled waits for a
		// real ticker text.
		String shown = settled(() -> texts.contains(text.getText().toString()) ? text.getText().toString() : "");
		wait(1);
		// Over two 1 s steps the scroll position must start above 0 and then grow.
		int scrolled = ticker.getScrollX();
		wait(1);
		assertTrue(scrolled + " then " + ticker.getScrollX(), scrolled > 0 && ticker.getScrollX() > scrolled);
		// With 1 + 1 + 117 = 119 s of looper time passed the text is unchanged, and the 120th
		// second switches it to the other text.
		wait(117);
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(shown, text.getText().toString());
		wait(1);
		// With two texts, 1 minus the index picks the other one.
		String other = texts.get(1 - texts.indexOf(shown));
		StandIn.waitFor(() -> other.equals(text.getText().toString()));
	}

	@Test
	public void turningAdsOffHidesThemAndMovesMargins() throws Exception {
		ActivityController<Map> controller = MapScreen.start(1, "2027-01-30 10:00:00");
		Map map = controller.get();
		View image = map.findViewById(R.id.adsImageLayout);
		View text = map.findViewById(R.id.textAdsScrollView);
		View panel = map.findViewById(R.id.slidingUpPanelLayout);
		float dp = map.getResources().getDisplayMetrics().density;
		// image, text, then the panel's and the image strip's bottom margins (dp) as Setting leaves them
		Object[][] cases = { { true, true, 80, 30 }, { false, true, 30, 30 }, { true, false, 50, 0 },
				{ false, false, 0, 0 } };
		for (Object[] c : cases) {
			// The preferences are written while the screen is stopped and take effect on restart
			// and resume.
			controller.pause().stop();
			PreferenceManager.getDefaultSharedPreferences(map).edit().putBoolean("advertiseImage", (Boolean) c[0])
					.putBoolean("advertiseText", (Boolean) c[1]).commit();
			controller.restart().resume();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals((Boolean) c[0] ? View.VISIBLE : View.GONE, image.getVisibility());
			assertEquals((Boolean) c[1] ? View.VISIBLE : View.GONE, text.getVisibility());
			// Expected margins are dp times density, truncated by the int cast; at density 1.5, 30
			// dp is 45 px.
			assertEquals((int) ((Integer) c[2] * dp), ((RelativeLayout.LayoutParams) panel.getLayoutParams()).bottomMargin);
			assertEquals((int) ((Integer) c[3] * dp), ((RelativeLayout.LayoutParams) image.getLayoutParams()).bottomMargin);
		}
	}
}
