/*
 * Robolectric tests of three small activities: Tutorial's paging and controls, About's text and
 * the page PromotionWebViewActivity loads. start runs an activity through its full setup and then
 * drains the main looper, and touch fakes a drag from three motion events, so each assertion sees
 * the UI after posted work has run. setUp gives TSUtility the application context before any
 * activity starts.
 */
package com.eltania.tsquare.imobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.eltania.tsquare.imobile.util.TSUtility;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class SmallScreensTest {

	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		TSUtility.getInstance().setAppContext(app);
	}

	private <T extends Activity> T start(Class<T> c, Intent intent) {
		T activity = Robolectric.buildActivity(c, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/**
	 * Sends DOWN at (x1, y1), one MOVE at the midpoint 50 ms later and UP at (x2, y2) at 100 ms,
	 * and equal points make a tap; touch(t, 250, 200, 50, 210) is a 200 px leftward swipe with 10
	 * px of vertical drift.
	 */
	private static void touch(Activity a, float x1, float y1, float x2, float y2) {
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x2, y2, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void tutorialTurnsPagesByArrowAndFlingAndExits() {
		Tutorial t = start(Tutorial.class, new Intent(app, Tutorial.class));
		TextView page = t.findViewById(R.id.pageText);
		View right = t.findViewById(R.id.rightArrowImage), left = t.findViewById(R.id.leftArrowImage);
		// Pages read "n/4", and the page text is hidden once a page turns, which is why it is GONE
		// after the first arrow click.
		assertEquals("1/4", page.getText().toString());

		right.performClick();
		assertEquals("2/4", page.getText().toString());
		assertEquals(View.GONE, page.getVisibility());
		left.performClick();
		// Two left clicks from page 2 stop at page 1, so paging does not wrap around.
		left.performClick();
		assertEquals("1/4", page.getText().toString());
		// Four right clicks from page 1 stop at page 4, the last one.
		for (int i = 0; i < 4; i++)
			right.performClick();
		assertEquals("4/4", page.getText().toString());

		// On the last page a leftward swipe does nothing, a rightward swipe goes back one page,
		// and a leftward one goes forward again.
		touch(t, 250, 200, 50, 210);
		assertEquals("4/4", page.getText().toString());
		touch(t, 50, 200, 250, 210);
		assertEquals("3/4", page.getText().toString());
		touch(t, 250, 100, 50, 400); // drifts over 250 px vertically: no turn
		assertEquals("3/4", page.getText().toString());
		touch(t, 250, 200, 50, 210);
		assertEquals("4/4", page.getText().toString());

		// A tap brings the controls back (not the right arrow on the last page); 3 s later they hide.
		touch(t, 100, 100, 100, 100);
		assertEquals(View.VISIBLE, page.getVisibility());
		assertEquals(View.VISIBLE, left.getVisibility());
		assertEquals(View.GONE, right.getVisibility());
		// Moving the looper clock 3 s forward runs the posted hide.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(View.GONE, page.getVisibility());

		t.findViewById(R.id.exitImage).performClick();
		assertTrue(t.isFinishing());
	}

	@Test
	public void aboutShowsNameAndVersion() {
		About a = start(About.class, new Intent(app, About.class));
		TextView text = (TextView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("T-Square\n1.0", text.getText().toString());
	}

	@Test
	public void promotionPageLoadsTheAdLink() {
		Intent intent = new Intent(app, PromotionWebViewActivity.class);
		// The page to show is given in the "URL" extra, and the WebView must load exactly that
		// address.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("URL", "http://www.tsquare.example/promo.html");
		PromotionWebViewActivity p = start(PromotionWebViewActivity.class, intent);
		WebView web = (WebView) ((ViewGroup) p.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("http://www.tsquare.example/promo.html", shadowOf(web).getLastLoadedUrl());
	}
}
