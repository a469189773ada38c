/*
 * Checks that the app turns a switch of the GPS provider into its own broadcast. The test
 * registers a receiver for GPS_PROVIDER_INTENT, switches the GPS provider off and then on through
 * the shadow location manager, and expects the int extras 0 and then 1, in that order.
 */
package com.eltania.tsquare.imobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(AppTestRunner.class)
public class GPSProviderReceiverTest {

	@Test
	public void providerChangeIsPassedOnWithTheGpsState() {
		Application app = RuntimeEnvironment.getApplication();
		final List<Integer> values = new ArrayList<Integer>();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// -1 stands for a broadcast without the extra, which would then fail the
				// comparison.
				values.add(intent.getIntExtra("com.eltania.tsquare.imobile.GPS_PROVIDER_INTENT_VALUE", -1));
			}
		}, new IntentFilter("com.eltania.tsquare.imobile.GPS_PROVIDER_INTENT"));
		// the system broadcasts PROVIDERS_CHANGED on each switch
		ShadowLocationManager location = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));

		location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// Idling delivers the queued broadcasts before the next switch, so the values arrive in
		// switch order.
		shadowOf(Looper.getMainLooper()).idle();
		location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(Looper.getMainLooper()).idle();

		// Exactly two values are expected, so a missing or an extra broadcast fails too.
		assertEquals(Arrays.asList(0, 1), values);
	}
}
