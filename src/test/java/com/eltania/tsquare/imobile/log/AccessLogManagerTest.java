package com.eltania.tsquare.imobile.log;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.eltania.tsquare.imobile.AppTestRunner;
import com.eltania.tsquare.imobile.StandIn;
import com.eltania.tsquare.imobile.tracker.TrackingManager;
import com.eltania.tsquare.imobile.util.TSUtility;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

@RunWith(AppTestRunner.class)
public class AccessLogManagerTest {

	private static String statuses(String imei) throws Exception {
		JSONArray all = StandIn.requests("/imobile-api/access_log.php");
		StringBuilder sent = new StringBuilder();
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getJSONObject("query").getString("imei").equals(imei))
				sent.append(all.getJSONObject(i).getJSONObject("query").getString("status"));
		}
		return sent.toString();
	}

	@Test
	public void firstStartSendsOneAndLongStopSendsZeroThenOne() throws Exception {
		final String imei = "35" + System.nanoTime() % 10000000000000L;
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId(imei);
		TSUtility.getInstance().setAppContext(activity.getApplicationContext());
		// Screens of other tests in this JVM may have started the log already: begin as a new process.
		Field handler = AccessLogManager.class.getDeclaredField("mUpdateLogTimerHandler");
		handler.setAccessible(true);
		handler.set(null, null);

		TrackingManager.onStartTracking(activity);
		StandIn.waitFor(() -> statuses(imei).equals("1"));

		TrackingManager.onStopTracking();
		TrackingManager.onStartTracking(activity);
		StandIn.waitFor(() -> statuses(imei).equals("10"));

		TrackingManager.onStopTracking();
		ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS);
		TrackingManager.onStartTracking(activity);
		StandIn.waitFor(() -> statuses(imei).length() == 4);
		assertEquals("1001", statuses(imei));
	}
}
