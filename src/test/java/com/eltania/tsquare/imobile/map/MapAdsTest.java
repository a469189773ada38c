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

	private static String banner(Map map) {
		ShadowWebView.LoadDataWithBaseURL last = shadowOf((WebView) map.findViewById(R.id.webViewAds)).getLastLoadDataWithBaseURL();
		return last == null ? "" : last.data;
	}

	private static void showsAd(Map map, String id) throws Exception {
		StandIn.waitFor(() -> banner(map).contains("<img src=\"https://app.tsquare.example/ads/" + id + ".png\""));
	}

	private static void wait(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	@Test
	public void bannerShowsEachAdFor15Seconds() throws Exception {
		Map map = MapScreen.start(1, "2027-01-30 10:00:00").get();
		String shown = "101";
		showsAd(map, shown);
		for (String next : new String[] { "102", "103", "101" }) {
			wait(14);
			Thread.sleep(300);
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(banner(map), banner(map).contains("/ads/" + shown + ".png"));
			wait(1);
			showsAd(map, shown = next);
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
		showsAd(map, "101");
		web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		Intent promotion = shadowOf(map).getNextStartedActivity();
		assertEquals(PromotionWebViewActivity.class.getName(), promotion.getComponent().getClassName());
		assertEquals("https://app.tsquare.example/promotion/101.html", promotion.getStringExtra("URL"));
		StandIn.waitFor(() -> touched("101"));

		wait(15);
		showsAd(map, "102");
		web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 10, 0));
		Intent browser = shadowOf(map).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse("https://app.tsquare.example/promotion/102.html"), browser.getData());
		StandIn.waitFor(() -> touched("102"));
	}

	@Test
	public void tickerScrollsTextAndChangesEvery2Minutes() throws Exception {
		// the ticker alone (the banner off), as Setting leaves it
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("advertiseImage", false).commit();
		Map map = MapScreen.start(1, "2027-01-30 10:00:00").get();
		TextView text = (TextView) map.findViewById(R.id.textViewAds);
		HorizontalScrollView ticker = (HorizontalScrollView) map.findViewById(R.id.textAdsScrollView);
		String first = "Buy a 1 month package and see live traffic all month";
		StandIn.waitFor(() -> first.equals(text.getText().toString()));
		wait(1);
		int scrolled = ticker.getScrollX();
		wait(1);
		assertTrue(scrolled + " then " + ticker.getScrollX(), scrolled > 0 && ticker.getScrollX() > scrolled);
		wait(117);
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(first, text.getText().toString());
		wait(1);
		StandIn.waitFor(() -> "Traffic jam on Rama IV? Check T-Square before you go".equals(text.getText().toString()));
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
			controller.pause().stop();
			PreferenceManager.getDefaultSharedPreferences(map).edit().putBoolean("advertiseImage", (Boolean) c[0])
					.putBoolean("advertiseText", (Boolean) c[1]).commit();
			controller.restart().resume();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals((Boolean) c[0] ? View.VISIBLE : View.GONE, image.getVisibility());
			assertEquals((Boolean) c[1] ? View.VISIBLE : View.GONE, text.getVisibility());
			assertEquals((int) ((Integer) c[2] * dp), ((RelativeLayout.LayoutParams) panel.getLayoutParams()).bottomMargin);
			assertEquals((int) ((Integer) c[3] * dp), ((RelativeLayout.LayoutParams) image.getLayoutParams()).bottomMargin);
		}
	}
}
